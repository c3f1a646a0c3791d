/*
 * Lets the user enter a project number, optionally preceded by a code and "@", and turns the
 * server's answer into local project files before the recording flow starts. The fetch runs on
 * background threads: it looks up the service address for the area prefix, posts the project
 * request, and writes scripts, per-script settings, images, per-batch copies of Batch.txt, an HTML
 * auth book and the client IP to the directories in fileDir. A summary dialog then lists which
 * scripts are complete and can open the teach-help activity, whose result codes pick the next step
 * in onActivityResult. The isGetProject flag blocks a second fetch while one runs, and worker
 * threads change the screen only through postTextchange and its handler. Task state is kept in
 * start, end, uploaded and redo files named by speaker uid and project number.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;
import belmevel.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 程序主页面，在此输入项目编号并获取项目信息
 */
public class MainPageFragment   extends  BaseFragment implements toRecordnext.toRecordnextListener{

    private TextView mainfgappname,pleaseinpuNO,projectText;

    private EditText projectnum;

    private Button getprobtn;

    /**
     * Deletes the shared Batch.txt once it has been copied per batch, and replaces an end or
     * uploaded task file after it has been rewritten as a start file.
     */
    private DeleteFiles filedeleter = new DeleteFiles();

    /**
     * scriptnamelist and batchnamelist are created fresh in getProjectInfo just before its file
     * loop, and downloadScripts appends to them, so they must exist before any script is written;
     * uploadlist collects the names of scripts the server reports as complete.
     */
    private ArrayList<String> uploadlist, scriptnamelist, batchnamelist;

    /**
     * Written by getServiesConnect on a worker thread and read or reset by checkProject on another
     * one; "NULL" marks a failed request, and an empty value means there is no message.
     */
    private String checkservicewraing;

    /**
     * Kept so showUploadDialog can tell whether a summary dialog is already on screen.
     */
    private AlertDialog uploadTipDialog;

    /**
     * Guards against concurrent fetches: the click handler clears it before starting a fetch, and
     * every end of getProjectInfo, as well as a missing service address in checkProject, sets it
     * back to true.
     */
    private boolean isGetProject = true;

    /**
     * The click is ignored while a fetch is running. Input such as "ab@p01" is uppercased to
     * "AB@P01": the part before the first "@" ("AB") is sent as the code, and the part after it
     * ("P01") becomes the project number. "P01@" yields an empty project number, and "A@B@C" takes
     * "B".
     */
    private View.OnClickListener getproclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(isGetProject){
                Log.d("getproclick","getproclick");
                errorlog.writelog("getproclick");
                String projectinfo = projectnum.getText().toString().trim();
                if (!projectinfo.equals("")){
                    // Cleared before any network work, so repeated taps do nothing until a worker
                    // thread sets it back.
                    isGetProject = false;
                    String speaservice = "";
                    String pronum = projectnum.getText().toString().trim().toUpperCase();
                    if(pronum.contains("@")){
                        //@前为代码，@后为项目编号
                        speaservice = pronum.split("@")[0];
                        StaticConfig.ProjectNUM = pronum.split("@", -1)[1];
                    }else{
                        StaticConfig.ProjectNUM = pronum;
                    }

                    Log.e("TAG", "StaticConfig.ProjectNUM---"+StaticConfig.ProjectNUM);
                    // Shows a status line with the project number between two localized texts
                    // while the background check runs.
                    projectText.setText(StaticConfig.langMap.get("a002")+ "  "+ StaticConfig.ProjectNUM+ "  "+StaticConfig.langMap.get("a003"));
                    // The cnverurl argument is not used inside checkProject's thread, which takes
                    // its address from SeveviceMap by area prefix instead.
                    checkProject(StaticConfig.cnverurl, StaticConfig.ProjectNUM, StaticConfig.PhoneID, StaticConfig.speakeruid, speaservice);

                }else{
                    // Empty or whitespace-only input only shows a prompt and leaves the flag
                    // untouched.
                    projectText.setText(StaticConfig.langMap.get("a001"));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset when the fragment is created, so a new instance always accepts the first click.
        isGetProject = true;
        Log.d("TAG","onCreate"+"--Fragment创建好了");
        errorlog.writelog("onCreate"+"--Fragment创建好了");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

         // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_main_page, container, false);

        return view;

    }

    /**
     * Also called from onResume, so the title picks up a change in offline status made on another
     * screen; offline mode appends the a233 text in parentheses, for example "Title(Offline)".
     */
    private void inintUIBtntext(){
        if(StaticConfig.isOfflineStatus){

            mainfgappname.setText(StaticConfig.langMap.get("a065")+"("+StaticConfig.langMap.get("a233")+")");
        }else{

            mainfgappname.setText(StaticConfig.langMap.get("a065"));
        }

        pleaseinpuNO.setText(StaticConfig.langMap.get("a066"));
        projectnum.setHint(StaticConfig.langMap.get("a067"));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the host activity rather than the fragment's own view, so
        // the ids must be reachable from the activity's view hierarchy once it has been created.
        Button selectmoreb = getActivity().findViewById(R.id.more_select_btn);
        selectmoreb.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the options screen re-enables the fetch button, even if a fetch
                        // was still running.
                        isGetProject = true;
                        Intent intent = new Intent(getActivity(), more_select.class);
                        startActivity(intent);
                    }
                }
        );

        TextView versionNumber = getActivity().findViewById(R.id.versionmainnum);
        TextView feedback = getActivity().findViewById(R.id.feedBack);
        // The version label is the person version, the area prefix, an underscore and the package
        // version joined together.
        versionNumber.setText(StaticConfig.personSystemVersion+StaticConfig.areaVerson+"_"+StaticConfig.packageVERSION);
        feedback.setText(StaticConfig.langMap.get("a270"));

        getprobtn = getActivity().findViewById(R.id.getprobtn);
        mainfgappname = getActivity().findViewById(R.id.mainfgappname);
        pleaseinpuNO = getActivity().findViewById(R.id.pleaseinpuNO);
        projectnum=getActivity().findViewById(R.id.projectid);
        projectText=getActivity().findViewById(R.id.projectText);

        inintUIBtntext();
        // The listener is attached only after projectnum and projectText are bound, because the
        // click handler reads and writes both.
        getprobtn.setOnClickListener(getproclickListener);
        feedback.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utils.loadfeedbackDialog(getContext(), StaticConfig.langMap.get("a268"));
                }
            }
        );
    }
    /**
     * Worker threads cannot touch views directly, so they post here: what 1 sets the status text
     * (projectText), what 2 sets the project number field, and a null obj is ignored. The handler
     * is bound to the looper of the thread that constructs the fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler TextUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1 && msg.obj != null) {
                projectText.setText((String) msg.obj);
            }
            if(msg.what == 2 && msg.obj != null){
                projectnum.setText((String) msg.obj);
            }
        }
    };

    /**
     * The only way the background threads in this fragment update the screen; an empty message
     * clears the chosen view.
     */
    private void postTextchange(String message,int handw){
        Message msg = Message.obtain();
        msg.what =handw;
        msg.obj = message;
        TextUiHandler.sendMessage(msg);
    }

    /**
     * 检查当前项目的设置文件
     * @return 设置文件存在且含有session数组时为true，否则为false
     */
    private boolean checksetting() {

        // Two possible setting files: a project-wide one and a per-speaker one. When both exist,
        // the per-speaker file is the one that gets parsed, because its reader is assigned last.
        File oldSetting = new File(fileDir.SETTING_DIR + StaticConfig.ProjectNUM + "_setting.json");
        File userSetting = new File(fileDir.SETTING_DIR + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "setting.json");

        //都不存在设置文件
        if (!oldSetting.exists() && !userSetting.exists()) {
            return false;
        } else {
            try {
                BufferedReader fileReader = null;
                if (oldSetting.exists()) {
                    fileReader = new BufferedReader(new FileReader(oldSetting.toString()));
                }
                if (userSetting.exists()) {
                    fileReader = new BufferedReader(new FileReader(userSetting.toString()));
                }
                String settingJson = "";
                String s = "";

                while ((s = fileReader.readLine()) != null) {
                    settingJson = settingJson + s;
                }
                fileReader.close();
                JSONObject jsonObject = new JSONObject(settingJson);
                // Only checks that a "session" array exists; a missing key, bad JSON or a read
                // error all land in the catch and give false.
                jsonObject.getJSONArray("session");

                return true;
            } catch (Exception e) {
            }
            return false;
        }
    }



    /**
     * Posts the same values both as query parameters and as a JSON body, then maps the reply to a
     * boolean and fills checkservicewraing with a message. Code "0" with result true gives true
     * with no message. Codes "101" and "-1" give false, and any other non-zero code gives true
     * with a message. Any exception, including a reply with no body, sets "NULL" and gives false.
     */
    private boolean getServiesConnect(final String Url, final String projectNum, final String PhoneID, final String UID) {
        String urladdress = Url + "api/AsrFile/CheckProjectInfo?ProjectNO=" + projectNum + "&PhoneId=" + PhoneID + "&Uid=" + UID;
        checkservicewraing = "";
        System.out.println("getServiesConnect: " + urladdress);
        BasicHttpParams httpParams = new BasicHttpParams();
        // Both limits are 300000 ms, so a silent server can hold the calling thread for up to five
        // minutes per phase.
        int contimeout = 5 * 60 * 1000;//设置请求超时5分钟
        int soctimeout = 5 * 60 * 1000;//设置等待数据超时5分钟

        HttpConnectionParams.setConnectionTimeout(httpParams, contimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soctimeout);
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpPost post = new HttpPost(urladdress);

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Uid", UID);
            jsonObj.put("PhoneId", PhoneID);
            jsonObj.put("ProjectNO", projectNum);

            StringEntity entity = new StringEntity(jsonObj.toString(), "utf-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);

            HttpEntity entitys = client.execute(post).getEntity();
            String resultString = null;
            if (entitys != null) {
                resultString = EntityUtils.toString(entitys, "UTF-8");
                entitys.consumeContent();
            }
            System.out.println("getServiesConnect: " + resultString);
            // A null resultString (no entity) makes the JSONObject constructor throw, so an empty
            // reply takes the exception path.
            JSONObject jsons = new JSONObject(resultString);
            String isupok = jsons.getString("code");
            //后端返回状态判定
            Log.d("请求成功isupok", isupok);
            boolean result = jsons.getBoolean("result");
            String resultString1 = "" + result;
            Log.d("请求成功resultString", resultString1);
            errorlog.writelog("请求成功isupok"+isupok);
            if (isupok.equals("0") && result) {
                return true;
            } else {
                // The localized text for the code replaces "E:" straight away. Code 401 uses the
                // server's own message, and a missing or empty text falls back to the raw code, so
                // for example "205" with no translation shows "205".
                checkservicewraing = "E:";
                checkservicewraing = StaticConfig.langMap.get(isupok);

                if (isupok.equals("401")) {
                    checkservicewraing = jsons.getString("message");
                }

                if (checkservicewraing == null) checkservicewraing = isupok;
                if (checkservicewraing.equals("")) checkservicewraing = isupok;
                Log.d("请求成功resultmessage", "---" + checkservicewraing);

                if (isupok.equals("101")) return false;
                if (isupok.equals("-1")) return false;
                return true;
            }
        } catch (Exception e) {
            checkservicewraing = "NULL";
            System.out.println("getProjectInfofail---" + e);
            errorlog.writelog("getProjectInfofail---" + e);
            Log.d("获取失败", "");
            return false;
        } finally {
            // Runs on every path, including the early returns, so the client's connections are
            // always released.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Starts a background thread and returns at once; its result reaches the user only through
     * postTextchange or getProjectInfo.
     */
    private void checkProject(final String Url, final String  projectNo, final String phoneID, final String UID, final String langType){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String verPrefix = "";
                // Cleared before the check below, so on this path only the address decides whether
                // the fetch goes on.
                checkservicewraing = "";
                verPrefix = StaticConfig.areaVerson;
                // The service address is looked up by the area prefix; the fetch only goes on when
                // that address is there and non-empty, and the fetch button works again otherwise.
                StaticConfig.verurl = StaticConfig.SeveviceMap.get(verPrefix);
                if (StaticConfig.verurl != null && !StaticConfig.verurl.equals("") && checkservicewraing.equals("")) {
                    // Stores which area's service this project belongs to before the fetch, so
                    // later requests can find it.
                    ProjectTryUseUtil.setprojectServiceUrl(projectNo, verPrefix);
                    getProjectInfo(StaticConfig.verurl, projectNo, phoneID, UID, langType);
                } else {
                    isGetProject = true;
                    if(checkservicewraing.equals("NULL") || checkservicewraing.equals("")) {
                        // A failed request ("NULL") or no message both show the generic a004 text;
                        // any other message is shown as it is.
                        postTextchange(StaticConfig.langMap.get("a004"), 1);
                    }else{
                        postTextchange(checkservicewraing, 1);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on its own thread, started from checkProject's thread. On success it writes every file
     * the project needs, configures the project and shows the summary dialog on the UI thread. The
     * finally block re-enables the fetch button and closes the client on every path, early returns
     * included.
     */
    private void getProjectInfo(final String preurl, final String projectNo, final String phoneID, final String UID,
                                final String langType) {
        new Thread(
                new Runnable() {
                    public void run() {
                        String urlAddress = "";
                        Map<String, Boolean> fileNameIsCompleteMap = new HashMap<String, Boolean>();
                        // Shorter than the five-minute limits in getServiesConnect: 90000 ms each
                        // to connect and to wait for data.
                        int contimeout = 90*1000;//设置请求超时90秒钟
                        int soctimeout = 90*1000;//设置等待数据超时90秒钟
                        // langType is the code the user typed before "@"; it is sent as Code, and
                        // an empty code is sent as "&Code=".
                        urlAddress=preurl+ "api/AsrFile/CheckProjectInfo?ProjectNO=" + projectNo+"&PhoneId="+phoneID+"&Uid="+UID+"&Code="+langType;
                        System.out.println("getProjectInfourl: "+urlAddress);

                        BasicHttpParams httpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, contimeout);
                        HttpConnectionParams.setSoTimeout(httpParams, soctimeout);
                        HttpClient client = new DefaultHttpClient(httpParams);
                        HttpPost post = new HttpPost(urlAddress);

                        try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("Uid", UID);
                                jsonObj.put("PhoneId",phoneID);
                                jsonObj.put("ProjectNO",projectNo);
                                jsonObj.put("Code",langType);
                                StringEntity entity = new StringEntity(jsonObj.toString(), "utf-8");
                                entity.setContentEncoding("UTF-8");
                                entity.setContentType("application/json");
                                post.setEntity(entity);

                                HttpEntity entitys = client.execute(post).getEntity();
                                String resultString = null;
                                if (entitys != null) {
                                    resultString = EntityUtils.toString(entitys,"UTF-8");
                                    entitys.consumeContent();
                                }
                                System.out.println("getProjectInfo: "+resultString);
                                errorlog.writelog("getProjectInfo"+resultString);
                                JSONObject jsons =new JSONObject(resultString);
                                errorlog.writelog("getProjectInfo"+jsons);
                                String isupok = jsons.getString("code");
                                Log.d("请求成功isupok",isupok);
                                boolean result = jsons.getBoolean("result");
                                String resultString1 = ""+result;
                                Log.d("请求成功resultString",resultString1);
                                errorlog.writelog("请求成功isupok"+isupok);
                                // Only code "0" with result true counts as success. Other codes
                                // take the else branch at the end, and a missing key throws into
                                // the outer catch, which shows a004.
                                if (isupok.equals("0")&&result) {
                                    StaticConfig.SpeakerCode=jsons.getString("speakerCode");
                                    JSONObject jsondata = jsons.getJSONObject("data");
                                    JSONArray isshowcode = jsondata.getJSONArray("files");
                                    // Fresh lists for each fetch; downloadScripts appends to them,
                                    // so they must be created before the loop.
                                    batchnamelist = new ArrayList<>();
                                    scriptnamelist = new ArrayList<>();
                                    for (int i = 0; i < isshowcode.length(); i++) {
                                        String fileName = null;
                                        String fineinfo = null;
                                        boolean fileIsComplete = false;
                                        String fileTopic = null;
                                        String fileIsShowCode = null;
                                        String fileminLength = null;
                                        String fileIsAllowSkip = null;
                                        // Every entry needs fileName, content, topic, minLength,
                                        // is_show_code, allow_skip and isComplete. A missing key
                                        // or a file name that downloadScripts cannot split jumps
                                        // to the catch, which stops the loop but still lets
                                        // images, batches and configuration run for the entries
                                        // already handled.
                                        try {
                                             fileName = isshowcode.getJSONObject(i).get("fileName").toString();
                                             fineinfo = isshowcode.getJSONObject(i).get("content").toString();
                                             fileTopic = isshowcode.getJSONObject(i).get("topic").toString();
                                             fileminLength = isshowcode.getJSONObject(i).get("minLength").toString();
                                             fileIsShowCode = isshowcode.getJSONObject(i).get("is_show_code").toString();
                                             fileIsAllowSkip = isshowcode.getJSONObject(i).get("allow_skip").toString();
                                            fileIsComplete = jsondata.getJSONArray("files").getJSONObject(i).getBoolean("isComplete");
                                            Log.d("filename",fileName);
                                            Log.d("fineinfo",fineinfo);
                                            Log.d("fileTopic",fileTopic);
                                            Log.d("fileIsShowCode",fileIsShowCode);
                                            Log.d("fileIsAllowSkip",fileIsAllowSkip);
                                            Log.d("fileIsComplete",""+fileIsComplete);
                                            // A later entry with the same file name overwrites the
                                            // earlier completion flag.
                                            fileNameIsCompleteMap.put(fileName, fileIsComplete);

                                            //下载该方案脚本文件
                                            if (!downloadScripts(fileName, fineinfo)) {
                                                postTextchange(StaticConfig.langMap.get("a005"),1);
                                                Log.d("downloadScripts", "获取失败弹框提示");
                                                // The write failure shows a005 and stops the whole
                                                // fetch, so no images, batches or configuration are
                                                // written.
                                                isGetProject = true;
                                                return;
                                            }

                                            //写入方案设置信息文件
                                            if (!downloadSettingInfo(fileName, fileTopic, fileminLength, fileIsShowCode, fileIsAllowSkip)) {
                                                postTextchange(StaticConfig.langMap.get("a005"),1);
                                                Log.d("downloadSettingInfo", "获取失败弹框提示");
                                                isGetProject = true;
                                                return;
                                            }
                                        }catch (Exception e){
                                            // 字段异常时不再处理后续脚本
                                            break;
                                        }
                                    }

                                    //下载本项目所有图片
                                    try {
                                           JSONArray images = jsondata.getJSONArray("images");
                                            // Any exception in this block, such as an image name
                                            // with no dot (lastIndexOf gives -1 and substring
                                            // throws), is swallowed and skips the remaining images
                                            // without failing the fetch.
                                            for (int i = 0; i < images.length(); i++) {
                                                String imageName = images.getJSONObject(i).get("fileName").toString();
                                                String imageInfo = images.getJSONObject(i).get("content").toString();
                                                Log.d("imageName",imageName);
                                                Log.d("imageInfo",imageInfo);
                                                //删除文件名含有该图片名（不含扩展名）的旧图片
                                                String imageNameToDelete = imageName.substring(0, imageName.lastIndexOf("."));
                                                // Clears older versions whose names contain the base
                                                // name, so "logo.png" removes "logo.jpg" and also
                                                // "oldlogo.png", before the new file is written.
                                                File imageDir = new File(fileDir.IMAGES_DIR);
                                                if (imageDir.exists()) {
                                                    try {
                                                        File[] imageFiles = imageDir.listFiles();
                                                        for (int j = 0; j < imageFiles.length; j++) {
                                                            if (imageFiles[j].getName().contains(imageNameToDelete)) {
                                                                imageFiles[j].delete();
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                    }

                                                }

                                                if (!downloadImages(imageName, imageInfo)) {
                                                    postTextchange(StaticConfig.langMap.get("a005"),1);
                                                    Log.d("downloadImages", "获取失败弹框提示");
                                                    isGetProject = true;
                                                    return;
                                                }
                                            }
                                       }catch (Exception e){
                                        }

                                    //复制新的batch文件到每个批次对应的设置文件
                                    File originalBatchFile = new File(fileDir.SCRIPTS_DIR+"/Batch.txt");
                                    // Batch.txt is written to SCRIPTS_DIR by downloadScripts. Each
                                    // batch name taken from the script names gets its own copy in
                                    // SETTING_DIR, so names "B1" and "B2" give
                                    // "uid_PROJ_B1_Batch.txt" and "uid_PROJ_B2_Batch.txt", and a
                                    // repeated batch name simply rewrites the same copy.
                                    if(originalBatchFile.exists()){
                                        for(String name : batchnamelist){
                                            File newBatchFile = new File(fileDir.SETTING_DIR + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + name + "_" + "Batch.txt");
                                            // A batch name that would resolve outside SETTING_DIR
                                            // is skipped, and a failed copy is ignored.
                                            if (!isInsideDir(fileDir.SETTING_DIR, newBatchFile)) {
                                                continue;
                                            }
                                            try {
                                                copyFileUsingFileStreams(originalBatchFile, newBatchFile);
                                            } catch (IOException ignored) {
                                            }
                                        }
                                        // The shared file is deleted after copying, so the next
                                        // fetch only finds a Batch.txt if the server sends one
                                        // again.
                                        filedeleter.deleteFile(originalBatchFile.toString());
                                    }

                                    try {
                                            // authBook arrives as a JSON string holding name and
                                            // content; the content is wrapped as the body of a
                                            // minimal HTML page titled with the name and saved per
                                            // project, and any failure is only logged.
                                            String authBookContent = jsons.getString("authBook");
                                            JSONObject authBookString = new JSONObject(authBookContent);
                                            String content = authBookString.getString("content");
                                            String name = authBookString.getString("name");

                                            String outputPrefix = "<!DOCTYPE html>\n" +
                                                    "<html>\n" +
                                                    "\t<head>\n" +
                                                    "\t\t<meta charset=\"utf-8\">\n" +
                                                    "\t\t<title>"+name+"</title>\n" +
                                                    "\t</head>\n" +
                                                    "\t<body>\n" +
                                                    "<h2>"+name+"</h2>";
                                            String outputSuffix = "\t</body>\n" +
                                                    "</html>";
                                            String finalContent = outputPrefix+content+outputSuffix;

                                            FileWriter authBook = new FileWriter(fileDir.CONFIGDIR + StaticConfig.ProjectNUM + "_authBook" + ".html", false);
                                            authBook.write(finalContent);
                                            authBook.close();
                                        }catch (Exception e){
                                            errorlog.writelog( "authBook"+ e.toString());
                                           }
                                   try {
                                            // The client IP is kept in StaticConfig and in a
                                            // per-area, per-speaker file; a missing key or write
                                            // error is ignored.
                                            String clientIp = jsons.getString("clientIp");
                                            StaticConfig.clientIp = clientIp;
                                            FileWriter writeIp = null;
                                            writeIp = new FileWriter(fileDir.CONFIGDIR+"ip_" + StaticConfig.areaVerson+"_" +StaticConfig.speakeruid+".txt", false);
                                            writeIp.write(clientIp);
                                            writeIp.close();
                                    }catch (Exception e){
                                        }

                                    // Project configuration must succeed before the summary is
                                    // built; if it fails, a005 is shown and no dialog appears.
                                    if(ProjectTryUseUtil.setProConfig(StaticConfig.ProjectNUM, getContext())) {
                                        isGetProject = true;
                                        // A false result shows a189 as a toast on the UI thread
                                        // and ends the fetch without a summary.
                                        if(!Utils.getProjectInfo()){
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getContext(), StaticConfig.langMap.get("a189"), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            return;
                                        }
                                        String isupstring = "";
                                        uploadlist = new ArrayList<>();
                                        Log.d("ProjectTryUseUtil", "设置配置成功");
                                        // 汇总各脚本的完成状态
                                        for (String fileName : fileNameIsCompleteMap.keySet()) {
                                            // Channel "0" summarises ordinary scripts, leaving out
                                            // names containing "TEST" or "Batch" and
                                            // "setting.json"; any other channel summarises only
                                            // names containing "TEST". Complete scripts get the
                                            // a128 text and are added to uploadlist, incomplete
                                            // ones get a130 plus a281. The lines follow HashMap
                                            // order, not the order the server sent.
                                            if (StaticConfig.CHANNEL_NUM.equals("0")){
                                                //非测试语料
                                                if (!fileName.contains("TEST") && !fileName.contains("Batch") && !fileName.contains("setting.json")) {
                                                    if (fileNameIsCompleteMap.get(fileName)) {
                                                        isupstring += (fileName + StaticConfig.langMap.get("a128") + "\n");
                                                        uploadlist.add(fileName);
                                                    } else {
                                                        isupstring += (fileName + StaticConfig.langMap.get("a130") + StaticConfig.langMap.get("a281") + "\n");
                                                    }
                                                }
                                            } else {
                                                //测试语料
                                                if (fileName.contains("TEST")) {
                                                    if (fileNameIsCompleteMap.get(fileName)) {
                                                        isupstring += (fileName + StaticConfig.langMap.get("a128") + "\n");
                                                        uploadlist.add(fileName);
                                                    } else {
                                                        isupstring += (fileName + StaticConfig.langMap.get("a130") + StaticConfig.langMap.get("a281") + "\n");
                                                    }
                                                }
                                            }
                                        }

                                        // Copied into a final local so the UI-thread runnable can
                                        // read it.
                                        final String finalIsCompleteString = isupstring;

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showUploadDialog(finalIsCompleteString);
                                            }
                                        });
                                    } else {
                                        isGetProject = true;
                                        postTextchange(StaticConfig.langMap.get("a005"),1);
                                        Log.d("ProjectTryUseUtil", "设置配置失败");
                                    }
                                }else{
                                    isGetProject = true;
                                    // This local hides the field of the same name. The localized
                                    // text for the code falls back to the raw code, and code 401
                                    // shows the server's message instead.
                                    String checkservicewraing = StaticConfig.langMap.get(isupok);
                                    if(checkservicewraing==null) {
                                        checkservicewraing = isupok;
                                    }
                                    if (isupok.equals("401")){
                                        checkservicewraing  = jsons.getString("message");
                                    }
                                    postTextchange(checkservicewraing,1);
                                    Log.d("请求成功resultmessage",checkservicewraing);
                                    Log.d("获取失败","");
                                }
                            } catch (Exception e) {
                                // Network, JSON or file errors outside the inner catches all end
                                // here with the generic a004 text.
                                isGetProject = true;
                                System.out.println("getProjectInfofail---"+ e);
                                errorlog.writelog("getProjectInfofail---"+ e);
                                postTextchange(StaticConfig.langMap.get("a004"),1);
                                Log.d("获取失败","");
                            } finally {
                                isGetProject = true;
                                client.getConnectionManager().shutdown();
                            }
                    }
                }
            ).start();
    }

    private void showUploadDialog(String finalIsCompleteString){
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // a second summary cannot stack on an open one.
        if(uploadTipDialog==null || (uploadTipDialog!=null&& !uploadTipDialog.isShowing())){
            uploadTipDialog = new AlertDialog.Builder(getContext()).create();
            // The content view is replaced after show(), because setContentView on the window
            // needs the dialog's window to be set up first; setCancelable(false) makes the buttons
            // the only way out.
            uploadTipDialog.setView(new EditText(getContext()));
            uploadTipDialog.show();
            uploadTipDialog.setCancelable(false);
            Window window = uploadTipDialog.getWindow();
            if(window!=null) {
                window.setContentView(R.layout.attentiondialog);

                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                // Uses 1/1.2 of the screen width and 1/1.5 of the height, so a 1080 x 1920 screen
                // gives a 900 x 1280 dialog.
                window.setLayout((int) (width / 1.2), (int) (height / 1.5));

                TextView message = window.findViewById(R.id.attentionText);
                Button quitbutton = window.findViewById(R.id.dissattentionBtn);
                Button continueButton = window.findViewById(R.id.attentionBtn);

                message.setText(StaticConfig.langMap.get("a271")+"\n\n"+finalIsCompleteString);
                message.setTextSize(18);
                quitbutton.setText(StaticConfig.langMap.get("a078"));
                continueButton.setText(StaticConfig.langMap.get("a062"));

                quitbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Quitting closes the dialog and clears the status text, leaving the
                        // project files in place.
                        uploadTipDialog.dismiss();
                        postTextchange("", 1);
                    }
                });

                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continuing finds or creates the task file and moves on to the teach-help
                        // screen.
                        uploadTipDialog.dismiss();
                        addrecord();

                    }
                });
            }
        }
    }

    /**
     * 开始运行播放页面的脚本
     */
    private void addrecord(){
        // An empty result means no task file could be found or created, or no script was waiting
        // to start, and shows a006 instead of going on.
        String scriptnames = getSessionId();

        Log.d("获取scriptname","---"+scriptnames);
        if(!scriptnames.equals("")) {
            startTeachHelp();
        }else{
            postTextchange( StaticConfig.langMap.get("a006"),1);
        }
    }

    private void startTeachHelp(){
        // The result comes back as a result code handled in onActivityResult; request code 12
        // itself is not checked there.
        Intent intent = new Intent(getActivity(), teachhelpActivity.class);
        intent.putExtra("pageName","recordStep");
        startActivityForResult(intent,12);
    }

    //生成start和redo任务文件
    private boolean saveusertask(ArrayList<String> scriptnamelist){
        StringBuilder scriptnames = new StringBuilder();
        FileWriter usersignfile = null, usereditsignfile = null;
        File userStartFile = new File(fileDir.USERTASK_DIR+ "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "start" + ".txt");
        File userRedoFile = new File(fileDir.CONFIGDIR  + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "redo" + ".txt");

        try {
            //排序后写入
            if(scriptnamelist.size()>1) {
                // Sorts the list it is given in place, which is the fragment's scriptnamelist when
                // called from readusertask.
                Collections.sort(scriptnamelist);
            }
            usersignfile = new FileWriter(userStartFile, false);
            for (String scriptname:
                    scriptnamelist){
                if (StaticConfig.CHANNEL_NUM.equals("0")){
                    // Channel "0" keeps names that do not end in "TEST.txt"; other channels keep
                    // only names ending in "TEST.txt", so "P_B1_TEST.txt" goes to the test
                    // channel.
                    if (!scriptname.matches("^.*?TEST\\.txt$")){
                        scriptnames.append(scriptname);
                        scriptnames.append("\t").append(StaticConfig.CHANNEL_NUM).append("\tstart\n");
                    }
                } else {
                    if (scriptname.matches("^.*?TEST\\.txt$")){
                        scriptnames.append(scriptname);
                        scriptnames.append("\t").append(StaticConfig.CHANNEL_NUM).append("\tstart\n");
                    }
                }

            }
            usersignfile.write(scriptnames.toString());
            usersignfile.close();
        } catch (IOException e) {
            return false;
        }
        // 创建redo文件
        try {
            scriptnames = new StringBuilder();
            usereditsignfile = new FileWriter(userRedoFile, false);
            for (String scriptname:
                    scriptnamelist){
                if (StaticConfig.CHANNEL_NUM.equals("0")){
                    if (!scriptname.matches("^.*?TEST\\.txt$")){
                        scriptnames.append(scriptname);
                        scriptnames.append("\t-1\n");
                    }
                } else {
                    if (scriptname.matches("^.*?TEST\\.txt$")){
                        scriptnames.append(scriptname);
                        scriptnames.append("\t-1\n");
                    }
                }

            }
            usereditsignfile.write(scriptnames.toString());
            usereditsignfile.close();
        } catch (IOException e) {

        }

        return true;
    }
    /**
     * Slashes in the result are turned into dashes, so "a/b" becomes "a-b".
     */
    private  String getSessionId(){
        Log.d("getSessionId",""+scriptnamelist);
        String scriptnames = readusertask(scriptnamelist);
        return scriptnames.replace('/', '-');
    }

    /**
     * Picks the first task file that exists in the order start, end, uploaded, and returns its
     * path, or "" when none exists.
     */
    private String checkuasetaskfile(File startTaskFile, File endTaskFile, File uploadedTaskFile){
        String scriptFileName = "";
        if(startTaskFile.exists()){
            scriptFileName = startTaskFile.toString();
        } else if (endTaskFile.exists()){
            scriptFileName = endTaskFile.toString();
        } else if (uploadedTaskFile.exists()){
            scriptFileName = uploadedTaskFile.toString();
        }
        return scriptFileName;
    }

    //读取任务文件，若无任务文件则生成
    private String readusertask(ArrayList<String> scriptnamelist){
        String scriptnames = "";
        // 有任务标识文件则读取，否则生成新的任务文件
        File oldUserStartFile = new File(fileDir.USERTASK_DIR  + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "start" + ".txt");

        try {
            BufferedReader userStartsignfile = null;
            FileWriter writeSignfile = null;
            String userStartSignfilename = "";
            // 依次查找start、end、uploaded任务文件
            userStartSignfilename = checkuasetaskfile(new File(fileDir.USERTASK_DIR   + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "start" + ".txt"), new File(fileDir.USERTASK_DIR  + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "end" + ".txt"), new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "uploaded" + ".txt"));

            if(!userStartSignfilename.equals("")){
                String s = "";
                Map<String, String> readMap = new HashMap<String, String>();
                String startsigndir = "";
                File userStartFile = new File(userStartSignfilename);
                FileReader fr = new FileReader(userStartFile);
                userStartsignfile = new BufferedReader(fr);
                // Each line is read as "name<TAB>channel<TAB>state", and the map stores the last
                // two fields under the trimmed name; a line with fewer than three fields throws an
                // ArrayIndexOutOfBoundsException, which this method's catch does not handle.
                while ((s = userStartsignfile.readLine()) != null) {
                    String[] fields = s.trim().split("\t");
                    readMap.put(fields[0].trim(), fields[1]+"\t"+fields[2]);
                }
                userStartsignfile.close();

                // The file is rewritten only when a script relevant to the current channel is
                // missing from it. Scripts removed from the server list never trigger a rewrite,
                // but they are dropped whenever one happens.
                boolean overwrite = false;
                for (String temppath : scriptnamelist) {
                    if (StaticConfig.CHANNEL_NUM.equals("0")){
                        if (!temppath.trim().matches("^.*?TEST\\.txt$") && !readMap.containsKey(temppath)) {
                            overwrite = true;
                            break;
                        }
                    } else {
                        if (temppath.trim().matches("^.*?TEST\\.txt$") && !readMap.containsKey(temppath)) {
                            overwrite = true;
                            break;
                        }
                    }

                }

                Log.d("readusertask", "readusertask: "+overwrite);
                if (overwrite) {
                    // 将map里面的内容更新到start里面覆盖
                    userStartSignfilename = (fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + "start" + ".txt");
                    // The rewrite always goes to the start file, even if the file read was the end
                    // or uploaded one; known scripts keep their stored channel and state, and new
                    // ones are added as "channel<TAB>start" lines.
                    writeSignfile = new FileWriter(new File(userStartSignfilename), false);
                    if(scriptnamelist.size()>1) {
                        Collections.sort(scriptnamelist);
                    }
                    for (String scriptname : scriptnamelist) {
                        if (StaticConfig.CHANNEL_NUM.equals("0")){
                            if (!scriptname.matches("^.*?TEST\\.txt$")){
                                if (readMap.containsKey(scriptname)) {
                                    String first_taskinfo = scriptname+"\t"+ readMap.get(scriptname) + "\n";
                                    writeSignfile.write(first_taskinfo);
                                    String tempkey = readMap.get(scriptname);
                                    String[] fields = tempkey.split("\t");
                                } else {
                                    String script_info = scriptname+"\t"+StaticConfig.CHANNEL_NUM+"\tstart\n";
                                    writeSignfile.write(script_info);
                                }
                            }
                        } else {
                            if (scriptname.matches("^.*?TEST\\.txt$")){
                                if (readMap.containsKey(scriptname)) {
                                    String first_taskinfo = scriptname+"\t"+ readMap.get(scriptname) + "\n";
                                    writeSignfile.write(first_taskinfo);
                                    String tempkey = readMap.get(scriptname);
                                    String[] fields = tempkey.split("\t");
                                } else {
                                    String script_info = scriptname+"\t"+StaticConfig.CHANNEL_NUM+"\tstart\n";
                                    writeSignfile.write(script_info);
                                }
                            }
                        }

                    }
                    writeSignfile.close();
                    // When the file read was an end or uploaded file, it is deleted so that the
                    // new start file is the only task file left.
                    if (!userStartFile.toString().equals(userStartSignfilename))
                        filedeleter.deleteFile(userStartFile.toString());
                    startsigndir = new toRecordnext(this).readSignfile(StaticConfig.ProjectNUM, new File(userStartSignfilename));
                    scriptnames= startsigndir;
                }else{
                    startsigndir = new toRecordnext(this).readSignfile(StaticConfig.ProjectNUM, new File(userStartSignfilename));
                    scriptnames = startsigndir;
                }

            }else{
                // With no task file, the first sorted script whose state is "start" is taken. For
                // channel "0" and the list [P_B2_b.txt, P_B1_a.txt], that is "P_B1_a.txt". If
                // saveusertask fails, the result stays "".
                if(saveusertask(scriptnamelist)){
                    FileReader fr = new FileReader(oldUserStartFile);
                    userStartsignfile = new BufferedReader(fr);
                    String s = "";
                    while ((s = userStartsignfile.readLine()) != null) {
                        String[] fields = s.trim().split("\t");
                        if(fields[2].trim().equals("start")){
                            scriptnames=fields[0];
                            break;
                        }
                    }
                    userStartsignfile.close();
                }

            }


        }  catch (IOException e) {
        }

        return scriptnames;
    }

    /**
     * setting.json goes to a per-speaker name in SETTING_DIR when a speaker uid is set; every
     * other file, and setting.json without a uid, goes to SCRIPTS_DIR under its own name. The
     * content is written as received.
     */
    private boolean downloadScripts(String fileName, String info) {
        String filePath;

        if (fileName.equals("setting.json") && StaticConfig.speakeruid != null && !StaticConfig.speakeruid.equals("")) {
            filePath = fileDir.SETTING_DIR + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_" + fileName;
        } else {
            filePath = fileDir.SCRIPTS_DIR + "/" + fileName;
        }
        File txtfile = new File(filePath);
        // Names other than setting.json must resolve inside SCRIPTS_DIR, so a name such as
        // "../x.txt" is refused and the fetch fails.
        if (!fileName.equals("setting.json") && !isInsideDir(fileDir.SCRIPTS_DIR, txtfile)) {
            return false;
        }
        try {
            FileWriter geteachfile = new FileWriter(txtfile, false);
            geteachfile.write(info);
            geteachfile.close();
            Log.d("downloadScripts", "写文件完毕");

            // Only real scripts are listed. The batch name is the second "_" field of the file
            // name, so "P01_B2_a.txt" gives "B2". A name without "_" throws after the file is
            // written, which ends getProjectInfo's file loop.
            if(!fileName.equals("Batch.txt") && !fileName.equals("setting.json")){
                Log.d("downloadScripts", "进入if");
                scriptnamelist.add(fileName.trim());
                String[] batchid = fileName.split("_");
                batchnamelist.add(batchid[1]);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes four "key<TAB>value" lines (topic, minimum length, show-code flag, skip flag) to
     * CONFIGDIR under the script's own name; setting.json is skipped and counts as success.
     */
    private boolean downloadSettingInfo(String fileName, String fileTopic, String fileminLength, String fileIsShowCode, String fileIsAllowSkip) {
        String filePath;

        if (!fileName.equals("setting.json")) {
            filePath = fileDir.CONFIGDIR + "/" + fileName;
            File txtfile = new File(filePath);
            if (!isInsideDir(fileDir.CONFIGDIR, txtfile)) {
                return false;
            }
            try {
                FileWriter geteachfile = new FileWriter(txtfile, false);
                geteachfile.write("fileTopic"+"\t"+fileTopic +"\n");
                geteachfile.write("fileMinLength"+"\t"+fileminLength +"\n");
                geteachfile.write("fileIsShowCode"+"\t"+fileIsShowCode +"\n");
                geteachfile.write("fileIsAllowSkip"+"\t"+fileIsAllowSkip +"\n");
                geteachfile.close();
                Log.d("downloadSettingInfo", "写文件完毕");
                return true;
            } catch (IOException e) {
                Log.d("downloadSettingInfo", e.toString());
                return false;
            }
        }
        return true;
    }

    private boolean downloadImages(String fileName, String info) {
        boolean ret = false;
        String filePath;

        // The name is appended to IMAGES_DIR with no separator added, and the content is written
        // as text through a FileWriter.
        filePath = fileDir.IMAGES_DIR + fileName;
        File txtfile = new File(filePath);
        if (!isInsideDir(fileDir.IMAGES_DIR, txtfile)) {
            return false;
        }
        try {
            FileWriter geteachfile = new FileWriter(txtfile, false);
            geteachfile.write(info);
            geteachfile.close();
            Log.d("downloadImages", "写文件完毕");
            ret = true;
        } catch (IOException ignored) {
        }
        return ret;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the check. The
     * separator added to the base stops "/x/images2/a" from matching a base of "/x/images". The
     * base directory itself does not count as inside, and a path that cannot be resolved is
     * rejected.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies raw bytes in 1024-byte chunks until read returns -1, overwriting dest; both streams
     * are closed in the finally block.
     */
    private void copyFileUsingFileStreams(File source, File dest)
            throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null) input.close();
            if (output != null) output.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 22 moves to the next session. sessionName is the second "_" field of the
        // session name. If that session shows a code and the task is not finished, the code dialog
        // is shown; otherwise the project info dialog is shown.
        if(resultCode == 22) {
            String session = Utils.getNextSession(this);
            String sessionName =session.split("_")[1];
            if (Utils.getSessionIsShowCode(session).equals("1") && !Utils.isTaskend(getContext())) {
                AlertDialogUtils.showCodeDialog(this, sessionName);
            }else {
                Log.d("StartNextRecord","准备进入");
                // Both texts are queued to the handler in order, so the a007 text is replaced by
                // the empty one right after this method returns.
                postTextchange(StaticConfig.langMap.get("a007"), 1);
                AlertDialogUtils.projectINofDialog(this);
                postTextchange("", 1);
            }
        } else if (resultCode == 33){
            Log.d("ToSign","准备进入");
            postTextchange( StaticConfig.langMap.get("a079"), 1);
            // Result code 33 shows the a079 text and starts signing with false; result code 44
            // marks the task file as ended and shows a008.
            new toRecordnext(this).ToSign(false);
        } else if(resultCode == 44){
            new toRecordnext(this).changesignfileend();
            postTextchange(StaticConfig.langMap.get("a008"), 1);
        } else if(resultCode ==66){
            // Result code 66 clears the project number field through handler message 2.
            postTextchange("", 2);
        }else{
            Log.d("onActivityResult","异常处理---"+resultCode);
        }
    }

    @Override
    public void toRecordnextComplete(boolean isDone) {
        errorlog.writelog("toRecordnextComplete:");
        // The host context must implement Utils.recordDoneListener, or the cast throws; a false
        // result is only logged.
        if(isDone) {
            errorlog.writelog("toRecordnextComplete:true ");
            ((Utils.recordDoneListener) getContext()).recordComplete(true);
        }
    }

    @Override
    public void onResume(){
        // Refreshes the labels and clears any leftover status text every time the fragment comes
        // back to the front.
        inintUIBtntext();
        postTextchange("", 1);
        super.onResume();
    }
}
