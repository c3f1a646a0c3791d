/*
 * Builds the app's folder tree under its external files folder and keeps each folder's path in
 * static strings that other code reads. tryCreateExtDir therefore has to run first: until it does,
 * the strings are empty and paths such as the setting file resolve against the working directory.
 * The remaining methods read and rewrite a tab-separated key/value setting file in CONFIGDIR, and
 * delete single files or whole folder trees, reporting success as a boolean instead of throwing.
 */
package belmevel.android.common;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class fileDir {
    @SuppressLint("SdCardPath")
    public static String DIR = "";
    public static String CONFIGDIR = ""; //存储配置文件的文件夹
    public static String SETTING_DIR = ""; //存储配置文件的文件夹
    public static String LOG_DIR = ""; //日志保存的位置
    public static String ZIP_DIR = ""; //zip文件夹目录
    public static String SCRIPTS_DIR = "";
    public static String SESSIONS_DIR = "";
    public static String USERTASK_DIR = "";
    public static String ShareDir = "";
    public static String DEBUG_DIR = "";
    public static String IMAGES_DIR = "";
    public static String REPLAYDIR = "";
    public static String TEMPSESSION_DIR = "";
    public static String SOUNDPACKAGE = "";


    public static void tryCreateExtDir(Activity activity){
        // Every other path here is built from DIR, so this assignment has to come first.
        DIR = activity.getExternalFilesDir("DAILYAIREC").toString() + File.separator;  //创建总文件夹
        fileUtil.tryCreateDir(DIR);
        ShareDir = DIR + "sharezip";  //创建ShareDir文件夹
        fileUtil.tryCreateDir(ShareDir);
        DEBUG_DIR = DIR + "debugcheck";   //创建debugcheck文件夹
        fileUtil.tryCreateDir(DEBUG_DIR);
        SESSIONS_DIR = DIR + "session";    //会话文件夹
        fileUtil.tryCreateDir(SESSIONS_DIR);
        USERTASK_DIR = DIR + "usertask";    //任务文件夹
        fileUtil.tryCreateDir(USERTASK_DIR);
        SETTING_DIR = DIR + "userset" + File.separator;  //创建userset文件夹
        fileUtil.tryCreateDir(SETTING_DIR);
        CONFIGDIR = DIR + "userconfig" + File.separator;  //创建userconfig文件夹
        fileUtil.tryCreateDir(CONFIGDIR);
        REPLAYDIR = DIR + "sessionrplay" + File.separator;  //创建sessionrplay文件夹
        fileUtil.tryCreateDir(REPLAYDIR);
        SCRIPTS_DIR = DIR + "script";  //创建script文件夹
        fileUtil.tryCreateDir(SCRIPTS_DIR);
        IMAGES_DIR = DIR + "recordimg" + File.separator;  //创建recordimg文件夹
        fileUtil.tryCreateDir(IMAGES_DIR);
        ZIP_DIR = DIR + "zip"; //创建zip文件夹
        fileUtil.tryCreateDir(ZIP_DIR);
        LOG_DIR = DIR + "log";
        fileUtil.tryCreateDir(LOG_DIR);

        // Nested under debugcheck; because tryCreateDir uses mkdirs, this folder would be created
        // even if DEBUG_DIR had not been.
        TEMPSESSION_DIR = DIR + "debugcheck/session" + File.separator;
        fileUtil.tryCreateDir(TEMPSESSION_DIR);

        SOUNDPACKAGE = DIR + "soundpackage";
        fileUtil.tryCreateDir(SOUNDPACKAGE);
    }

    /**
     * Rewrites the whole setting file, setting language to chILang and keeping every other
     * readable pair. The pairs pass through a HashMap, so a duplicate key keeps its last value and
     * lines come out in hash order, not file order. Example: a file holding theme<TAB>dark and
     * language<TAB>en, with chILang zh, is rewritten as theme<TAB>dark and language<TAB>zh.
     */
    public static void writeSettingFile(String chILang){
        File f = new File(CONFIGDIR + "setting.txt");
        Map<String,String> settingContent = new HashMap<>();
        try {
            // A missing file just leaves the map empty, so the rewrite then holds only the
            // language line.
            FileReader reader = new FileReader(f);
            BufferedReader br = new BufferedReader(reader);
            String line;
            String[] kvStr;
            while ((line = br.readLine()) != null) {
                // A line without a tab holds no pair and is left out; the lines after it are kept.
                kvStr = line.trim().split("\t");
                if (kvStr.length > 1) {
                    // Only the first two fields are kept: for the line a<TAB>b<TAB>c, a is stored
                    // as the key and b as the value.
                    settingContent.put(kvStr[0],kvStr[1]);
                }
            }
            reader.close();

        } catch (Exception e) {
            // A file that is there but can't be read is left as it is, so no stored setting is lost.
            if (f.exists()) {
                return;
            }
        }
        try {
            settingContent.put("language",chILang);
            FileWriter writer = new FileWriter(f, false);
            Set<String> keySet = settingContent.keySet();
            for(String key:keySet){
                if(key.equals("language")){
                    writer.write("language"+"\t"+chILang+"\n");
                }else{
                    writer.write(key+"\t"+settingContent.get(key)+"\n");
                }

            }
            writer.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the value on the first line whose key equals str, e.g. zh for the line
     * language<TAB>zh when str is language. A missing file, no matching key or any read error
     * gives null, because the finally block returns whatever str_result holds.
     */
    public static String readSettingFile(String str) {
        String str_result = null;
        File f = new File(CONFIGDIR + "setting.txt");
        try {
            FileReader reader = new FileReader(f);
            BufferedReader br = new BufferedReader(reader);
            String line;
            String[] kvStr;
            while ((line = br.readLine()) != null) {
                kvStr = line.trim().split("\t");
                // A matching line with no value throws on kvStr[1]; the catch swallows this and
                // null is returned.
                if (kvStr[0].equals(str)) {
                    str_result = kvStr[1];
                    break;
                }
            }
            reader.close();
        }catch (Exception ignored){
        }finally {
            return str_result;
        }

    }


    public static boolean isFileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Empties the folder depth first and then removes the folder itself. It stops at the first
     * file or subfolder that can't be deleted, leaves the rest in place and returns false. A path
     * that isn't an existing folder also gives false, and so does any exception, such as one from
     * a null listing.
     */
    public static boolean deleteDirectory(String dirPath) {
        try {
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            File dirFile = new File(dirPath);
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return false;
            }
            boolean flag = true;
            File[] files = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                } else {
                    flag = deleteDirectory(files[i]
                            .getAbsolutePath());
                    if (!flag)
                        break;
                }
            }
            if (!flag)
                return false;
            if (dirFile.delete()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 删除文件夹下除本文件的所有文件：
     *
     * @param path 文件夹完整绝对路径
     * @return boolean
     */

    public static boolean deleteFolderExceptSelf(String path) {
        // Same walk as deleteDirectory, but the folder itself is kept. flag starts false, so a
        // path that isn't an existing folder returns false; an empty folder returns true because
        // flag is set to true before the loop.
        boolean flag = false;
        File file = new File(path);
        try {
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                flag = true;
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        flag = deleteFile(files[i].getAbsolutePath());
                        if (!flag)
                            break;
                    } else {
                        flag = deleteDirectory(files[i]
                                .getAbsolutePath());
                        if (!flag)
                            break;
                    }
                }
                if (!flag)
                    return false;
            }

        } catch (Exception e) {
            return false;
        }
        return flag;

    }


    /**
     * 删除文件：
     *
     * @param filePath 输入完整绝对路径
     * @return boolean
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);

        // Only a regular file is deleted; a folder or a missing path gives false and nothing is
        // touched.
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }


    /**
     * Folder names as constants, reached as fileDir.DirConstDefine.session without an instance.
     * They are written separately from the literals in tryCreateExtDir, so renaming a folder there
     * does not change them; getDirSizemap in fileUtil matches session from here.
     */
    public class DirConstDefine {
        public static final String saveDir = "saveDir";//保存位置
        public static final String image = "recordimg";//保存录屏图片
        public static final String ttairec = "DAILYAIREC";
        public static final String sound = "soundpackage";
        public static final String debug = "debugcheck";
        public static final String session = "session";  //会话文件夹
        public static final String task = "usertask"; //任务文件夹
        public static final String setting = "userset";
        public static final String config = "userconfig";
        public static final String replay = "sessionrplay";
        public static final String tempSession = "debugcheck/session";
        public static final String share = "sharezip";
        public static final String logs = "logs";
        public static final String script = "script";//保存脚本的文件夹名字
        public static final String zipDir = "zipDir";
        public static final String zip = "zip";
        public static final String log = "log";
    }
}
