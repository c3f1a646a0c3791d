/*
 * Static helpers for an Android recording app: a ping latency probe, a free-space lookup, a
 * blocking fetch of the user's project list, microphone-permission checks that lead to directory
 * setup, readers for task and config text files, and a debug-report pipeline. In the report path,
 * createDebugZip zips several app directories and a filtered copy of the sessions tree into the
 * debug directory. It then writes user and device details to debuglog.txt, zips the whole debug
 * directory under a timestamped name and starts checkupload for it on a new thread. checkupload
 * sends the archive with its MD5 and the encoded details, and each outcome goes either to a
 * success toast or to uploadFail. These steps share static fields (errorType, dialogContext,
 * debuginfomessage, finalDebugfile, crashRetries), so createDebugZip has to run before
 * checkupload, uploadFail or the retry dialog read them.
 */
package belmevel.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import belmevel.android.AlertDialogUtils;
import belmevel.android.DeleteFiles;
import belmevel.android.FileUploader;
import belmevel.android.JumpPermissionManagement;
import belmevel.android.MD5tools;
import belmevel.android.R;
import belmevel.android.StaticConfig;
import belmevel.android.common.fileDir;
import belmevel.android.errorlog;
import belmevel.android.get_network;
import belmevel.android.toRecordnext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so a second createDebugZip call replaces the shared state that an
 * earlier upload's callbacks still read.
 */
public class Utils {
    // 记录是否获取了项目列表文件的参数
    private static boolean getProjectInfoStatus = false;
    /**
     * Used to empty the temporary session mirror before and after it is archived.
     */
    private static DeleteFiles fileDeleter = new DeleteFiles();
    private static String sharefile = fileDir.DEBUG_DIR + "/debuglog.txt";
    /**
     * The mirror directory under TEMPSESSION_DIR that checkDirFile last created; non-wav files are
     * copied into whatever this names at the time of the copy.
     */
    private static File tempDir;
    /**
     * Gives 14 digits: four for the year, then two each for month, day, hour, minute and second.
     */
    private static SimpleDateFormat dfomat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static String datadebugtime;
    /**
     * Maps wav file name to size in bytes, filled by checkDirFile and dumped into debuglog.txt.
     * Nothing here clears it, so entries from earlier reports remain and a repeated name keeps the
     * latest size.
     */
    private static Map<String, Long> filesMap = new HashMap<>();
    private static AlertDialog feedbackDialog;
    /**
     * Reset and rebuilt by createDebugZip, then URL-encoded by checkupload as the Content
     * parameter.
     */
    private static String debuginfomessage = "";
    /**
     * 1000 * 60 * 4 = 240000 ms, four minutes; onProgress calls FileUploader.dissupconn once this
     * much time has passed since lastClickTime.
     */
    private static int MIN_CLICK_DELAY_TIME = 1000 * 60 * 4;
    /**
     * Set when an upload starts, when it finishes and after each dissupconn call, so the
     * four-minute window restarts at each of those points.
     */
    private static long lastClickTime = 0;
    private static AlertDialog loadfaildialog;
    /**
     * Last progress percentage that was a multiple of 10, reset to 0 before each upload.
     */
    private static int oldintprecent;
    /**
     * The archive built by the latest createDebugZip; retries from uploadFail and from the failure
     * dialog upload this same file.
     */
    private static File finalDebugfile;
    private static String sharezipfile;
    private static Handler mHandler;
    /**
     * "crash" suppresses the loading dialog, the success toast and the failure dialog, and turns
     * failures into automatic retries; any other value shows them.
     */
    private static String errorType;
    /**
     * Reset to 0 by each createDebugZip, so every new archive gets its own retry budget.
     */
    private static int crashRetries;
    /**
     * Cast to Activity wherever UI work is posted, so the context passed to createDebugZip must be
     * an Activity.
     */
    private static Context dialogContext;

    public Utils() {

    }

    public interface recordDoneListener {
        void recordComplete(boolean iscomplete);
    }


    /**
     * ping 网络，返回延时
     *
     * @param netAddress ip地址或域名
     * @return 第2行输出中 time= 之后的延时值，失败时为 fail
     */
    public static String getping(String netAddress, String fLabelValue) {
        // Returns the text after time= on the second output line with "ms" removed, or "fail";
        // fLabelValue is only logged and compared against the result.
        Process process = null;
        String line2 = null;
        netAddress = netAddress.substring(netAddress.indexOf("//") + 2);
        Log.d("address", netAddress);
        try {
            // -c 1 sends a single echo request and -w 1 caps the whole run at one second.
            process = Runtime.getRuntime().exec("ping -c 1 -w 1 " + netAddress);
        } catch (IOException e) {
            Log.d("getping", "IOException: " + e);
        }

        InputStreamReader r = new InputStreamReader(process.getInputStream());

        LineNumberReader returnData = new LineNumberReader(r);

        String result = "";

        // Only two lines are read: the first is the ping header, the second is the reply line that
        // carries the time.
        for (int i = 0; i < 2; i++) {

            try {
                line2 = returnData.readLine();
                // Output that ends before the second line means no reply arrived in time.
                if (line2 == null) {
                    result = "fail";
                    break;
                }
            } catch (Exception e) {

            }
            if (i == 1) { // ping 的结果就是第2行的数据
                Log.d("getping", ": \t" + fLabelValue + "\t" + line2);
                // For a reply line ending in "ttl=55 time=23.4 ms", the lazy match strips through
                // "time=", leaving "23.4 ms", and removing "ms" and trimming gives "23.4"; a line
                // without "time=" keeps all its text except "ms".
                result = line2.replaceAll("^.*?time=", "").replaceAll("ms", "").trim();
            }
        }
        // A result equal to the label, or with nothing left after trimming, is also reported as
        // "fail".
        if (result.equals(fLabelValue) || result.equals("")) {
            result = "fail";
        }
        return result;
    }

    /**
     * Writes one latency line for the configured sign-in URL to the ping log.
     */
    public static void checkpings() {
        String result = getping(StaticConfig.signusurl, "us");
        if (result.equals("fail")) {
            // Failure is logged as 99999 ms, so the log line keeps a numeric shape instead of the
            // word fail.
            result = "99999";
        }
        errorlog.writepinglog("Linked " + StaticConfig.signusurl + " in " + result + " ms" + "\n");
    }

    /**
     * Integer division truncates: 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes,
     * /1024/1024 = 3906 (3906.25 truncated).
     */
    public static long getAvailMemory() {// 获取数据分区当前可用空间大小
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // blocks总数
        stat.getBlockCountLong();
        // 返回当前剩余空间,以M为单位
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024 / 1024;
    }


    /**
     * Blocks the calling thread until the worker has finished, then returns whether the project
     * list was fetched and saved.
     */
    public static boolean getProjectInfo() {
        // One cached list per area version and speaker uid.
        final File projectListFile = new File(fileDir.CONFIGDIR + "projectlist_" + StaticConfig.areaVerson + "_" + StaticConfig.speakeruid + ".txt");

        // 在当前线程创建looper，请求结束后由MyHandler抛出异常退出循环
        if (Looper.myLooper() == null) {
            // Looper.prepare throws if the thread already has a looper, hence the check; after a
            // first call the looper stays in place and later calls skip this.
            Looper.prepare();
        }
        // The no-argument Handler constructor binds to the current thread's looper, so its message
        // is handled inside the Looper.loop below.
        mHandler = new MyHandler();
        // The request runs on its own thread while this thread waits in Looper.loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                get_network getUserProjectClass = new get_network();
                String result = getUserProjectClass.getUserProject(StaticConfig.speakeruid);

                try {
                    JSONObject jsonObjects = new JSONObject(result);
                    String ISTRUE = jsonObjects.getString("errCode");
                    Log.d("请求成功isupok", ISTRUE);
                    errorlog.writelog("请求成功isupok" + ISTRUE);

                    // Only errCode "A200" leads to saving the data array; any other code records
                    // failure.
                    if (ISTRUE.equals("A200")) {
                        JSONArray arrays = jsonObjects.getJSONArray("data");
                        try {
                            // false means overwrite, so the file holds only the latest list.
                            FileWriter fw = new FileWriter(projectListFile, false);
                            fw.write(arrays.toString());
                            fw.close();
                            getProjectInfoStatus = true;

                            // Each of the four exits posts exactly one message after setting the
                            // status, so the loop ends once and the flag is final when read.
                            Message msg = mHandler.obtainMessage();
                            mHandler.sendMessage(msg);
                        } catch (IOException e) {
                            getProjectInfoStatus = false;
                            Log.d("getProjectInfo error", "---" + e);
                            errorlog.writelog("getProjectInfo error----" + e);

                            Message msg = mHandler.obtainMessage();
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        getProjectInfoStatus = false;
                        Log.d("getProjectInfo", "---" + ISTRUE);
                        errorlog.writelog("getProjectInfo----" + ISTRUE);

                        Message msg = mHandler.obtainMessage();
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e1) {
                    getProjectInfoStatus = false;
                    Log.d("获取失败---", "" + e1);
                    errorlog.writelog("获取失败----" + e1);

                    Message msg = mHandler.obtainMessage();
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
        try {
            // Runs until MyHandler throws; the exception is caught and discarded here, which
            // returns control to this method.
            Looper.loop();
        } catch (Exception e3) {

        }
        return getProjectInfoStatus;
    }


    /**
     * Asks for microphone, audio-settings and camera permissions, and on success creates the app
     * directories.
     */
    public static void getPermissionItem(final Context context, final Activity activity) {
        List<PermissionItem> permissonItems = new ArrayList<PermissionItem>();
        permissonItems.add(new PermissionItem(Manifest.permission.RECORD_AUDIO, "", R.drawable.permission_ic_micro_phone));
        permissonItems.add(new PermissionItem(Manifest.permission.MODIFY_AUDIO_SETTINGS, "", R.drawable.permission_ic_micro_phone));
        permissonItems.add(new PermissionItem(Manifest.permission.CAMERA, "", R.drawable.permission_ic_camera));
        // Build.VERSION.SDK is the API level as a string; API 26 skips the permission library and
        // checks the microphone directly with a probe recording.
        if (Integer.valueOf(Build.VERSION.SDK) != 26) {
            HiPermission.create(context)
                    .permissions(permissonItems)
                    .checkMutiPermission(new PermissionCallback() {
                        @Override
                        public void onClose() {
                            Log.i("HiPermission", "onClose");
                        }

                        @Override
                        public void onFinish() {
                            Log.i("HiPermission", "所有权限申请完成");
                            // The only callback that goes on to create directories; a denial or a
                            // closed prompt ends with a log entry.
                            initDirs(activity);
                        }

                        @Override
                        public void onDeny(String permission, int position) {
                            Log.i("HiPermission", "onDeny");
                        }

                        @Override
                        public void onGuarantee(String permission, int position) {
                            Log.i("HiPermission", "onGuarantee");
                        }
                    });
        } else {
            boolean isVoicePermission = isVoicePermission();
            if (!isVoicePermission) {
                // A non-cancelable dialog whose single button opens the system settings;
                // directories are not created on this path.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StaticConfig.PleaseAuthorizeMessageStr);
                builder.setMessage(StaticConfig.SelectAuthorizationMessageStr);
                builder.setCancelable(false);
                builder.setPositiveButton(StaticConfig.PositiveButtonStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JumpPermissionManagement.GoToSetting(activity);
                    }
                });

                AlertDialog ad = builder.create();
                ad.show();
            } else {
                initDirs(activity);
            }
        }
    }


    /**
     * Returns true only when the microphone probe succeeds, in which case initDirs has run;
     * otherwise it shows the settings dialog and returns false.
     */
    public static boolean checkPermissionBack(Context context, final Activity activity) {
        boolean isback = false;
        boolean isVoicePermission = isVoicePermission();
        if (!isVoicePermission) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StaticConfig.PleaseAuthorizeMessageStr);
            builder.setMessage(StaticConfig.SelectAuthorizationMessageStr);
            builder.setCancelable(false);
            builder.setPositiveButton(StaticConfig.PositiveButtonStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JumpPermissionManagement.GoToSetting(activity);
                }
            });

            AlertDialog ad = builder.create();
            ad.show();
        } else {
            // initDirs swallows its own errors, so true is returned even if directory creation
            // failed.
            initDirs(activity);
            isback = true;
        }
        return isback;
    }


    /**
     * Probes recording at 16 kHz, mono, 16-bit PCM: a recorder that fails to start, or any
     * exception from building or starting it, counts as missing permission.
     */
    public static boolean isVoicePermission() {
        try {
            int bufferSize = AudioRecord.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            audioRecord.startRecording();
            // A blocked microphone can leave the recorder stopped right after startRecording
            // without an exception being thrown.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                return false;
            }
            audioRecord.stop();
            audioRecord.release();
            return true;
        } catch (Exception e) {
            // 检测是否禁用了录音权限
            return false;
        }
    }


    /**
     * 创建记录所用的目录
     */
    public static void initDirs(Activity activitys) {
        // Failures are only logged, never rethrown to the caller.
        try {
            fileDir.tryCreateExtDir(activitys);
        } catch (Exception e) {
            errorlog.writelog("initDirs error signin" + e.toString());
        }
    }


    /**
     * Sets StaticConfig.clientIp from the cached ip file for this area and uid; if the file is
     * missing, empty or unreadable, the old value stays.
     */
    public static void getClientIp() {
        try {
            File file = new File(fileDir.CONFIGDIR + "ip_" + StaticConfig.areaVerson + "_" + StaticConfig.speakeruid + ".txt");
            if (file.exists()) {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String line = "";
                // Every line overwrites the previous one, so the last line of the file wins.
                while ((line = br.readLine()) != null) {
                    StaticConfig.clientIp = line;
                }
            }
        } catch (Exception e) { }
    }

    /**
     * 判断当前项目任务是否完成，决策是遍历_start文件，判断每行的结尾是否为start，或者以end/uploaded结尾
     *
     * @return true | false
     */
    public static boolean isTaskend(Context context) {
        // Returns false with a toast when the _start file is missing or unreadable, and true when
        // it exists but has no lines.
        boolean isTaskend = false;
        // Same per-uid, per-project _start file that getNextSession reads.
        File fileuid = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_start.txt");
        try {
            if (fileuid.exists()) {
//                 批量录音项目
                FileReader taskFileReader = new FileReader(fileuid);
                BufferedReader taskReader = new BufferedReader(taskFileReader);
                String taskLine;
                Map<String, String> filestatusMap = new HashMap<>();
                boolean allEnded = true;
                while ((taskLine = taskReader.readLine()) != null) {
                    // Lines are tab-separated with at least three fields; a shorter line throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler does not
                    // catch, so it reaches the caller.
                    String[] line = taskLine.trim().split("\t");
                    filestatusMap.put(line[0].trim(), line[1] + "\t" + line[2]);

                    // 只要有一行不是以end/uploaded结尾，就认为任务未完成
                    if (!line[2].equals("end") && !line[2].equals("uploaded")) {
                        allEnded = false;
                    }
                }
                // For a file with no lines the loop never runs and allEnded stays true.
                return allEnded;
            } else {
                Toast.makeText(context, StaticConfig.langMap.get("a146") + "-a146-1", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Toast.makeText(context, StaticConfig.langMap.get("a146") + "-a146-2", Toast.LENGTH_SHORT).show();
        }
        return isTaskend;
    }


    /**
     * 调用readSignfile方法，获取下一个Session名称
     *
     * @return nextSessionName
     */
    public static String getNextSession(Fragment ta) {
        // Builds the same _start file path as isTaskend and returns whatever
        // toRecordnext.readSignfile reports for the current project.
        Log.d("getNextSession", "ok");
        File userfile = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_start.txt");
        String readNextsessionName = new toRecordnext(ta).readSignfile(StaticConfig.ProjectNUM, userfile);
        Log.d("asdasd", readNextsessionName);

        return readNextsessionName;
    }

    /**
     * 获取sessionsCode是否展示内容
     * 
     * @return fileIsShowCode 的值，未找到时为空字符串
     */
    public static String getSessionIsShowCode(String fileName) {
      
      // Reads CONFIGDIR/fileName as tab-separated key/value lines and returns the value of the
      // first fileIsShowCode line whose value is not empty.
      Log.d("getSessionIsShowCode", "ok");
      File sessioncodefile = new File(fileDir.CONFIGDIR + "/" + fileName);
      String isShowCode = "";
      // A missing file returns "" without touching the file system further.
      if ( sessioncodefile.exists()) {
        try {
          FileReader fr = new FileReader(sessioncodefile);
  
          BufferedReader br = new BufferedReader(fr);
  
          String line = "";
          while ((line = br.readLine()) != null) {
            String[] space = line.trim().split("\t");
            // Lines with another key are rejected before space[1] is read; a fileIsShowCode line
            // with no second field throws, which the catch below absorbs, and "" is returned.
            if ( space[0].equals("fileIsShowCode") && !space[1].equals("")) {
              isShowCode = space[1];
              break;
            }
          }
          fr.close();
        } catch (Exception e2) { }
      }
      return isShowCode;
    }

    /**
     * Shows a fixed-size feedback form; submit dismisses it and builds and uploads a debug report
     * with the typed text.
     */
    public static void loadfeedbackDialog(final Context context, String messages) {
        feedbackDialog = new AlertDialog.Builder(context).create();
        final EditText editText = new EditText(context);
        feedbackDialog.setView(editText);
        feedbackDialog.show();
        feedbackDialog.setCancelable(false);
        Window window = feedbackDialog.getWindow();
        if (window != null) {
            // The layout replaces the dialog's content after show(), so the EditText given to
            // setView is not what the user types into; input is read from errorMsgInput.
            window.setContentView(R.layout.feedbackdialog);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // On a 1080 x 1920 screen this gives 900 x 1280 pixels.
            window.setLayout((int) (width / 1.2), (int) (height / 1.5));
            TextView textView = window.findViewById(R.id.errorMsg);
            final EditText errorMsgInput = window.findViewById(R.id.errorMsgInput);
            Button cancelBtn = window.findViewById(R.id.cancelBtn);
            Button submitBtn = window.findViewById(R.id.submitBtn);
            textView.setText(messages);
            cancelBtn.setText(StaticConfig.langMap.get("a078"));
            submitBtn.setText(StaticConfig.langMap.get("a269"));
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackDialog.dismiss();
                }
            });

            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zipping and file I/O run off the UI thread; createDebugZip posts its own UI
                    // work back through runOnUiThread.
                    Thread uploadThread = new Thread() {
                        @Override
                        public void run() {

                            feedbackDialog.dismiss();
                            // The "error" type means the loading and failure dialogs are shown,
                            // unlike the "crash" type.
                            createDebugZip("feedback---" + errorMsgInput.getText().toString(), context,"error");
                        }
                    };
                    uploadThread.start();
                }
            });
        }
    }

    /**
     * Each archive step is wrapped on its own, so one failed directory is logged and the others
     * still go into the report.
     */
    public static void createDebugZip(String messages, Context context,String error) {
        // Shared state for checkupload and uploadFail is reset here, before any upload for this
        // report starts.
        debuginfomessage = "";
        errorType = error;
        crashRetries = 0;
        dialogContext = context;
        // A context that is not an Activity throws ClassCastException before any archiving.
        Activity activitys = (Activity) context;
        if ( !error.equals("crash")) {
          activitys.runOnUiThread(new Runnable() {
            @Override
              public void run() {
                AlertDialogUtils.showLoadDialog(context,StaticConfig.langMap.get("a266"));
              }
          });
        }

        try {
            // createZip returns false without throwing when a directory is missing, so absent
            // directories are skipped silently.
            createZip(new File(fileDir.SCRIPTS_DIR).toString(), fileDir.DEBUG_DIR + "/SCRIPTS_DIR.zip");
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DEBUG_DIR + "/SCRIPTS_DIR.zip" + "---压缩失败");
        }
        try {
            createZip(new File(fileDir.USERTASK_DIR).toString(), fileDir.DEBUG_DIR + "/USERTASK_DIR.zip");
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DEBUG_DIR + "/USERTASK_DIR.zip" + "---压缩失败");
        }
        try {
            createZip(new File(fileDir.SETTING_DIR).toString(), fileDir.DEBUG_DIR + "/SETTING_DIR.zip");
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DEBUG_DIR + "/SETTING_DIR.zip" + "---压缩失败");
        }
        try {
            createZip(new File(fileDir.CONFIGDIR).toString(), fileDir.DEBUG_DIR + "/CONFIGDIR.zip");
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DEBUG_DIR + "/CONFIGDIR.zip" + "---压缩失败");
        }
        try {
            copyFileUsingFileStreams(new File(fileDir.DIR + "initconfig.xml"),
                    new File(fileDir.DEBUG_DIR + "/initconfig.xml"));
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DIR + "---压缩失败");
        }
        try {
            // TEMPSESSION_DIR is emptied and recreated, then filled by checkDirFile with non-wav
            // session files; wav files are only listed by name and size in filesMap.
            File tempSessionDir = new File(fileDir.TEMPSESSION_DIR);
            fileDeleter.DeleteFolder(tempSessionDir.toString());
            tempSessionDir.mkdirs();
            checkDirFile(fileDir.SESSIONS_DIR);
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DIR + "/TEMPSESSION_DIR.zip" + "---压缩失败");
        }
        try {
            File tempSessionDir = new File(fileDir.TEMPSESSION_DIR);
            if (tempSessionDir.exists()) {
                // Each top-level entry of the mirror is zipped to "<name>.zip" beside it, and the
                // whole-directory zip below picks up both these zips and the copied files.
                File[] file = tempSessionDir.listFiles();
                for (int i = 0; i < file.length; i ++) {
                    createZip(file[i].toString(), fileDir.TEMPSESSION_DIR + "/" + file[i].getName() + ".zip");
                }
            }
            createZip(tempSessionDir.toString(), fileDir.DEBUG_DIR + "/SESSION_DIR.zip");
            // The mirror is removed once SESSION_DIR.zip holds its contents.
            fileDeleter.DeleteFolder(tempSessionDir.toString());
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DEBUG_DIR + "/SESSION_DIR.zip" + "---压缩失败");
        }
        try {
            createZip(new File(fileDir.LOG_DIR).toString(), fileDir.DEBUG_DIR + "/LOG_DIR.zip");
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + fileDir.DEBUG_DIR + "/LOG_DIR.zip" + "---压缩失败");
        }
        try {
            // An empty uid is written as -2, the same value checkupload sends as Uid.
            debuginfomessage = debuginfomessage + "UID："
                    + (StaticConfig.speakeruid.equals("") ? "-2" : StaticConfig.speakeruid) + "\n";
            debuginfomessage = debuginfomessage + StaticConfig.langMap.get("a178") + "：" + StaticConfig.nameedittext + "\n";
            debuginfomessage = debuginfomessage + StaticConfig.langMap.get("a179") + "：" + StaticConfig.usernametemp + "\n";
            // 密码不写入调试信息
            debuginfomessage = debuginfomessage + StaticConfig.langMap.get("a180") + "：" + "******" + "\n";
            debuginfomessage = debuginfomessage + StaticConfig.langMap.get("a181" ) + "：" + StaticConfig.personSystemVersion + StaticConfig.areaVerson + "_" + StaticConfig.packageVERSION + "\n";
            debuginfomessage = debuginfomessage + StaticConfig.langMap.get("a182") + "：" + StaticConfig.systemModel + "\n";
            debuginfomessage = debuginfomessage + StaticConfig.langMap.get("a183") + "：" + StaticConfig.systemVersion + "\n";
        } catch (Exception e) {
            errorlog.writelog("creatdebugzips---" + "debuginfomessage fail");
        }

        try {
            File debuginfofile = new File(fileDir.DEBUG_DIR + "/debuglog.txt");
            // The first writer (append false) replaces any earlier debuglog.txt; the second
            // appends the wav list, free space in MiB and the caller's message.
            FileWriter debugfile = new FileWriter(debuginfofile, false);
            debugfile.write(debuginfomessage);
            debugfile.close();
            try {
                debugfile = new FileWriter(debuginfofile, true);
                debugfile.write(filesMap.toString() + "\n");
                debugfile.write("memory" + Utils.getAvailMemory() + "\n");
                debugfile.write(messages);
                debugfile.close();
            } catch (IOException e) {
                errorlog.writelog("creatdebugzips---" + "filesMap ioException fail");
            }
            // The timestamp, on the 24-hour clock, keeps each archive name unique.
            datadebugtime = dfomat.format(new Date());
            // The archive sits beside DEBUG_DIR rather than inside it, so it is not swept into the
            // next report's archive of that directory.
            sharezipfile = fileDir.DEBUG_DIR + "_" + datadebugtime + ".zip";
            createZip(fileDir.DEBUG_DIR, sharezipfile);
            finalDebugfile = new File(sharezipfile);
            // The upload runs on its own thread so this method returns once the archive is built.
            Thread uploadThread = new Thread() {
                @Override
                public void run() {
                    checkupload(finalDebugfile.toString());
                }
            };
            uploadThread.start();
        } catch (Exception e) {
            Log.d("checkup", "checkup" + e);
        }
    }

    /**
     * Failure dialog for non-crash uploads whose single button uploads finalDebugfile again on a
     * new thread.
     */
    private static void loadfailDialog(final Context context, String results) {
        loadfaildialog = new AlertDialog.Builder(context).create();
        loadfaildialog.show();
        loadfaildialog.setCancelable(true);
        Window window = loadfaildialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.loadfaildialog);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // On a 1080 x 1920 screen this gives 771 x 480 pixels.
            window.setLayout((int) (width / 1.4), height / 4);
            TextView loadfailText = window.findViewById(R.id.loadfailText);
            loadfailText.setText(results);
            Button loadfailBtn = window.findViewById(R.id.loadfailBtn);
            loadfailBtn.setText(StaticConfig.langMap.get("a074"));
            loadfailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Thread uploadThread = new Thread() {
                        @Override
                        public void run() {
                            checkupload(finalDebugfile.toString());
                        }
                    };
                    uploadThread.start();
                    loadfaildialog.dismiss();
                }
            });
        }
    }

    /**
     * Walks a directory tree: wav files are recorded in filesMap, other files are copied into the
     * mirror held by tempDir.
     */
    public static void checkDirFile(String path) {
        File dirFile = new File(path);
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {
                    Log.d("as大声点", files[i].getName());
                    // Mirror paths are TEMPSESSION_DIR plus the bare directory name, so
                    // directories at any depth are mirrored side by side, not nested.
                    tempDir = new File(fileDir.TEMPSESSION_DIR + files[i].getName());
                    if (tempDir.exists()) {
                        //如果文件夹已经存在，则先删除文件夹下的所有文件
                        fileDeleter.DeleteFolder(tempDir.toString());
                    }
                    try {
                        tempDir.mkdirs();
                    } catch (Exception ex) {
                    }
                    // After the recursive call returns, tempDir names the last directory created
                    // inside it, and later copies at this level go there.
                    checkDirFile(String.valueOf(files[i]));
                } else {
                    String fileName = files[i].getName();
                    // Extension is the text after the last dot: "a.b.wav" gives "wav"; with no
                    // dot, lastIndexOf is -1 and the whole name is used.
                    String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                    long fileSize = files[i].length();
                    if ((fileType.equals("wav")) ) {
                        filesMap.put(fileName, fileSize);
                    } else {
                        Log.e("debugCheck", "文件名 ： " + fileName);
                        try {
                            Log.e("debugCheck", "文sss件名 ： " + fileName);
                            copyFileUsingFileStreams(new File(path + "/" + fileName), new File(tempDir + "/" + fileName));
                        } catch (Exception e) {
                            Log.e("debugCheck", "文件sdffff名 ： " + e.toString());
                        }
                    }
                }
            }
        }
    }


    /**
     * Uploads the archive at the given path with its MD5 and the report details, reporting the
     * outcome through a toast or uploadFail; it reads dialogContext, errorType and
     * debuginfomessage, so createDebugZip must have run.
     */
    public static void checkupload(final String uploadzipkpath) {
        StaticConfig.verurl = StaticConfig.SeveviceMap.get(StaticConfig.areaVerson);
        // Falls back to a fixed default endpoint when the area has no entry or an empty one.
        StaticConfig.verurl = null != StaticConfig.verurl && !StaticConfig.verurl.equals("") ? StaticConfig.verurl : "https://debug-upload.example/";
        final Activity activitys = (Activity) dialogContext;
        if ( !errorType.equals("crash")) {
          activitys.runOnUiThread(new Runnable() {
            @Override
                public void run() {
                AlertDialogUtils.showLoadDialog(dialogContext, StaticConfig.langMap.get("a266"));
                }
          });
        }
        // Starts the four-minute window checked in onProgress.
        lastClickTime = System.currentTimeMillis();
        if (uploadzipkpath.equals("")) {
            Log.d("UPLOAD", "uploadclick: uploadzipfilepath==null");
        } else {
            final File uploadzipfile = new File(uploadzipkpath);
            MD5tools UploadMD5 = new MD5tools();
            Log.d("UPLOAD", "uploadclick: " + uploadzipkpath);
            String MD5str = UploadMD5.runMD5tool(uploadzipkpath);
            // Left-pads with zeros to 32 characters: a 30-character result gets "00" in front;
            // strings of 32 or more make the count zero or negative, so nothing is added.
            int md5Zero_len = 32 - MD5str.length();
            for (int m = 0; m < md5Zero_len; m++) {
                MD5str = "0" + MD5str;

            }
            HashMap<String, String> mapparames = new HashMap<>();
            String debugContent;
            try {
                // The encoded text goes into both the form map and the query string below.
                debugContent = URLEncoder.encode(debuginfomessage, "utf-8").trim();
            } catch (Exception e) {
                // Fallback if encoding fails: runs of whitespace become commas so the text has no
                // spaces or newlines.
                debugContent = debuginfomessage.replaceAll("[\\s\\n]+", ",").trim();
            }
            String uidstr;
            if (StaticConfig.speakeruid.equals("")) {
                uidstr = "-2";
            } else {
                uidstr = StaticConfig.speakeruid;
            }
            mapparames.put("Content", debugContent);
            mapparames.put("ZipName", uploadzipfile.getName());
            mapparames.put("Md5", MD5str);
            mapparames.put("Uid", uidstr);
            Log.d("UPLOAD", "MD5str: " + MD5str);
            // The same four values are sent twice, as query parameters and as the form map.
            String upurl = StaticConfig.verurl + "api/Asrdebug/Upload?Content=" + debugContent + "&ZipName=" + uploadzipfile.getName() + "&Md5=" + MD5str + "&Uid=" + uidstr;
            oldintprecent = 0;
            FileUploader.upload(upurl, uploadzipfile, mapparames,
                    new FileUploader.FileUploadListener() {
                        @Override
                        public void onProgress(long uploadedBytes, double totalBytes) {

                        /*进度更新*/
                            long currentClickTime = System.currentTimeMillis();
                            long intervals = currentClickTime - lastClickTime;
                            // Checked only when progress events arrive: once four minutes have
                            // passed since lastClickTime, dissupconn is called and the window
                            // restarts.
                            if (intervals >= MIN_CLICK_DELAY_TIME) {
                                FileUploader.dissupconn();
                                lastClickTime = currentClickTime;

                            }
                            // totalBytes is used as a 0-to-1 fraction: 0.5 gives 180, and 180 *
                            // 100 / 360 = 50, a multiple of 10, so 50 is stored; 0.55 gives 198,
                            // then 55, which is skipped.
                            int intprecent = (int) (totalBytes * 360);
                            if (oldintprecent != intprecent * 100 / 360 && intprecent * 100 / 360 % 10 == 0) {
                                oldintprecent = intprecent * 100 / 360;
                            }
                        }

                        @Override
                        public void onFinish(int responseCode, String content, Map<String, List<String>> headers) {
                            Log.i("onFinish---", "res---" + content);
                            lastClickTime = System.currentTimeMillis();
                            // Success needs HTTP 200, a "code" of "0" and a true "result"; each
                            // other outcome, including unparsable JSON, goes to uploadFail.
                            if (responseCode == 200) {
                                try {
                                    final JSONObject res = new JSONObject(content);
                                    String isupok = res.getString("code");
                                    Log.i("onFinish---", "isupok---" + isupok);
                                    if (isupok.equals("0")) {
                                        if ( !res.getBoolean("result")) {
                                            Log.e("UPLOAD","uploadclick: onFinish==" + res.getString("message"));
                                            uploadFail(responseCode + "----" + res.getString("message"));
                                        } else {
                                            if ( !errorType.equals("crash")) {
                                              AlertDialogUtils.hideLoadDialog();
                                                try {
                                                  // The archive is deleted only after a confirmed
                                                  // success outside crash mode; in crash mode a
                                                  // successful upload leaves it and shows nothing.
                                                  if (uploadzipfile.exists()) {
                                                    uploadzipfile.delete();
                                                  }
                                                  ((Activity) dialogContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                      Toast.makeText(dialogContext, StaticConfig.langMap.get("a188"), Toast.LENGTH_SHORT).show();
                                                    }
                                                  });
                                                } catch (Exception e) {
                                                  errorlog.writelog(dialogContext + "uploadCheckZip success");
                                                }
                                            }
                                        }
                                    } else {
                                        Log.e("onFinish---", "fail---" + isupok);
                                        uploadFail(responseCode + "----" + isupok);
                                    }
                                } catch (Exception e2) {
                                    Log.e("onFinish---", "fail---" + e2);
                                    uploadFail(responseCode + "----" + e2.toString());
                                }
                            } else {
                                Log.e("onFinish---", "fail---" + responseCode);
                                uploadFail("" + responseCode);
                            }
                        }

                        @Override
                        public void onFail(int errorCode, String ex) {
                            // Transport-level failures join the same retry or dialog handling as
                            // rejected uploads.
                            Log.e("onFail---", "fail:" + errorCode);
                            uploadFail(errorCode + "----" + ex);
                        }
                    });
        }
    }

    /**
     * Decides what happens after a failed upload, based on the errorType set by createDebugZip.
     */
    private static void uploadFail(String results) {
        // In crash mode a failed upload retries at once with the same archive, at most three
        // times; the archive then stays in place.
        if (errorType.equals("crash")) {
            if (crashRetries++ < 3) {
                checkupload(finalDebugfile.toString());
            }
        } else {
            // The dialog shows a fixed message; the results text reaches the log only if posting
            // to the UI thread throws.
            AlertDialogUtils.hideLoadDialog();
            try {
                Activity activitys = (Activity) dialogContext;
                activitys.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadfailDialog(dialogContext, StaticConfig.langMap.get("a267"));
                    }
                });
            } catch (Exception e) {
                errorlog.writelog(dialogContext + "uploadCheckZip fail----" + results);
            }
        }
    }


    /**
     * Copies source to dest in 1 KB chunks, overwriting dest; any I/O error propagates after both
     * streams are closed in finally.
     */
    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];

            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } finally {
            input.close();
            output.close();
        }

    }

    /**
     * Flattens a tree into its plain files, depth-first; empty directories contribute nothing, so
     * they do not appear in archives.
     */
    public static List getSubFiles(File rootFile) {
        List fileList = new ArrayList();
        // rootFile must be a directory: for a plain file listFiles returns null and the loop
        // throws NullPointerException.
        File[] files = rootFile.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                fileList.add(files[i]);
            }

            if (files[i].isDirectory()) {
                fileList.addAll(getSubFiles(files[i]));
            }
        }
        return fileList;
    }


    /**
     * Builds the path of realFileName relative to baseDir by walking up its parents: base "/a/b"
     * and file "/a/b/c/d.txt" give "c/d.txt".
     */
    public static String getAbsFileName(String baseDir, File realFileName) {
        File real = realFileName;
        File base = new File(baseDir);
        String ret = real.getName();
        while (true) {
            real = real.getParentFile();
            if (real == null)
                break;
            // File.equals compares path strings, so a base written differently (for example
            // relative against absolute) never matches and the walk reaches the root, yielding the
            // absolute path.
            if (real.equals(base))
                break;
            else {
                ret = real.getName() + "/" + ret;
            }
        }
        System.out.println("TTTTT" + ret);
        return ret;
    }


    /**
     * Returns false and writes nothing when the source does not exist; otherwise every file under
     * it goes into a new zip at zipFileStr, named by its path relative to the source.
     */
    public static boolean createZip(String sourceFile, String zipFileStr) throws Exception {
        Log.e("createZip", "createZip: into");
        boolean flag = false;
        if (new File(sourceFile).exists()) {
            flag = true;
            File sourceDir = new File(sourceFile);
            String zipFile = zipFileStr;
            // 需压缩的文件数组
            List fileList = Utils.getSubFiles(sourceDir);
            // Any existing file at zipFileStr is overwritten.
            ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(zipFile));

            ZipEntry zipEntry = null;
            byte b[] = new byte[1024];
            for (int i = 0; i < fileList.size(); i++) {
                File file = (File) fileList.get(i);
                System.out.println("Adding: " + file.getPath() + "\n" + file.getName());
                errorlog.writelog("Adding: " + file.toString());
                // Relative names keep the directory layout inside the archive without the source's
                // own absolute prefix.
                zipEntry = new ZipEntry(Utils.getAbsFileName(sourceFile, file));
                zipEntry.setSize(file.length());
                zipEntry.setTime(file.lastModified());
                outputStream.putNextEntry(zipEntry);
                InputStream input = new BufferedInputStream(new FileInputStream(file));
                int readLen = 0;
                while ((readLen = input.read(b, 0, 1024)) != -1) {
                    outputStream.write(b, 0, readLen);
                }
                input.close();
                System.out.println("done...");
            }
            outputStream.close();
        } else {
            Log.e("createZip", "createZip: 文件不存在");
        }
        return flag;
    }

    /**
     * Its only job is to end the nested Looper.loop in getProjectInfo: any message it handles
     * throws, and the exception leaves loop() and is caught there.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            //抛出异常以结束当前线程的Looper.loop()
            throw new RuntimeException();
        }
    }
}
