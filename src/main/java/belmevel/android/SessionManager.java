/*
 * Keeps an in-memory index of the session directories and zip directories found on storage, behind
 * one lazily created shared instance. The constructor fills the session map by scanning the
 * sessions directory, but the zip map stays empty until scanZipDir is called. Each scan clears its
 * map and rebuilds it from the current subdirectories, and createSession adds an entry only once
 * the new session's config is both set and saved. The getters hand out the live maps, so a later
 * rescan changes what callers already hold.
 */
package belmevel.android;

import android.util.Log;

import belmevel.android.common.fileDir;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Description:
 * We use this class to manage the session in the storage, and also manage the files relate to session.
 *
 *  the responsitbility of SessionManager:
 *  1. scan storage dir to find all session
 *  2. return all session
 */

public class SessionManager {
    /**
     * Null until the first getInstance call, and null again after setsInstanceidnull.
     */
    private static SessionManager sInstance;

    private Map<String,Session> mSessions;            // Key:SessionName,Value:Session
    private Map<String,String> mZips;                 // Key:DirName,Value:AbsolutePath

    private SessionManager() {
        // 初始化存储
        mSessions = new HashMap<>();
        mZips = new HashMap<>();

        this.scanStorage();
    }

    public static void setsInstanceidnull(){
        // After this, the next getInstance builds a new manager, which rescans the sessions
        // directory and starts with an empty zip map.
        sInstance = null;
    }

    public static SessionManager getInstance() {
        if(sInstance == null) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }

    // 重新扫描数据记录文件文件夹下的文件夹名称列表
    public void scanStorage() {
        mSessions.clear();
        File sessionsDir = new File(fileDir.SESSIONS_DIR);
        // A missing directory or a plain file at this path leaves the map empty rather than stale,
        // because clear has already run.
        if(sessionsDir.exists() && sessionsDir.isDirectory()) {
            File[] localSessions = sessionsDir.listFiles(); // 返回sessionsDir目录下所有的文件夹和文件名
            errorlog.writelog("scanStoragescan sessions dir:"+localSessions);
            Log.d("scanStorage", "scan sessions dir:"+localSessions);

            // listFiles returns null when the directory cannot be read, so the scan ends with an
            // empty map.
            if(localSessions == null) {
                return;
            }
            for(File session: localSessions) {
                // Plain files are skipped. Each subdirectory name becomes a key, so the map holds
                // one Session per directory name.
                if(session.isDirectory()) {
                    // 扫描找到的文件夹名称
                    String dirName = session.getName();
                    errorlog.writelog("scanStoragescan get dir:"+dirName);
                    Log.d("scanStorage", "scan get dir:"+dirName);


                    // 可以保存在Map中了
                    Session tSession = new Session(dirName);
                    mSessions.put(dirName, tSession);
                }
            }
        }
    }

    // 重新扫描存放压缩数据文件下的文件夹名称列表
    public void scanZipDir() {
        mZips.clear();
        File zipsDir = new File(fileDir.ZIP_DIR);
        if(zipsDir.exists() && zipsDir.isDirectory()) {
            File[] localZips = zipsDir.listFiles(); // 返回zipsDir目录下所有的文件夹和文件名
            errorlog.writelog("scanZipDirscan zips dir:"+localZips);
            Log.d("scanZipDir", "scan zips dir:"+localZips);

            if(localZips == null) {
                return;
            }
            for(File session: localZips) {
                if(session.isDirectory()) {
                    // 扫描找到的文件夹名称
                    String dirName = session.getName();
                    errorlog.writelog("scanZipDirscan get dir:"+dirName);
                    Log.d("scanZipDir", "scan get dir:"+dirName);

                    // 可以保存在Map中了
                    String path = session.getAbsolutePath();
                    // For a subdirectory named x, the entry maps x to that subdirectory's absolute
                    // path.
                    mZips.put(dirName, path);
                }
            }
        }
    }

    // 获取存放压缩文件的文件夹下的文件夹名称列表
    public Map<String, String> getZips() {
        // This is the live map, not a copy, and it stays empty until scanZipDir has run.
        return mZips;
    }

    // 获取对应session_name的session类
    public Session getSession(String sessionName) {
        return mSessions.get(sessionName);
    }

    // 获取扫描得到的所有session类
    public Map<String,Session> getAllSessions() {
        return mSessions;
    }

    // 创建一个新的session类，新的session类名称是session_name，类的配置文件是config。参数无效或保存配置失败则返回null
    public Session createSession(String sessionName, Map<String,String> config) {
        // A null or empty name, or a null config, returns null and leaves the map unchanged.
        if(sessionName == null || sessionName.length() == 0 || config == null) {
            return null;
        }
        Session tSession = new Session(sessionName);
        // Because && short-circuits, a false from setConfig means the config is never saved, and
        // the map changes only when both calls succeed.
        if(tSession.setConfig(config) && tSession.saveSessionConfig()) {
            mSessions.put(sessionName, tSession); // Replace
            return tSession;
        }
        return null;
    }

}
