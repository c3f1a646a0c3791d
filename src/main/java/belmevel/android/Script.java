/*
 * Loads a script file into rows of uid, text and instruction, read by index. The first non-empty
 * line is a header and is skipped. An extra one-field row is appended at the end, so getTotal
 * counts it. The getters return null for an index that is out of range or for a missing field.
 */
package belmevel.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Script {
	
	ArrayList<String[]> scripts = new ArrayList<String[]>();

	public Script(File script_file) {
		parseFile(script_file);
	}
	
	private void parseFile(File script_path) {
		FileInputStream in;
		try {
			in = new FileInputStream(script_path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String curline = null;
			boolean finishFirst = false;
			String[] arr = null;
			do {
				curline = reader.readLine();
				if (null == curline) {
					break;
				}
				if (curline.length() > 0) {
					// the first non-empty line is a header and is skipped
					if (!finishFirst) {
						finishFirst = true;
						continue;
					}
					// String.split takes a regex and drops trailing empty fields, so "id|text|"
					// gives two fields and gets an empty instruction. Lines with any other field
					// count are dropped.
					arr = curline.split(StaticConfig.SCRIPTS_SPERATOR);
					Log.d("xxx","parse script:"+curline);
					Log.d("xxx","parse get:"+arr.length);
					if(arr.length==3){
					scripts.add(arr);
					}else if(arr.length==2){
						scripts.add(new String[]{arr[0], arr[1], ""});
					}else{
						continue;
					}
					
				}
			} while (true);
			// The one-field sentinel row is added only after a full read without an exception. On
			// it, getUid returns "test", while getText and getInstruction hit an out-of-bounds
			// error and return null.
			scripts.add(new String[]{"test"});
			in.close();
		} catch (FileNotFoundException e) {
			errorlog.writelog("ScriptparseFileFileNotFoundException:"+e);
		} catch (IOException e) {
			errorlog.writelog("ScriptparseFileIOException:"+e);
		}
	}
	
	
	public String getUid(int index) {
		try{
		// A negative index passes this check, but get then throws, and the catch turns that into
		// null. For example, index -1 from Session.getPreText yields null.
		if (index < scripts.size()) {
			return scripts.get(index)[0];
		}
		}
		catch(Exception e){
			
		}
		return null;
	}
	public String getText(int index) {
		try{
		if (index < scripts.size()) {
			return scripts.get(index)[1];
		}}catch(Exception e){
			
		}
		return null;
	}
	
	public String getInstruction(int index) {
		try{
		if (index < scripts.size()) {
			return scripts.get(index)[2];
		}
		}catch(Exception e){
			Log.d("getInstruction",e.toString());
		}
		return null;
	}
	
	public int getTotal() {
		return scripts.size();
	}
	
}
