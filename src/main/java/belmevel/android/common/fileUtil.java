/*
 * File helpers for reading and writing whole text files, copying, checking and zipping folder
 * trees, listing files, and testing paths and names. moveExtFile joins the copy steps. It shows
 * the loading dialog and runs tryMoveExtFile on a worker thread, which copies with tryCopyFolder
 * and checks the result by comparing name-to-size maps from getDirSizemap. The worker then closes
 * the dialog through CommonDialog's handler, and either writes a marker file or shows the fail
 * dialog on the UI thread. Many helpers print or log an error and return false, an empty value or
 * null instead of throwing.
 */
package belmevel.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import belmevel.android.StaticConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class fileUtil {

    //读取文件内容为字符串
    public static String readFileStr(String filePath) {
        // A missing path or a folder gives an empty string, and a read error gives null. Lines are
        // decoded with the platform charset and joined without their line breaks, so a file
        // holding a, newline, b comes back as ab.
        File file = new File(filePath);
        if (!file.exists()) return "";
        if (file.isDirectory()) return "";
        String d = "";
        try {
            InputStream instream = new FileInputStream(filePath);   //打开文件
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);   //读取
            String line;
            while ((line = buffreader.readLine()) != null)
                d += line;   //分行读取
            buffreader.close();
            inputreader.close();
            instream.close();
        } catch (Exception e) {
            Log.d("ReadFileError",e.getMessage());
            d = null;
        }
        return d;
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns the digest as lowercase hex.
     * The hex is left-padded with zeros to 32 characters because BigInteger drops leading zeros: a
     * digest whose first byte is 0x0a prints as 31 digits and gets one 0 in front.
     */
    private static String getFileMd5(String filePath) {
        BigInteger bigInt = null;
        try {
            File file = new File(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            MessageDigest mdigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer, 0, 1024)) != -1) {
                mdigest.update(buffer, 0, length);
            }
            bigInt = new BigInteger(1, mdigest.digest());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String amdig = bigInt.toString(16);
        int length = amdig.length();
        for (int i = 0; i < 32 - length; i++) {
            amdig = "0" + amdig;
        }
        return amdig;
    }

    //尝试创建文件夹
    public static boolean tryCreateDir(String strDir) {
        // Returns false only when the path already exists as a non-folder; otherwise the folder
        // and any missing parents go to mkdirs.
        File f = new File(strDir);
        if (f.exists() && f.isDirectory()) return true;
        else if (f.exists() && !f.isDirectory()) return false;
        else {
            f.mkdirs();
            return true;
        }
    }


    //将旧的外部存储目录中的文件迁移到应用目录，失败时弹出提示框
    public static void moveExtFile(final Context context, final Activity activity) {
        // The dialog is shown on the calling thread before the worker starts; the worker reaches
        // it only through the handler and runOnUiThread.
        CommonDialog.showLoadDialog(context, StaticConfig.langMap.get("a280"));
        Thread moveExtFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // cover is false, so the old folder is kept even after a successful copy.
                boolean copySuccess = fileUtil.tryMoveExtFile(context, "/sdcard/DAILYAIREC/", fileDir.DIR,false);
                if(!copySuccess){
                    // The loading dialog is hidden first, then the fail dialog opens with type
                    // moveExtFile, which makes it uncancellable.
                    Message msg = Message.obtain();
                    msg.what = 5;
                    CommonDialog.refreshLoadDialogHandler.sendMessage(msg);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonDialog.failDialog(context,"moveExtFile",activity);
                        }
                    });
                }else {
                    // The marker line isMoved<TAB>true goes into CONFIGDIR before the hide message
                    // is sent; a write error is ignored and the dialog still closes.
                    File f = new File(fileDir.CONFIGDIR + "isMoveFile.txt");
                    try {
                        FileWriter writer = new FileWriter(f, false);
                        writer.write("isMoved"+"\t"+"true"+"\n");
                        writer.close();
                    } catch (IOException ignored) {
                    }
                    Message msg = Message.obtain();
                    msg.what = 5;
                    CommonDialog.refreshLoadDialogHandler.sendMessage(msg);
                }
            }
        });
        moveExtFileThread.start();

    }

    //移动外部存储文件文件
    public static boolean tryMoveExtFile(Context context, String oldPath, String newPath, boolean cover) {
        // Returns true without copying when both paths are equal or the old folder is missing;
        // otherwise it returns tryCopyExtFile's check. Only after that check passes is the old
        // tree deleted (when cover is true) and the media scan run.
        boolean moveSuccess = true;
        if (!oldPath.equals(newPath)){
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                moveSuccess = fileUtil.tryCopyExtFile(oldPath, newPath);
                if(moveSuccess){
                    if (cover) {  // 如果要删除旧的数据
                        fileDir.deleteDirectory(oldPath);
                    }
                    updateFileFromDatabase(context, oldFile);  //删除系统数据库
                }
            }
        }
        return moveSuccess;
    }


    //删除系统数据库已经删除的数据
    public static void updateFileFromDatabase(Context context, File file) {
        // From API 19 on, asks the media scanner to rescan the external storage root and the given
        // path; older versions broadcast ACTION_MEDIA_MOUNTED for the storage root instead. The
        // completion listener does nothing, so this returns before scanning ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context,
                    new String[]{Environment.getExternalStorageDirectory()
                            .toString()}, null, null);
            MediaScannerConnection.scanFile(context, new String[]{file
                    .getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://"
                            + Environment
                            .getExternalStorageDirectory())));
        }
    }

    //从oldPath移动到newPath(这里的路径都是文件夹路径)
    public static void tryCopyFolder(String oldPath, String newPath) {
        // Copies depth first into newPath, creating it and every subfolder on the way. A file that
        // fails to copy is not reported here; tryCopyExtFile finds such gaps afterwards by
        // comparing sizes. A missing oldPath makes list() null, which throws inside the try and
        // ends the copy with a printed stack trace.
        try {
            new File(newPath).mkdirs(); // 如果文件夹不存在 则新建文件夹
            File oldDir = new File(oldPath);
            String[] file = oldDir.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    tryCopyFile(temp.getAbsolutePath(), newPath + "/"
                            + (temp.getName()));

                }
                if (temp.isDirectory()) {// 如果是子文件夹
                    tryCopyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
                }
            }
        } catch (Exception e) {
            System.out.println("复制整个文件夹内容操作出错");
            e.printStackTrace();
        }
    }


    public static boolean tryCopyExtFile(String oldPath, String newPath) {

        // Copies first, then checks that every file name in the old tree is present in the new one
        // with at least the same byte count. Example: an old a.json of 200 bytes and a new a.json
        // of 150 bytes returns false; 200 and 200 returns true.
        tryCopyFolder(oldPath, newPath);

        File oldFiles = new File(oldPath);
        File newFiles = new File(newPath);

        Map<String, Long> oldFilesmap = new HashMap<>();
        Map<String, Long> newFilesmap = new HashMap<>();

        if (oldFiles.exists()) {
            oldFilesmap = getDirSizemap(oldFiles, oldFilesmap);
        }
        if (newFiles.exists()) {
            newFilesmap = getDirSizemap(newFiles, newFilesmap);
        }

        //新路径移动后文件都存在且大小一致，则算移动成功
        if (oldFilesmap.size() == 0) {
            // An old tree with no counted files counts as moved, even when the new tree is empty.
            return true;
        } else if (newFilesmap.size() > 0) {
            Set<String> oldFileKeyset = oldFilesmap.keySet();
            for (String key : oldFileKeyset) {
                if (!newFilesmap.containsKey(key) || newFilesmap.get(key) < oldFilesmap.get(key)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    //复制单个文件
    public static boolean tryCopyFile(String oldPath$Name, String newPath$Name) {
        // Returns false for a folder or a missing source, or when a stream fails, for example when
        // the target's parent folder is missing. An existing target is replaced, not appended to.
        File oldFile = new File(oldPath$Name);
        if (oldFile.isDirectory()) {
            return false;
        } else if (!oldFile.exists()) {
            return false;
        }
        FileInputStream fileInputStream;
        FileOutputStream fileOutputStream;
        try {
            // 读入原文件
            fileInputStream = new FileInputStream(oldPath$Name);
            fileOutputStream = new FileOutputStream(newPath$Name);
            byte[] buffer = new byte[1024];
            int byteRead = 0;
            while ((byteRead = fileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, byteRead);
            }
            fileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills and returns the passed map with each file's name and byte length. Keys are bare names,
     * so equal names in different folders overwrite each other and the last one listed wins. Names
     * containing initconfig are skipped, and only folders named session or with txt in their name
     * are searched; other subfolders are not counted.
     */
    public static Map<String, Long> getDirSizemap(File dir, Map<String, Long> filesmap) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    long size = files[i].length();
                    if (!files[i].isDirectory() && !name.contains("initconfig")) {
                        filesmap.put(name, size);
                    }
                    if (files[i].isDirectory() && (files[i].getName().equals(fileDir.DirConstDefine.session) || files[i].getName().contains("txt"))) {
                        // The recursive call already writes into filesmap itself, so putAll adds
                        // no new entries.
                        filesmap.putAll(getDirSizemap(files[i], filesmap));
                    }
                }
            }
        }
        return filesmap;
    }


    //一次性写入整段字符串
    public static boolean writeStrToLocalFile(final String str, final String path) {
        // Replaces the file at path with str encoded as UTF-8; returns true only when opening,
        // writing and closing all succeed.
        boolean flag = false;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(str);
            bw.flush();
            bw.close();
            osw.close();
            fos.close();
            flag = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return flag;
    }


    public static boolean createZip(String filepath, String zippath) {
        // The old archive is deleted before the tree is listed, so a previous zip kept inside
        // filepath is not packed. Each file becomes an entry named relative to filepath, and empty
        // folders get no entry. Returns false when filepath is not a folder or an IO step fails.
        File zippatha = new File(zippath);
        if (zippatha.exists()) {
            zippatha.delete();
        }
        try {
            File f = new File(filepath);
            if(!f.isDirectory())return false;
            List<File> files = getSubFiles(new File(filepath));
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
                    zippath));
            byte[] buf = new byte[1024];
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                System.out.println("Adding: " + file.getPath() + file.getName());
                // For filepath /data/logs and file /data/logs/day1/a.txt, the entry name is
                // day1/a.txt.
                ZipEntry entry = new ZipEntry(getAbsFileName(filepath, file));
                entry.setSize(file.length());
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                InputStream in = new BufferedInputStream(new FileInputStream(
                        file));
                int len;
                while ((len = in.read(buf, 0, 1024)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                System.out.println("done...");
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns every regular file below parent, depth first in listing order; folders themselves
     * are not included.
     */
    public static List<File> getSubFiles(File parent) {
        List<File> list = new ArrayList<>();
        File[] files = parent.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                list.add(files[i]);
            }
            if (files[i].isDirectory()) {
                list.addAll(getSubFiles(files[i]));
            }
        }
        return list;
    }

    /**
     * Matches on the end of the name, so filesExt json also matches a file named xjson; pass .json
     * to require the dot. A missing root gives an empty list.
     */
    public static ArrayList<File> getSubFilesByExt(File fileU, String filesExt) {
        ArrayList<File> list = new ArrayList<File>();
        if (!fileU.exists()) {
            return list;
        }
        File[] files = fileU.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                if (files[i].getName().endsWith(filesExt)) {
                    list.add(files[i]);
                }
            }
            if (files[i].isDirectory()) {
                ArrayList<File> subilst = getSubFilesByExt(files[i], filesExt);
                if (subilst.size() > 0) {
                    list.addAll(subilst);
                }
            }
        }
        return list;
    }

    /**
     * Builds the path from basePath down to realFile by climbing parents until one equals base.
     * File.equals compares paths as written, so an absolute file needs an absolute base; if base
     * is never met, the walk reaches the root and returns the file's path from there.
     */
    public static String getAbsFileName(String basePath, File realFile) {
        File real = realFile;
        File base = new File(basePath);
        String GivenPath = real.getName();
        do {
            real = real.getParentFile();
            if (real == null || real.equals(base)) {
                break;
            }
            GivenPath = real.getName() + "/" + GivenPath;
        } while (true);

        return GivenPath;
    }

    /**
     * Null or empty input gives false before any File is made; isDirectory is already false for a
     * missing path.
     */
    public static boolean dirIsExist(String dirPath) {
        boolean flag = false;
        if (stringIsNullOrEmpty(dirPath)) return false;
        File f = new File(dirPath);
        if (!f.isDirectory()) return false;
        flag = f.exists();
        return flag;
    }

    /**
     * Like dirIsExist, but a folder gives false, so only an existing non-folder path returns true.
     */
    public static boolean fileIsExist(String filePath) {
        boolean flag = false;
        if (stringIsNullOrEmpty(filePath)) return false;
        File f = new File(filePath);
        if (f.isDirectory()) return false;

        flag = f.exists();

        return flag;
    }

    /**
     * Returns the text after the last dot of the name, e.g. gz for a.tar.gz; a name with no dot
     * comes back whole, because lastIndexOf returns -1.
     */
    public static String getFileExt(String picPath) {
        File file = new File(picPath);
        String name = file.getName();
        return name.substring(name.lastIndexOf(".") + 1);

    }

    /**
     * Returns the name up to its last dot, e.g. a.tar for a.tar.gz. The name must contain a dot:
     * with none, substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public static String getFileNameWithNoExt(String picPath) {
        File file = new File(picPath);
        String name = file.getName();
        return name.substring(0, name.lastIndexOf("."));
    }

    public static boolean stringIsNullOrEmpty(String str) {
        return null == str || "".equals(str);
    }

    //判断当前session下文件是否全部存在
    public static boolean isAllFileExits(String sessionpath,String sessionId){
        // True only when the session folder has entries and holds the data file named sessionId,
        // its thumbnail and metadata.json. The thumbnail name uses sessionId up to its first dot,
        // so 123.dat needs thumb_123.png.
        File sessionDir = new File(sessionpath);
        File sessionDataFile = new File(sessionpath+File.separator+sessionId);
        File sessionImagi = new File(sessionpath+File.separator+"thumb_"+sessionId.split("\\.")[0]+".png");
        File sessionMetadata = new File(sessionpath+"/metadata.json");
        if(sessionDir.listFiles() == null || sessionDir.listFiles().length == 0)return false;
        if(!sessionDataFile.exists())return false;
        else if (!sessionImagi.exists())return false;
        else if (!sessionMetadata.exists())return false;
        return true;
    }


}
