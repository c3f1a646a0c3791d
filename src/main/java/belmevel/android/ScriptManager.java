/*
 * Keeps one lazily created cache of Script objects, keyed by file name, for every plain file in
 * the scripts directory. The constructor scans that directory. After
 * setScriptManagerInstanceidnull, the next getInstance builds a new cache with a fresh scan.
 */
package belmevel.android;

import android.util.Log;

import belmevel.android.common.fileDir;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptManager {
	private static ScriptManager sInstance = null;

	public static void setScriptManagerInstanceidnull(){
		sInstance=null;
	}
	
	private Map<String, Script> mScripts = new HashMap<String, Script>();
	
	private ScriptManager() {
		this.getScriptIds();
	}
	
	public static ScriptManager getInstance() {
		if (null == sInstance) {
			sInstance = new ScriptManager();
		}
		return sInstance;
	}
	
	public Script getScript(String script_id) {
		return mScripts.get(script_id);
	}
	
	/**
	 * Returns the live map, so a later getScriptIds call clears and refills what callers hold.
	 */
	public Map<String, Script> getAllScripts() {
		return mScripts;
	}
	
	/**
	 * Rebuilds the map from the directory on every call; a directory that is missing or cannot be
	 * read gives an empty map.
	 */
	public List<String> getScriptIds() {
		mScripts.clear();
		File dirPath = new File(fileDir.SCRIPTS_DIR);
		File[] files = dirPath.listFiles();
		Log.d("xxx","scan scripts dir:"+files);
		for (File f : files == null ? new File[0] : files) {
			if (f.isFile()) {
				Script script = new Script(f);
				// The key includes the file extension; Session looks scripts up by its SCRIPT
				// config value.
				mScripts.put(f.getName(), script);
			}
		}
		return new ArrayList<String>(mScripts.keySet());
	}
}
