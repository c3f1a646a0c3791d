/*
 * Drives the sign-off and next-recording flow for the current speaker and project, all keyed on
 * StaticConfig.speakeruid and StaticConfig.ProjectNUM. ToSign first checks a local signed list and
 * otherwise asks the server on a background thread. Once the project is signed, it renames the
 * project's _start.txt task file to _end.txt if no line is still start or recording, sends a
 * message to UpdataFragment, and reports to the fragment through toRecordnextListener. When every
 * script line is end or uploaded, StartNextRecord finishes the task with a questionnaire and then
 * ToSign. Otherwise it picks the next script from the task file and opens a SessionActivity with
 * settings built by getConfig. The task file is tab-separated: script name, a value passed to
 * ProjectTryUseUtil.setReProConfig, and a state.
 */
package belmevel.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class toRecordnext {
    private Activity activity;
    /**
     * StartNextRecord creates this before it blocks in Looper.loop(), and any message delivered to
     * it throws and so ends that loop. It is public and static, so code outside this class can
     * post to it.
     */
    public static Handler myHandler;
    /**
     * The fragment every method here uses for toasts, UI-thread posts and starting activities.
     * Methods also cast it to toRecordnextListener to report results.
     */
    private Fragment context;

    public toRecordnext(Fragment context){
        this.context = context;
    }

    public toRecordnext(Activity activity){
        this.activity = activity;
    }

    // 抛出异常以退出 Looper.loop()
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The exception unwinds out of Looper.loop() in StartNextRecord, which catches it and
            // then goes on to ToSign(false).
            throw new RuntimeException();
        }
    }

    // 抽象接口
    public interface  toRecordnextListener{
        /**
         * res is true once the project is confirmed signed, either locally or by the server. For a
         * single ToSign call, the local check can deliver false and the server can later deliver
         * true. Network errors and server rejections deliver nothing.
         */
        void toRecordnextComplete(boolean res);
    }


    /**
     * Reads CONFIGDIR/issign_<areaVerson>_<speakeruid>.txt and looks for a tab-separated line
     * whose first field equals ProjectNUM and whose second is exactly YES. A matching project with
     * another second field does not stop the scan, so a later YES line still counts. A missing
     * file or any read error, including a line with no tab, yields false.
     */
    public boolean isSigned(){
        File file = new File(fileDir.CONFIGDIR + "issign" + "_" + StaticConfig.areaVerson + "_" + StaticConfig.speakeruid+ ".txt");
        if (file.exists()) {
            try {
                FileReader fr2 = new FileReader(file);
                BufferedReader br2 = new BufferedReader(fr2);
                String line = null;
                while ((line = br2.readLine()) != null) {
                    String[] linearray = line.trim().split("\t");
                    if (StaticConfig.ProjectNUM.equals(linearray[0])){
                        if (linearray[1].equals("YES")){
                            br2.close();
                            return true;
                        }
                    }
                }
                fr2.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Returns true only for a project that is already signed. In that case the network check in
     * ToSign is skipped. The listener is called with true for a signed project and false
     * otherwise; ToSign reports true once the server signs it. The call is skipped
     * silently when the context does not implement toRecordnextListener.
     */
    private boolean changeFileToEnd(boolean isUpdata){
        // Signed locally: mark success and run the same end-of-task steps that ToSign runs after a
        // 200 response.
        if (isSigned()){
            StaticConfig.isSignSuccess = true;
            Log.d("xxx", "code:OK");
            // Stays true unless some line's third field is start or recording, or the file cannot
            // be read. A missing file also leaves it true.
            boolean isnoredord = true;
            File temp = new File(fileDir.USERTASK_DIR+"/"+StaticConfig.speakeruid+"_"+StaticConfig.ProjectNUM+"_start.txt");
            if(temp.exists()){
                try{
                    FileReader fr2 = new FileReader(temp);
                    BufferedReader br2 = new BufferedReader(fr2);
                    String line = null;
                    while ((line = br2.readLine()) != null) {
                        String[] linearray = line.trim().split("\t");
                        if (linearray[2].equals("start") || linearray[2].equals("recording")){
                            isnoredord =false;//还有未完成的录制
                        }
                    }
                    fr2.close();
                }catch (Exception e){
                    Log.e("ToSign ToRecord",e.toString());
                    // Any read failure, such as a line with fewer than three fields, keeps the
                    // task open so the file is not renamed.
                    isnoredord = false;
                }
            }
            if (isnoredord){
                // This still runs when _start.txt is missing. The rename then fails and shows the
                // a146-3 toast, unless _end.txt already exists.
                changesignfileend();
            }
            if (isUpdata){
                try {
                    // An empty message is enough to notify the fragment. Failures such as a null
                    // handler are swallowed.
                    Message message = UpdataFragment.mHandler.obtainMessage();
                    UpdataFragment.mHandler.sendMessage(message);
                } catch (Exception e) {
                }
            }
            try {
                toRecordnextListener listener = (toRecordnextListener)context;
                listener.toRecordnextComplete(true); // 接口方法 回调
            } catch (Exception e) {
            }
            return true;
        }
        else{
            try {
                toRecordnextListener listener = (toRecordnextListener)context;
                listener.toRecordnextComplete(false); // 接口方法 回调
            } catch (Exception e) {
            }
            return false;
        }
    }

    public void ToSign(final boolean isUpdata){
        // The timer and token steps run before any check, so they happen even when the local
        // signed list skips the network request.
        ProjectTryUseUtil.stopTimer();
        ProjectTryUseUtil.updateToken();
        Log.d("ToSign","进入");

        if (changeFileToEnd(isUpdata)) { // 如果修改文件结束则直接跳出
            return;
        }

        // The request runs off the main thread. Every toast inside goes through runOnUiThread,
        // while activities are started from the fragment directly.
        new Thread() {
            @Override
            public void run() {
                try {
                    // An empty ProjectNUM only shows the a193 toast; the request below is still
                    // sent.
                    if (StaticConfig.ProjectNUM.equals("")) {
                        context.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(context.getContext(),StaticConfig.langMap.get("a193"), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                    String rec = null;
                    rec = new get_network().verprojectpost(StaticConfig.speakeruid, StaticConfig.ProjectNUM);
                    if (rec == null) { // 网络请求错误
                        try {
                            // A null reply still refreshes UpdataFragment when isUpdata is set,
                            // then shows a037 and returns without calling the listener.
                            if (isUpdata) {
                                Message message = UpdataFragment.mHandler.obtainMessage();
                                UpdataFragment.mHandler.sendMessage(message);
                            }
                        } catch (Exception e) {
                        }
                        context.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(context.getContext(), StaticConfig.langMap.get("a037"), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        return;
                    }
                    // A reply that is not JSON or lacks an integer code throws. Like every failure
                    // in this thread, it is only written to Log and errorlog.
                    JSONObject postJson = new JSONObject(rec);
                    Log.d("xxx", "code: " + postJson.getInt("code"));
                    if (postJson.getInt("code") == 200) { // 网络请求成功
                        StaticConfig.isSignSuccess = true;
                        Log.d("xxx", "code:OK");
                        // Mirrors the local branch of changeFileToEnd: rename _start.txt to
                        // _end.txt only when no line is still start or recording.
                        boolean isnoredord = true;
                        File temp = new File(fileDir.USERTASK_DIR+"/"+StaticConfig.speakeruid+"_"+StaticConfig.ProjectNUM+"_start.txt");
                        if(temp.exists()){
                            try{
                                FileReader fr2 = new FileReader(temp);
                                BufferedReader br2 = new BufferedReader(fr2);
                                String line = null;
                                while ((line = br2.readLine()) != null) {
                                    String[] linearray = line.trim().split("\t");
                                    if (linearray[2].equals("start") || linearray[2].equals("recording")){
                                        isnoredord =false;//还有未完成的录制
                                    }
                                }
                                fr2.close();
                            }catch (Exception e){
                                Log.e("ToSign ToRecord",e.toString());
                                isnoredord = false;
                            }
                        }

                        if (isnoredord){
                            changesignfileend();
                        }
                        try {
                            if (isUpdata) {
                                Message message = UpdataFragment.mHandler.obtainMessage();
                                UpdataFragment.mHandler.sendMessage(message);
                            }
                        } catch (Exception e) {

                        }
                        // Unlike changeFileToEnd, this cast has no local guard. A fragment that is
                        // not a listener throws here, and the outer catch only logs it.
                        toRecordnextListener listener = (toRecordnextListener) context;
                        listener.toRecordnextComplete(true);
                    } else { // 网络请求出错
                        StaticConfig.isSignSuccess = false;
                        // Any code other than 200 leads to the authorize screen, and the listener
                        // is not called. logintype carries a login query built from the token, uid
                        // and project number.
                        StaticConfig.logintype = "login" + "&token=" + StaticConfig.signtoken + "&uid=" + StaticConfig.speakeruid + "&project_no=" + StaticConfig.ProjectNUM;
                        Intent intent = new Intent(context.getContext(), authorize.class);
                        // Request code 11 is shared with startSession, so the fragment's result
                        // handler gets the same code for both screens.
                        context.startActivityForResult(intent, 11);
                    }
                } catch (Exception e) {
                    Log.d("ToSign", "Exception---" + e);
                    errorlog.writelog("ToSign"+":Exception---"+e);
                }
            }
        }.start();
    }

    /**
     * Renames <uid>_<project>_start.txt to _end.txt in USERTASK_DIR. If _end.txt already exists,
     * nothing happens and _start.txt stays in place. A failed rename shows the a146-3 toast on the
     * UI thread.
     */
    public  void changesignfileend(){
        File temp1 = new File(fileDir.USERTASK_DIR+"/"+StaticConfig.speakeruid+"_"+StaticConfig.ProjectNUM+"_start.txt");
        File temp2 = new File(fileDir.USERTASK_DIR+"/"+StaticConfig.speakeruid+"_"+StaticConfig.ProjectNUM+"_end.txt");
        if (!temp2.exists()) {
            if (!temp1.renameTo(temp2)) {
                context.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context.getContext(), StaticConfig.langMap.get("a146") + "-a146-3", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * nextProject names the script to open, and an empty string means pick one from the task file.
     * Signing is attempted from here only when isTaskend sees every line as end or uploaded.
     */
    public void StartNextRecord(String nextProject) {

        String nextStatrScript = nextProject;
        Log.d("StartNextRecord","ok");
        if (isTaskend()) { // 全部录制结束
            // Looper.prepare() gives a worker thread a message queue so MyHandler can be created
            // and Looper.loop() can run. A thread that already has a looper, such as the main
            // thread, reuses it.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            myHandler = new MyHandler();
            File questionOtherFile = new File(fileDir.CONFIGDIR + StaticConfig.speakeruid + "_" + StaticConfig.areaVerson + "_questionOther.txt");
            // 有其他问卷
            if (questionOtherFile.exists()) {
                // MyHandler throws as soon as loop() delivers this message, so the questionnaire
                // is skipped and ToSign follows at once.
                Message message = myHandler.obtainMessage();
                myHandler.sendMessage(message);
            } else  { // 跳转问卷
                // In this branch loop() keeps the thread busy until some message handled on it
                // throws, for example one sent to myHandler. Only then does ToSign(false) run.
                Intent in = new Intent(context.getContext(), Questionnaire.class);
                in.putExtra("entryPage", "recordNext");
                context.startActivity(in);
            }
            try {
                Looper.loop();
            } catch (java.lang.Exception ex) {
            }
            ToSign(false);
            return;
        }

        if (nextStatrScript.equals("")) {
            File signfile = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_start.txt");
            // A recording line is chosen over a start line; see readSignfile.
            nextStatrScript = readSignfile(StaticConfig.ProjectNUM, signfile);
        }
        if (!nextStatrScript.equals("")) {
            Log.d("StartNextRecord","gononScript: "+nextStatrScript);
            ScriptManager.setScriptManagerInstanceidnull();
            SessionManager.setsInstanceidnull();
            Session session = SessionManager.getInstance().createSession(nextStatrScript, getConfig(nextStatrScript));
            // A null session opens nothing, and the caller gets no notice.
            if (session != null) {
                startSession(session.getSessionId());
            }
        }
        else {
            Log.d("StartNextRecord","gononScript:none");
        }
    }

    /**
     *
     * @return 判断字段，记录是否结束
     */
    private boolean isTaskend() {
        // Returns true only when the task file exists and every line's third field is end or
        // uploaded, so an empty file counts as finished. A missing file shows the a146-1 toast and
        // returns false. An IOException shows the a146-2 toast and also returns false.
        File temp1 = new File(fileDir.USERTASK_DIR+"/"+StaticConfig.speakeruid+"_"+StaticConfig.ProjectNUM+"_start.txt");
        // 包含end, uploaded status
        boolean isEnd = true;
        try {
            if (temp1.exists()) {
                FileReader fr1 = new FileReader(temp1);
                BufferedReader br1 = new BufferedReader(fr1);
                String line = null;
                Map<String,String> linemap = new HashMap<String, String>();
                while ((line = br1.readLine()) != null) {
                    String[] linearray = line.trim().split("\t");
                    linemap.put(linearray[0].trim(), linearray[1] + "\t" + linearray[2]);
                    if (!linearray[2].equals("end") && !linearray[2].equals("uploaded")) {
                        isEnd = false;
                    }
                }
                br1.close();
                return isEnd;
            } else {
                Toast toast = Toast.makeText(context.getContext(), StaticConfig.langMap.get("a146") + "-a146-1", Toast.LENGTH_SHORT);
                toast.show();
            }
        } catch (IOException e) {
            Toast toast = Toast.makeText(context.getContext(), StaticConfig.langMap.get("a146") + "-a146-2", Toast.LENGTH_SHORT);
            toast.show();
        }
        return false;
    }

    // session界面
    private void startSession(String sessionId) {
        // The session id travels as the ID extra, and request code 11 matches the authorize launch
        // in ToSign.
        Intent intent = new Intent(context.getContext(), SessionActivity.class);
        intent.putExtra("ID", sessionId);
        context.startActivityForResult(intent, 11);
    }

    Map<String,String> getConfig(String script){
        // Builds the settings handed to createSession, kept in insertion order because it is a
        // LinkedHashMap. Speaker fields come from the StaticConfig edit-text values and recording
        // settings from the StaticConfig constants.
        Map<String,String> configMap = new LinkedHashMap<String, String>();
        configMap.put("Uid",StaticConfig.speakeruid);
        configMap.put("Name",StaticConfig.nameedittext); //Session Name
        configMap.put("age",StaticConfig.birthdayedittext); //Age
        // Only the exact string 1 maps to 男. Any other value, including an empty one, maps to 女.
        configMap.put("gender",StaticConfig.genderedittext.equals("1")?"男":"女"); //Gender
        configMap.put("city",StaticConfig.cityedittext); //Location
        configMap.put("region",StaticConfig.regionedittext); //region
        configMap.put("email",StaticConfig.emailedittext); //email
        configMap.put("tel",StaticConfig.teledittext);
        configMap.put("environment","home"); //Environment
        configMap.put("nationality",StaticConfig.countryedittext); //Nationality
        configMap.put("monitor","");
        configMap.put("script",script);
        configMap.put("recmode",StaticConfig.REC_MODE);
        configMap.put("audiosource",StaticConfig.AUDIO_SOURCE);
        configMap.put("samplerate",String.valueOf(StaticConfig.SAMPLE_RATE));
        configMap.put("channels",String.valueOf(StaticConfig.CHANNELS_NUMBER));
        configMap.put("headsilence",String.valueOf(StaticConfig.HEAD_SILENCE));
        configMap.put("tailsilence",String.valueOf(StaticConfig.TAIL_SILENCE));
        configMap.put("minspeechsegment",String.valueOf(StaticConfig.MIN_SPEECH_SEGMENT));
        configMap.put("snr",String.valueOf(StaticConfig.SNR));
        configMap.put("allowskip",StaticConfig.ALLOW_SKIP);
        configMap.put("check_cliprate",StaticConfig.CHECK_CLIPRATE);
        configMap.put("check_snr",StaticConfig.CHECK_SNR);
        configMap.put("check_head_tail",StaticConfig.CHECK_HEAD_TAIL);
        // When this session config file exists, the session keeps the time stored in it. Otherwise
        // the current time is used, formatted as yyyy_MM_dd_HH_mm_ss.
        File sessionConfigFile = new File(fileDir.SESSIONS_DIR + '/' + script +'/'+ script + StaticConfig.SESSIONS_CONFIG_FILE);
        if (!sessionConfigFile.exists())
        {
            String time= new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()); //Current Time
            configMap.put("time",time);
        }
        else
        {
            Map<String,String> config= ConfigUtility.readConfig(sessionConfigFile);
            configMap.put("time",config.get("time"));
        }


        // With a null receiver, registerReceiver returns the last sticky battery broadcast without
        // registering anything.
        Intent batteryStatus = context.getContext().registerReceiver(null, new IntentFilter( Intent. ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra( BatteryManager. EXTRA_SCALE, -1);

        // Error checking that probably isn't needed but I added just in case .
        int batterylevel = -1;
        // batterylevel stays -1 when either extra is missing. For example, level 90 with scale 200
        // gives 9000 / 200 = 45, stored as 45%.
        if (level >= 0 && scale > 0) {
            batterylevel = ( level * 100 ) / scale;
        }

        // Now we have the battery level as an int called batterylevel
        String batterylevelString = Integer. toString(batterylevel);
        configMap.put("batterylevel",batterylevelString+"%");
        errorlog.writelog("xxx"+"Battery Level Remaining: " + batterylevelString + "%");
        Log.d("xxx","Battery Level Remaining: " + batterylevelString + "%");

        try {
            // app versionName
            PackageInfo packageInfo = context.getContext().getPackageManager().getPackageInfo(context.getContext().getPackageName(),0);
            configMap.put("Version",StaticConfig.personSystemVersion + StaticConfig.areaVerson + "_" + packageInfo.versionName);
            configMap.put("appname","Daily AI REC（蓝桥定制版）");
        }
        catch (Exception e) {
            errorlog.writelog("creategetConfig---"+e);
        }
        configMap.put("devicemodel", Build.PRODUCT+"  "+Build.MODEL);
        //手机开机时长
        long ut = SystemClock.elapsedRealtime()/1000;
        // elapsedRealtime counts time since boot in seconds here, including deep sleep, and 0
        // becomes 1. For example, 3725 s gives h = 1 and m = 62 % 60 = 2, stored as 1 Hours2
        // Minutes with no space between the parts.
        if(ut == 0){
            ut = 1;
        }

        int m = (int)((ut/60)%60);
        int h =(int)(ut/3600);
        configMap.put("systemlunchtime",h + " Hours"+ m +" Minutes");
        errorlog.writelog("xxx"+"Battery Level Remaining: " + batterylevelString + "%");
        Log.d("xxx","Battery Level Remaining: " + batterylevelString + "%");

        return configMap;
    }

    //读取未完成的工单
    public String readSignfile(String signednum, File signfile){
        // Looks for the first recording line, or failing that the first start line. It returns
        // that line's first field only when setReProConfig accepts its second field for signednum,
        // and an empty string otherwise. Finding a recording line ends the search even if
        // setReProConfig rejects it, so start lines are then not checked. A missing file or an
        // IOException also gives an empty string.
        String gonScript = "";
        Log.d("readSignfile","signfile: "+signfile.toString());
        if (signfile.exists()) {
            FileReader fr2 = null;
            try {
                fr2 = new FileReader(signfile);
                BufferedReader br2 = new BufferedReader(fr2);
                String line = null;
                String readLineProject = "";
                Boolean isfound = false;
                //先找有录制过的工单
                while ((line = br2.readLine()) != null) {
                    String[] linearray = line.trim().split ("\t");
                    String lastState = linearray[2];
                    if (lastState.equals("recording")){
                        if (ProjectTryUseUtil.setReProConfig(signednum,linearray[1])){
                            readLineProject = linearray[0].trim();
                        }
                        isfound = true;
                        break;
                    }
                }
                //没有录制中的则找状态为start的工单
                if (!isfound) {
                    // The reader is closed and the file reopened so the second scan starts again
                    // from the top.
                    br2.close();
                    fr2  = new FileReader(signfile);
                    br2 = new BufferedReader(fr2);
                    while ((line = br2.readLine()) != null) {
                        Log.d("line",              "---"+line);
                        String[] linearray = line.trim().split ("\t");
                        Log.d("linearray[2]",        "---"+linearray[2]);
                        if (linearray[2].equals("start")){
                            if (ProjectTryUseUtil.setReProConfig(signednum,linearray[1])){
                                readLineProject = linearray[0].trim();
                            }
                            break;
                        }
                    }
                }
                br2.close();
                return readLineProject;
            } catch (IOException e) {
                errorlog.writelog("sessionfinshsetupView---"+e);
            }
        }
        return gonScript;
    }
}
