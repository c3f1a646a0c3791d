/*
 * Lists the user's projects from a downloaded JSON file and lets the user zip and upload each
 * project's finished recording sessions, share an upload summary string, and redo sessions.
 * Progress is kept in per-project tab-separated task files whose third column moves through start,
 * recording, end, compress and uploaded; an _end file is renamed to _uploaded once every line in
 * it is uploaded. An upload click holds the UI thread in nested Looper.loop() calls until a
 * questionnaire gate, a storage check and a sign-in each end by a message to mHandler. Zipping and
 * uploading then run off the UI thread through Makezip and uploadfiles, which take one queued item
 * per nested call and report into a shared progress dialog. Button and text changes from those
 * threads go through reflushUiHandler messages.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;
import belmevel.android.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment holding the upload list. Counters and message strings are fields, not locals, because
 * the recursive zip and upload chain and the upload callbacks all update the same run's totals;
 * startUpload resets them before each run.
 */
public class UpdataFragment extends BaseFragment {
    /**
     * Holders of bound rows, appended in getView and cleared when what 1 rebuilds the adapter.
     */
    private ArrayList<ListItemView> muploadsList;
    private UpListViewAdapter adapter;
    /**
     * Rows shown by the adapter, rebuilt by getProjectInfo and sorted by finish tag when what 1 is
     * handled.
     */
    private ArrayList<ListItem> mList;
    private TextView updatatitle;
    private ListView uplistView;
    private TextView dialogMessage;
    private AlertDialog dialog;
    private AlertDialog loadfaildialog;
    /**
     * Set on the UI thread once the progress dialog is showing; worker threads poll it before
     * starting, and Makezip and uploadfiles stop at their next step when dissdialog clears it.
     */
    private boolean isdialogshow;
    private ArrayList imagesName;
    /**
     * Names whose zips getUpdataList last queued; uploadfiles checks them against the _start file
     * when there is no _end file to rename.
     */
    private ArrayList<String> checkEndFileLineToUploaded;
    /**
     * Static so the static zip timer task can show the current and total counts in its progress
     * text.
     */
    private static int compressAllNum;
    private static int compressCurrNum;
    /**
     * Seconds spent on the current zip, raised once a second by the zip timer and reset for each
     * file.
     */
    private static int waitSecond = 0;
    private int uploadAllNum;
    private int uploadCurrNum;
    private int compressfailNum;
    private int compressfinishNum;
    private int uploadfailNum;
    private int uploadfinishNum;
    /**
     * WarnMassage is the text shown in the progress dialog; WarnAndErrorMassage collects the same
     * lines plus exception text and real status codes.
     */
    private String WarnMassage;
    private String WarnAndErrorMassage;
    /**
     * Public and static; while it is true, a transport failure does not move the upload chain on
     * to the next zip.
     */
    public static boolean isCloseDialog;
    /**
     * Guard against a second upload click while a sequence is waiting; cleared by
     * onActivityResult, the memory dialog's button and the worker once its dialog is up.
     */
    private boolean isShowUploadDialog = false;
    /**
     * Can be null until some row has been bound; the try in what 4 covers a restyle sent in that
     * state.
     */
    private Button uploadButton;
    /**
     * Static one-second ticker for zip progress, shared by every instance; see startZipTimer.
     */
    private static Timer zipTimer = null;
    private static TimerTask zipTimertask = null;
    /**
     * Per-instance 15-minute upload watchdog; see startTimer.
     */
    private Timer uploadTimer = null;
    private TimerTask uploadTimertask = null;
    /**
     * Target that ends the current nested Looper.loop(); each wait installs a new MyHandler here.
     * Public and static, so code outside this class can end a wait too.
     */
    public static Handler mHandler;
    /**
     * Reused results of scanSessionDir and scanZipDir, cleared at the start of each scan.
     */
    private Map<String, Session> mSessions = new HashMap<>();
    private Map<String, String> mZips = new HashMap<>();

    
    /**
     * Inflates the layout only; views are bound in onActivityCreated once the activity exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_updata, container, false);
    }


    /**
     * unzipFolderDeleter clears the zip verification folder; fileDeleter removes session folders
     * and zips on redo.
     */
    private static DeleteFiles unzipFolderDeleter = new DeleteFiles();
    private static DeleteFiles fileDeleter = new DeleteFiles();


    /**
     * 异步更新UI界面
     */
    @SuppressLint("HandlerLeak")
    private Handler reflushUiHandler = new Handler() {

        // Dispatches on msg.what: 1 sorts mList and attaches a new adapter, 2 shows the
        // load-failure dialog, 3 to 5 restyle a button, 6 dismisses the loading dialog, 7 sets an
        // EditText's text and 8 shows a toast. For 3, 4, 5 and 7 obj is a two-item list from
        // postbtnchange or postTextchange, item 0 the view and item 1 the value.
        public void handleMessage(Message msg) {
            ArrayList msgs = new ArrayList<>();
            // For what 8 obj is a plain String, so the cast to ArrayList is skipped; casting it
            // would throw ClassCastException.
            if (msg.obj != null && msg.what != 8) {
                msgs = (ArrayList) msg.obj;
            }
            switch (msg.what) {
                case 1:
                    ///加载项目同步界面//
                    if (dialog != null && dialog.isShowing()) {
                        dialogMessage.setText(StaticConfig.langMap.get("a010"));
                        delaydissDialog();
                    }
                    // Rows with finish tag 0, which have something to zip or upload, sort ahead of
                    // rows with tag 1. Collections.sort is stable, so rows with equal tags keep
                    // their JSON order.
                    Collections.sort(mList, new Comparator<ListItem>() {
                        @Override
                        public int compare(ListItem list1, ListItem list2) {
                            return Integer.compare(list1.getfinishtag(), list2.getfinishtag());
                        }
                    });
                    // getView appends one holder per bind to muploadsList, so it is emptied before
                    // a fresh adapter is attached.
                    muploadsList.clear();
                    adapter = new UpListViewAdapter();
                    uplistView.setAdapter(adapter);

                    break;
                case 2:
                    ///加载项目列表失败//
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadfailDialog();
                    break;

                case 3:
                    setbutton((Button) msgs.get(0), (boolean) msgs.get(1));
                    break;

                // Same restyle as case 3, but an exception, such as from a null uploadButton sent
                // by onActivityResult before any row was bound, is logged instead of escaping.
                case 4:
                    try {
                        setbutton((Button) msgs.get(0), (boolean) msgs.get(1));
                    } catch (Exception e) {
                        errorlog.writelog("UpdataFragmentreflushUiHandler" + e.toString());
                    }
                    break;
                // Marks the button as a finished project: tag finish makes startUpload ignore
                // further clicks, and the value sent with it sets the enabled state.
                case 5:
                    ((Button) msgs.get(0)).setTag("finish");
                    ((Button) msgs.get(0)).setText(StaticConfig.langMap.get("a011"));
                    setbutton((Button) msgs.get(0), (boolean) msgs.get(1));

                    break;

                case 6:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;

                case 7:
                    ((EditText) msgs.get(0)).setText((String) msgs.get(1));
                    break;
                // Shows the String in obj as a short toast; postTextchange(String, int) sends this
                // code.
                case 8:
                    Toast.makeText(getContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
        }
    };


    /**
     * Binds the title, list and version views, creates the two list buffers and then starts the
     * project list load; mList and muploadsList must exist before initListview, since
     * getProjectInfo and the handler use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        errorlog.writelog("UpdataFragment");
        updatatitle = getActivity().findViewById(R.id.updatatitle);
        uplistView = getActivity().findViewById(R.id.uploadlist);


        TextView upversion = getActivity().findViewById(R.id.versionupdatenum);
        upversion.setText(StaticConfig.personSystemVersion + StaticConfig.areaVerson + "_" + StaticConfig.packageVERSION);
        //记录listview item的标题设置//
        mList = new ArrayList<>();
        muploadsList = new ArrayList<>();

        inintUIBtntext();

        initListview();

        Button muploadSelectBtn = getActivity().findViewById(R.id.more_select_ubtn);
        muploadSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), more_select.class);
                // The result arrives in onActivityResult, which ignores the request code and acts
                // on the result code alone.
                startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * Refreshes the title for a changed offline state and empties textNumList, which
     * getencryfileString refills from the task files on the next bind.
     */
    @Override
    public void onResume() {
        super.onResume();
        inintUIBtntext();
        try {
            if (textNumList != null) {
                textNumList.clear();
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Shows the loading dialog and reads the project list on the UI thread, so callers on worker
     * threads, such as the end of the upload chain, can use it.
     */
    private void initListview() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadDialog();
                getProjectInfo();
            }
        });
    }


    /**
     * Adds the offline label in parentheses to the title when StaticConfig.isOfflineStatus is set.
     */
    private void inintUIBtntext() {

        if (StaticConfig.isOfflineStatus) {
            updatatitle.setText(StaticConfig.langMap.get("a068") + "(" + StaticConfig.langMap.get("a233") + ")");
        } else {

            updatatitle.setText(StaticConfig.langMap.get("a068"));
        }

    }


    /**
     * Dismisses the loading dialog one second later through what 6, so the completion text set
     * just before stays visible for that second.
     */
    private void delaydissDialog() {
        Message msg = Message.obtain();
        msg.what = 6;
        reflushUiHandler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Clearing isdialogshow stops the zip and upload chains: Makezip and uploadfiles return at
     * once on their next step when it is false.
     */
    private void dissdialog() {
        isdialogshow = false;
        AlertDialogUtils.dissupdialog();

    }

    private void showsharedialog() {
        Log.d("showsharedialog", "showsharedialog: ");
        AlertDialogUtils.setvisibility();
    }

    private void showdissdialog() {
        Log.d("showdissdialog", "showdissdialog: ");
        AlertDialogUtils.setdissvisibility();
    }


    /**
     * Sends a String to reflushUiHandler; used with what 8 for toasts from the upload thread.
     */
    private void postTextchange(String msg, int i) {
        Message msg1 = Message.obtain();
        msg1.what = i;
        msg1.obj = msg;
        reflushUiHandler.sendMessage(msg1);

    }

    /**
     * Packs the EditText and its new text as a two-item list for what 7, so the text is set on the
     * handler's thread.
     */
    private void postTextchange(EditText btn, String msg, int i) {
        ArrayList msgs = new ArrayList<>();
        msgs.add(0, btn);
        msgs.add(1, msg);
        Message msg1 = Message.obtain();
        msg1.what = i;
        msg1.obj = msgs;
        reflushUiHandler.sendMessage(msg1);

    }

    /**
     * Packs a button and its enabled flag for what 3, 4 or 5; setbutton then runs on the handler's
     * thread.
     */
    private void postbtnchange(Button btn, boolean msg, int i) {
        ArrayList msgs = new ArrayList();
        msgs.add(0, btn);
        msgs.add(1, msg);
        Message msg1 = Message.obtain();
        msg1.what = i;
        msg1.obj = msgs;
        reflushUiHandler.sendMessage(msg1);

    }


    /**
     * Enabled buttons get full opacity and the goonrecord background; disabled ones 40 percent
     * opacity and the uploadbtn background.
     */
    private void setbutton(Button btn, boolean enable) {
        btn.setEnabled(enable);
        if (enable) {
            btn.setAlpha(1.00f);
            btn.setBackgroundResource(R.drawable.goonrecord);
        } else {
            btn.setAlpha(0.4f);
            btn.setBackgroundResource(R.drawable.uploadbtn);

        }
    }

    /**
     * True when the task file chosen by ProjectTryUseUtil.checkuasetaskfile has any line whose
     * third column is end or compress, that is, something still to zip or upload. A null or empty
     * file name means false.
     */
    private boolean checkFileStatus(String mProjectNum) {

        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt");
        File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt");

        String filename = ProjectTryUseUtil.checkuasetaskfile(ifilstart, ifilend, null);

        if (filename == null || filename.length() == 0) {
            return false;
        }
        try {
            FileReader fileReader = new FileReader(filename);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;

            while ((line = reader.readLine()) != null) {
                String[] s = line.trim().split("\t");
                // A line with fewer than three tab-separated columns throws here; the catch ends
                // the scan and the method returns false.
                if (s[2].equals("end") || s[2].equals("compress")) {
                    return true;
                }
            }

        } catch (Exception e) {
            ;
        }

        return false;
    }


    /**
     * 按row读配置文件下载的项目json
     */

    private void getProjectInfo() {

        // Reads CONFIGDIR/projectlist_<area>_<uid>.txt, whose lines are JSON arrays of objects
        // with project_name, project_no and project_status. Only projects with status 0 and local
        // task files become rows. Afterwards what 1 rebuilds the list, or what 2 shows the failure
        // dialog when reading or parsing throws. A missing file also sends what 1, which then
        // shows whatever mList already holds.
        try {
            final File projectfile = new File(fileDir.CONFIGDIR + "projectlist_" + StaticConfig.areaVerson + "_" + StaticConfig.speakeruid + ".txt");

            if (projectfile.exists()) {
                try {
                    FileReader fileReader = new FileReader(projectfile);
                    BufferedReader reader = new BufferedReader(fileReader);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final JSONArray jsonArray = new JSONArray(line);
                        // mList is cleared for each line, so with several lines only the last
                        // line's projects remain.
                        mList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ListItem listItem = new ListItem();
                            String projectname = jsonArray.getJSONObject(i).get("project_name").toString().trim();
                            String projectnum = jsonArray.getJSONObject(i).get("project_no").toString().trim();
                            String isfinished = jsonArray.getJSONObject(i).get("project_status").toString().trim();
                            if (isfinished.equals("0")) {
                                // Runs first so a project whose _end file is fully uploaded is
                                // renamed to _uploaded before the finished check below looks for
                                // that file.
                                changeendfiletouploaded(projectnum);
                                // A finished project gets a button tagged finish with finish tag
                                // 1, which disables it, and is recorded through
                                // ProjectTryUseUtil.savefinishprojectNO.
                                if (checkLocalfinishProject(projectnum)) {
                                    Log.d("finishbtn---", projectnum);
                                    listItem.setBtnTag("finish");
                                    listItem.setBtnTitle(StaticConfig.langMap.get("a011"));
                                    listItem.setTitle(projectname);
                                    listItem.setProjectNum(projectnum);
                                    listItem.setfinishtag(1);
                                    ProjectTryUseUtil.savefinishprojectNO(projectnum, projectname, StaticConfig.speakeruid);
                                    mList.add(listItem);
                                } else if (checkLocalProject(projectnum)) {
                                    Log.d("uploadbtn---", projectnum);
                                    listItem.setBtnTag("upload");
                                    listItem.setBtnTitle(getUpdateButtonText(projectnum));
                                    listItem.setTitle(projectname);
                                    listItem.setProjectNum(projectnum);
                                    if (checkFileStatus(projectnum)) {
                                        listItem.setfinishtag(0);
                                    } else {
                                        listItem.setfinishtag(1);
                                    }
                                    mList.add(listItem);
                                }
                            }
                        }
                    }

                    // Reached after all lines are read; projects without local task files were
                    // never added, so the list can be empty.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    reflushUiHandler.sendMessage(msg);

                } catch (Exception e) {
                    Log.d("获取失败---", e + "");
                    Toast.makeText(getContext(), StaticConfig.langMap.get("a211"), Toast.LENGTH_LONG).show();
                    Message msg = Message.obtain();
                    msg.what = 2;
                    reflushUiHandler.sendMessage(msg);
                }
            } else {
                Log.d("getProjectInfo", "---");
                Message msg = Message.obtain();
                msg.what = 1;
                reflushUiHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            Log.d("获取失败---", e + "");
            Toast.makeText(getContext(), StaticConfig.langMap.get("a211"), Toast.LENGTH_LONG).show();
            Message msg = Message.obtain();
            msg.what = 2;
            reflushUiHandler.sendMessage(msg);
        }
    }


    //检索本地已经存在的任务////
    private boolean checkLocalProject(String mprojectNum) {

        // True when the _end file exists, or when the _start file has any line whose status is
        // neither start nor recording. A project with only start or recording lines, or with no
        // task files, has nothing to upload and gets no row.
        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mprojectNum + "_end.txt");
        File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mprojectNum + "_start.txt");
        Log.d("checkLocalProject：", ifilend.toString());
        if (ifilend.exists()) {
            Log.d("checkLocalProject", "---true");
            return true;
        } else {
            Log.d("checkLocalProject", "---false");
        }


        try {
            if (ifilstart.exists()) {

                FileReader fileReader = new FileReader(ifilstart);
                BufferedReader reader = new BufferedReader(fileReader);
                String line;
                Map<String, String> signMap = new HashMap<>();
                while ((line = reader.readLine()) != null) {
                    String[] s = line.trim().split("\t");
                    signMap.put(s[0].trim(), s[1] + "\t" + s[2]);
                    if (!s[2].equals("start") && !s[2].equals("recording")) {
                        return true;
                    }
                }
            }

        } catch (IOException e) {
            return false;
        }
        return false;

    }

    //检索本地已经上传完成的任务////
    private boolean checkLocalfinishProject(String mprojectNum) {
        // True only when the _uploaded file exists; changeendfiletouploaded creates it by
        // renaming.
        File ifileUpload = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mprojectNum + "_uploaded.txt");
        Log.d("checkLocalfinish：", ifileUpload.getName());

        if (ifileUpload.exists()) {
            Log.d("checkLocalfinishProject", "---true");
            return true;
        } else {
            Log.d("checkLocalfinishProject", "---false");
            return false;
        }


    }


    /**
     * Renames the _end file to _uploaded and returns true when every line's third column is
     * uploaded. The scan stops at the first other status and returns false; a missing _end file
     * also gives false. An _end file with no lines keeps the preset true and is renamed. If
     * reading throws, the flag as it stood is returned without renaming.
     */
    private boolean changeendfiletouploaded(String mProjectNum) {

        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt");
        //预置true,查出有没有上传完成的，遇到没上传的立即跳出//
        boolean ischangeuploaded = true;

        try {
            if (ifilend.exists()) {
                FileReader fileReader = new FileReader(ifilend);
                BufferedReader reader = new BufferedReader(fileReader);
                String line;
                ArrayList<String> signArray = new ArrayList();
                while ((line = reader.readLine()) != null) {
                    signArray.add(line.trim());
                    if (!line.trim().split("\t")[2].trim().equals("uploaded")) {
                        ischangeuploaded = false;
                        break;
                    }

                }

                if (ischangeuploaded == true) {
                    ifilend.renameTo(new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_uploaded.txt"));

                }
                return ischangeuploaded;

            } else {
                Log.d("changeendfiletouploaded", "---false---" + ifilend.getName());
                return false;
            }

        } catch (Exception e) {
            Log.d("changeendfiletouploaded", "---有文件为上传---false---" + ifilend.getName());
        }
        return ischangeuploaded;

    }


    //上传按钮点击//
    private class MyListener implements View.OnClickListener {

        /**
         * Click handler for a row's upload button; it keeps that row's views so the whole upload
         * sequence can restyle them and fill in the upload number when it finishes.
         */
        private Button uploadbtn;
        private EditText uploadnum;
        private Button uploadnumbtn;
        private String mPosition;
        private String mProjectNum;

        /**
         * The pressed row's upload button is also stored in the fragment field uploadButton.
         * onActivityResult re-enables it.
         */
        public MyListener(String position, String mProjectNum, ListItemView listItemView) {
            mPosition = position;

            uploadbtn = listItemView.uploadbtn;
            uploadnum = listItemView.uploadnum;
            uploadnumbtn = listItemView.uploadnumbtn;
            uploadButton = listItemView.uploadbtn;
            this.mProjectNum = mProjectNum;

        }

        /**
         * Runs the questionnaire gate and then the upload sequence, all inside this click on the
         * UI thread.
         */
        @Override
        public void onClick(View v) {
            uploadButton = uploadbtn;

            // The UI thread already has a Looper, so prepare only runs on a thread without one.
            // The new MyHandler is bound to the current Looper and replaces the static mHandler,
            // so whatever ends the wait must send to this instance.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            mHandler = new MyHandler();
            File file = new File(fileDir.CONFIGDIR + StaticConfig.speakeruid + "_" + StaticConfig.areaVerson + "_questionOther.txt");

            // With the extra questionnaire already saved, a message is queued before the loop
            // starts, so Looper.loop() ends as soon as it dispatches it and the upload goes on at
            // once.
            if (file.exists()) {
                Message msg = mHandler.obtainMessage();
                mHandler.sendMessage(msg);

            } else {
                // Otherwise the questionnaire opens and the nested loop below keeps the UI running
                // until a message reaches mHandler.
                Intent intent = new Intent(getActivity(), Questionnaire.class);
                intent.putExtra("entryPage", "Upload");
                startActivity(intent);
            }
            // Looper.loop() runs until MyHandler.handleMessage throws; the catch swallows that
            // exception and so marks the end of the wait.
            try {
                Looper.loop();
            } catch (Exception e) {
                //loop
            }


            // Runs after the wait however it ended; uploadBtnClick does its own storage and
            // sign-in checks.
            uploadBtnClick(mPosition, mProjectNum, uploadbtn, uploadnumbtn, uploadnum);
        }
    }

    /**
     * Click handler for the row's copy button, which getView enables only when an upload number
     * has been computed for the row.
     */
    private class MyUploadnumListener implements View.OnClickListener {
        private Button uploadbtn;
        private EditText uploadnum;
        private Button uploadnumbtn;
        private ListItemView mlistItemView;
        private String mPosition;
        private String mProjectNum;

        public MyUploadnumListener(String position, String projectNum, ListItemView listItemView) {
            mPosition = position;

            uploadbtn = listItemView.uploadbtn;
            uploadnum = listItemView.uploadnum;
            uploadnumbtn = listItemView.uploadnumbtn;

            mlistItemView = listItemView;
            mProjectNum = projectNum;

        }

        @Override
        public void onClick(View v) {

            uploadnumclick(mPosition, mProjectNum, uploadbtn, uploadnumbtn, uploadnum, mlistItemView);

        }
    }

    /**
     * Copies the row's upload number to the clipboard, then opens the share dialog with the same
     * text and a status report for the project.
     */
    private void uploadnumclick(String tag, String mProjectNum, Button uploadbtn, Button uploadnumbtn, EditText uploadnum, ListItemView listViewHolder) {
        Log.d(tag, "uploadnumclick: " + tag);
        paserProjectnum(uploadnum);
        fenxangdialog(mProjectNum, uploadnum.getText().toString());

    }


    /**
     * Copies the EditText's current text as plain text under the label simple text copy and
     * confirms with a toast.
     */
    private void paserProjectnum(EditText uploadnum) {

        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("simple text copy", uploadnum.getText()));
        Toast.makeText(getContext(), StaticConfig.langMap.get("a013"), Toast.LENGTH_SHORT).show();


    }

    /**
     * View holder stored in each row view's tag so recycled rows skip findViewById; Lposition
     * records the last position bound to it.
     */
    private class ListItemView {
        TextView textView;
        Button uploadbtn;
        Button redoBtn;
        Button uploadnumbtn;
        EditText uploadnum;
        int Lposition;
    }

    /**
     * Row data built by getProjectInfo. isfinishtag 1 disables the upload button and sorts the row
     * after tag 0 rows; ipbtntag is copied to the button tag that startUpload checks.
     */
    private class ListItem {

        private String title;
        private String ipbtntitle;
        private String ipbtntag;
        private String projectnum;
        private int isfinishtag;
        private Button uploadbtn;
        private Button redoBtn;
        private Button uploadnumbtn;
        private EditText uploadnum;

        public void setfinishtag(int isfinished) {
            isfinishtag = isfinished;
        }

        public int getfinishtag() {
            return isfinishtag;
        }

        public String getBtnTitle() {
            return ipbtntitle;
        }

        public void setBtnTitle(String btntitle) {
            ipbtntitle = btntitle;
        }

        public String getBtnTag() {
            return ipbtntag;
        }

        public void setBtnTag(String btn) {
            ipbtntag = btn;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;

        }

        public String getProjectNum() {
            return projectnum;
        }

        public void setProjectNum(String projectnum) {
            this.projectnum = projectnum;
            // Also overwrites the global StaticConfig.ProjectNUM, so after a list load it holds
            // the last row's number; uploadBtnClick sets it again for the pressed row before the
            // zip and upload steps read it.
            StaticConfig.ProjectNUM = this.projectnum;
        }

    }

    /**
     * Adapter over mList; each bind creates new listeners that capture that row's title, project
     * number and holder.
     */
    private class UpListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills or reuses a holder, sets texts and tags, enables the upload button by finish tag
         * and computes the row's upload number by reading its task files, so every bind reads from
         * disk.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView listViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.items, null);
                listViewHolder = new ListItemView();
                listViewHolder.textView = convertView.findViewById(R.id.title);
                listViewHolder.uploadbtn = convertView.findViewById(R.id.uploading);
                listViewHolder.redoBtn = convertView.findViewById(R.id.redoBtn);
                listViewHolder.uploadnumbtn = convertView.findViewById(R.id.uploadNumbtn);
                listViewHolder.uploadnum = convertView.findViewById(R.id.uploadNum);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ListItemView) convertView.getTag();
            }

            String title = mList.get(position).getTitle();
            String projectNum = mList.get(position).getProjectNum();
            String btntag = mList.get(position).getBtnTag();
            String btntitle = mList.get(position).getBtnTitle();
            int finishtag = mList.get(position).getfinishtag();

            listViewHolder.Lposition = position;

            listViewHolder.textView.setText(title);
            listViewHolder.uploadbtn.setText(btntitle);
            listViewHolder.uploadbtn.setTag(btntag);

            Log.d("ahandleMessage：", title + "\t" + projectNum + "\t" + btntag);

            // uploadButton is also set in MyListener's constructor, so after binding it points at
            // the last row bound until a click sets it to the pressed one.
            listViewHolder.uploadbtn.setOnClickListener(new MyListener(title, projectNum, listViewHolder));

            listViewHolder.uploadnumbtn.setTag("uploadnum");
            listViewHolder.uploadnumbtn.setText(StaticConfig.langMap.get("a072"));
            listViewHolder.uploadnumbtn.setOnClickListener(new MyUploadnumListener(title, projectNum, listViewHolder));

            listViewHolder.redoBtn.setText(StaticConfig.langMap.get("a165"));
            listViewHolder.redoBtn.setOnClickListener(new MyRedoBtnListener(title, projectNum, listViewHolder));


            // Finish tag 1 disables the upload button; the copy button background set here is
            // replaced by the upload number branch below.
            if (finishtag == 1) {

                listViewHolder.uploadbtn.setAlpha(0.40f);
                listViewHolder.uploadnumbtn.setBackgroundResource(R.drawable.uploadbtn);
                listViewHolder.uploadbtn.setEnabled(false);
            } else {
                listViewHolder.uploadbtn.setAlpha(1.00f);
                listViewHolder.uploadnumbtn.setBackgroundResource(R.drawable.goonrecord);
                listViewHolder.uploadbtn.setEnabled(true);
            }

            // An empty string means no uploaded zip was found; the copy button then stays disabled
            // and the field is cleared.
            String upnum = getuploadnumhash(projectNum);
            if (!upnum.equals("")) {
                listViewHolder.uploadnum.setText(upnum);
                listViewHolder.uploadnumbtn.setEnabled(true);
                listViewHolder.uploadnumbtn.setAlpha(1.00f);
                listViewHolder.uploadnumbtn.setBackgroundResource(R.drawable.goonrecord);
            } else {
                listViewHolder.uploadnumbtn.setEnabled(false);
                listViewHolder.uploadnumbtn.setAlpha(0.40f);
                listViewHolder.uploadnumbtn.setBackgroundResource(R.drawable.uploadbtn);

                listViewHolder.uploadnum.setText("");
            }

            // The number field is display only; the copy button is the way to take its text.
            listViewHolder.uploadnum.setEnabled(false);

            // Holders are appended on every bind, recycled ones included, so this list can hold
            // the same holder more than once until what 1 clears it.
            muploadsList.add(listViewHolder);

            Log.d("ahandleMessage：", title);
            Log.d("ahandleMessage：", String.valueOf(muploadsList.size()));
            return convertView;
        }
    }

    /**
     * Runs two waits on the UI thread after the questionnaire gate: the storage check, then the
     * sign-in, each ended by a message to mHandler. The upload starts only when
     * StaticConfig.isSignSuccess is set afterwards. Once set below, isShowUploadDialog makes a
     * second click return here at once.
     */
    private void uploadBtnClick(String mPosition, String mProjectNum, Button uploadbtn, Button uploadnumbtn, EditText uploadnum) {

        if (isShowUploadDialog) {
            return;
        }
        //先验存储空间是否满足能够上传//
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        mHandler = new MyHandler();


        // Estimated need is three times the session output files still to zip plus the zips
        // already waiting, in MB rounded up. For example 100 MiB to zip and 20 MiB of zips give
        // ceil(120 × 3) = 360, compared with Utils.getAvailMemory(). Missing files add 0, since
        // File.length() returns 0 for them.
        double countzips = 0;
        double updatezips = 0;
        Map<String, String> compresslist = getCompressList(mProjectNum);//需要压缩的文件///
        if (compresslist.size() > 0) {
            Iterator iterator = compresslist.keySet().iterator();
            while (iterator.hasNext()) {
                String fileDirname = (String) iterator.next();
                // A key such as abc.txt gives abc, so the file measured is
                // SESSIONS_DIR/abc.txt/abc plus StaticConfig.SUP_OUT_FILE.
                String xmlfilename = fileDirname.substring(0, fileDirname.lastIndexOf("."));
                String path = fileDir.SESSIONS_DIR + "/" + fileDirname + "/" + xmlfilename + StaticConfig.SUP_OUT_FILE;
                File file = new File(path);
                long fileSize = file.length();
                countzips = countzips + (double) fileSize;
            }
        }
        Map<String, String> uplist = getUpdataList(mProjectNum);//需要上传的文件///
        if (uplist.size() > 0) {
            Iterator itup = uplist.keySet().iterator();
            while (itup.hasNext()) {
                String uplistname = (String) itup.next();
                String path = fileDir.ZIP_DIR + "/" + uplistname;
                File file = new File(path);
                long fileSize = file.length();
                updatezips = updatezips + (double) fileSize;
            }
        }
        countzips = countzips + updatezips;
        double countzips1 = Math.ceil(countzips * 3 / 1024 / 1024);
        boolean memoryNotEnough;
        // Not enough space: the dialog's confirm button sends the message that ends the loop, and
        // memoryNotEnough makes the catch return without uploading. Otherwise a message is queued
        // now so the loop ends at once.
        if (countzips1 > Utils.getAvailMemory() && !isShowUploadDialog) {
            String message = StaticConfig.langMap.get("a204") + countzips1 + "MB," + StaticConfig.langMap.get("a205") + "(" + Utils.getAvailMemory() + "MB)" + "\n" + "\n" + StaticConfig.langMap.get("a206");
            showMemoryErrorDialog(getContext(), message);
            memoryNotEnough = true;
        } else {
            Message msg = mHandler.obtainMessage();
            mHandler.sendMessage(msg);
            memoryNotEnough = false;
        }

        try {
            Looper.loop();
        } catch (Exception e) {
            Log.e("loopException", e.toString());
            errorlog.writelog("uploadedbtn loop:Exception---" + e);
            // Only the storage result decides here; a loop that ends with enough space falls
            // through to the sign-in.
            if (memoryNotEnough) {
                return;
            }
        }
        // From here a second click returns at the top; onActivityResult or the catch below clears
        // the flag and re-enables the button.
        isShowUploadDialog = true;
        postbtnchange(uploadbtn, false, 3);
        Log.d(mPosition, "onClick: " + mPosition);

        Log.d("ToSign", "准备进入");
        errorlog.writelog("ToSign: 准备进入");
        // Pins the global project number to the pressed row; changesigntaskfile and
        // onActivityResult read it.
        StaticConfig.ProjectNUM = mProjectNum;


        //接收子线程传过来的信息//
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        mHandler = new MyHandler();
        // Reset before sign-in so a stale success cannot start an upload; onActivityResult's code
        // 44 branch sets it.
        StaticConfig.isSignSuccess = false;
        toRecordnext recordnext = new toRecordnext(UpdataFragment.this);
        // onActivityResult sends the message that ends the loop below on result code 44, and on
        // any code other than 44 or 66 while isShowUploadDialog was set.
        recordnext.ToSign(true);

        try {
            Looper.loop();
        } catch (Exception e) {
            Log.e("loopException", e.toString());
            errorlog.writelog("uploadedbtn loop:Exception---" + e);
            isShowUploadDialog = false;
            postbtnchange(uploadbtn, true, 4);

        }
        // After a code 44 result the zip or upload run starts; otherwise nothing is uploaded and
        // the button was already re-enabled.
        if (StaticConfig.isSignSuccess) {
            startUpload(mPosition, mProjectNum, uploadbtn, uploadnumbtn, uploadnum);
        }

    }

    /**
     * Handler used only to end a nested Looper.loop(): every message it receives throws, and the
     * RuntimeException unwinds loop() into the caller's catch. Its messages must go to the Looper
     * that is looping.
     */
    private static class MyHandler extends Handler {

        public void handleMessage(Message msg) {
            throw new RuntimeException();
        }

    }

    /**
     * Checks the upload URL, resets the run's counters and messages, then starts one worker
     * thread: zip first when any line is at end, otherwise upload the zips at compress. A button
     * whose tag is not upload, such as a finished project, does nothing. Both paths open the
     * progress dialog on the UI thread and wait until it is showing before the chain starts.
     */
    private void startUpload(String mPosition, String mProjectNum, Button uploadbtn, Button uploadnumbtn, EditText uploadnum) {


        errorlog.writelog("uploadclick---onClick: " + mPosition);
        // ProjectTryUseUtil.getUploadUrl reports whether an upload address is available for the
        // project; without one a toast is posted through what 8 and nothing runs.
        boolean verURL = ProjectTryUseUtil.getUploadUrl(mProjectNum);
        if (!verURL) {
            postTextchange(StaticConfig.langMap.get("a097"), 8);
            return;
        }
        // These fields are shared by Makezip, uploadfiles and the upload callbacks, so each run
        // must start from zero counts and empty text.
        compressfailNum = 0;
        compressfinishNum = 0;
        uploadfinishNum = 0;
        uploadfailNum = 0;
        WarnMassage = "";
        WarnAndErrorMassage = "";
        compressCurrNum = 0;
        uploadCurrNum = 0;
        isCloseDialog = false;


        if (uploadbtn.getTag().equals("upload")) {

            Log.d(mPosition, "upload");
            //获取需要压缩列表///
            final Map<String, String> CompresslistResult = getCompressList(mProjectNum);

            if (CompresslistResult.size() > 0) {
                errorlog.writelog("Compresslist");
                //调用Dailog//
                Thread t = new Thread() {
                    @Override
                    public void run() {

                        // The worker polls this flag once per second until the UI thread has shown
                        // the dialog and set it. If the activity is gone the wait is skipped, and
                        // Makezip returns at once because the flag stays false.
                        isdialogshow = false;
                        compressAllNum = CompresslistResult.size();
                        final BlockingQueue<Map<String, String>> taskQueue = getTaskQueue(CompresslistResult);

                        isShowUploadDialog = true;
                        postbtnchange(uploadbtn, false, 3);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    //实时显示进产进度
                                    AlertDialogUtils.uploadAlertDialog(getContext(), mProjectNum, getActivity(), WarnAndErrorMassage);
                                    AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a014") + "｜" + waitSecond + "s");
                                    isdialogshow = true;

                                }
                            });

                            while (!isdialogshow) {
                                try {
                                    Thread.sleep(1000);
                                    Log.d("StartDialog", "run ");
                                } catch (InterruptedException e) {
                                    ;
                                }
                            }
                        }


                        // The progress dialog now carries the flow, so the row's button is
                        // re-enabled and the click guard cleared; StaticConfig.iscompresserror is
                        // reset before createZip may set it.
                        isShowUploadDialog = false;
                        postbtnchange(uploadbtn, true, 4);
                        StaticConfig.iscompresserror = false;
                        // Makezip handles every queued session and then moves on to uploading; the
                        // chain starts on this worker thread.
                        Makezip(taskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);


                    }
                };
                t.start();
            } else //获取需要上传文件及文件名list//
            {
                // Nothing to zip: upload the zips whose lines are already at compress. With
                // neither kind of line, no thread starts.
                final Map<String, String> UpdatalistResult = getUpdataList(mProjectNum);
                if (UpdatalistResult.size() > 0) {
                    errorlog.writelog("Updatalist");
                    //调用Dailog//
                    Thread t = new Thread() {
                        @Override
                        public void run() {

                            isdialogshow = false;
                            uploadAllNum = UpdatalistResult.size();
                            final BlockingQueue<Map<String, String>> taskQueue = getTaskQueue(UpdatalistResult);

                            isShowUploadDialog = true;
                            postbtnchange(uploadbtn, false, 3);


                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        //实时显示进产进度
                                        AlertDialogUtils.uploadAlertDialog(getContext(), mProjectNum, getActivity(), WarnAndErrorMassage);
                                        AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a015"));
                                        isdialogshow = true;

                                    }
                                });

                                while (!isdialogshow) {
                                    try {
                                        Thread.sleep(1000);
                                        Log.d("StartDialog", "run ");
                                    } catch (InterruptedException e) {
                                        ;
                                    }
                                }

                            }

                            isShowUploadDialog = false;

                            postbtnchange(uploadbtn, true, 4);
                            StaticConfig.iscompresserror = false;
                            showdissdialog();
                            uploadfiles(taskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);

                        }
                    };
                    t.start();
                }
            }
        }
    }

    /**
     * Turns each map entry into a one-entry map in a queue sized to the map, so every offer
     * succeeds and polling drains the items in the map's iteration order. Callers pass only
     * non-empty maps; ArrayBlockingQueue rejects capacity 0 with IllegalArgumentException.
     */
    private BlockingQueue<Map<String, String>> getTaskQueue(Map<String, String> getCompresslistResult) {
        BlockingQueue<Map<String, String>> taskQueue = new ArrayBlockingQueue<>(getCompresslistResult.size());

        for (String fileName : getCompresslistResult.keySet()) {
            Map<String, String> task = new HashMap<>();
            task.put(fileName, getCompresslistResult.get(fileName));
            taskQueue.offer(task);
        }

        return taskQueue;
    }


    /**
     * 需要压缩的文件解析///
     */

    private Map<String, String> getCompressList(String mProjectNum) {
        // Maps the name of each line at end to its second column, which Makezip puts into the zip
        // name. Missing task files give an empty map; a read or parse error keeps the entries
        // found so far.
        Map<String, String> CompresslistResult = new HashMap<>();

        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt");
        File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt");
        String filename = ProjectTryUseUtil.checkuasetaskfile(ifilstart, ifilend, null);
        if (filename == null || filename.length() == 0) {
            return CompresslistResult;
        }
        try {
            FileReader fileReader = new FileReader(filename);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            while ((line = reader.readLine()) != null) {
                String[] s = line.trim().split("\t");
                if (s[2].equals("end")) {
                    CompresslistResult.put(s[0].trim(), s[1]);
                }
            }

        } catch (Exception e) {
            ;
        }
        return CompresslistResult;

    }

    /**
     * Button text is the a012 label followed by uploaded lines over all lines, so 2 of 5 lines
     * uploaded ends in 2/5; without a task file it shows 0/0. A line that cannot be split stops
     * the count where it is.
     */
    private String getUpdateButtonText(String mProjectNum) {

        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt");
        File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt");
        String filename = ProjectTryUseUtil.checkuasetaskfile(ifilstart, ifilend, null);

        if (filename == null || filename.length() == 0) {
            return StaticConfig.langMap.get("a012") + " 0/0";
        }
        int alllist = 0;
        int needlist = 0;
        try {
            FileReader fileReader = new FileReader(filename);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            while ((line = reader.readLine()) != null) {
                alllist++;
                if (line.trim().split("\t")[2].equals("uploaded")) {
                    needlist++;
                }

            }

        } catch (Exception e) {
            ;
        }

        return StaticConfig.langMap.get("a012") + " " + needlist + "/" + alllist;


    }

    /**
     * 转化需要上传的文件解析///
     */
    private Map<String, String> getUpdataList(String mProjectNum) {
        // Builds zip names for lines at compress: name abc_1.txt with second column 2 gives
        // abc_1.txt.2.zip, the file Makezip wrote. It also replaces checkEndFileLineToUploaded
        // with those names for uploadfiles' final check, so each call overwrites the previous
        // list.
        Map<String, String> Updatalist = new HashMap<>();

        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt");
        File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt");
        String filename = ProjectTryUseUtil.checkuasetaskfile(ifilstart, ifilend, null);
        if (filename == null || filename.length() == 0) {
            return Updatalist;
        }
        try {
            FileReader fileReader = new FileReader(filename);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            checkEndFileLineToUploaded = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                String[] s = line.trim().split("\t");
                if (s[2].equals("compress")) {
                    String zipname = s[0].trim() + "." + s[1] + ".zip";
                    Updatalist.put(zipname, "1");
                    checkEndFileLineToUploaded.add(s[0].trim());
                }
            }

        } catch (Exception e) {
            ;
        }
        return Updatalist;

    }


    //修改txt状态//
    private boolean changesigntaskfile(String filed, String currtitle) {
        // Rewrites the task file with the line named filed set to status currtitle, keeping its
        // second column; other lines are written unchanged. The project comes from
        // StaticConfig.ProjectNUM, so it must hold the project being processed. Lines are keyed by
        // name, so duplicates collapse to the last and output is sorted by name. Returns true once
        // the file is rewritten, even if filed was absent; false when no task file applies or on
        // an IOException.
        Log.d("changesigntaskfile", "into---" + StaticConfig.ProjectNUM);
        File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_start.txt");
        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_end.txt");
        String filename = ProjectTryUseUtil.checkuasetaskfile(ifilstart, ifilend, null);
        Log.d("changesigntaskfile", "changesigntaskfile---" + ifilstart);
        boolean ischangeuploaded = false;

        try {
            if (filename != null && filename.length() != 0) {
                FileReader fileReader = new FileReader(filename);
                BufferedReader reader = new BufferedReader(fileReader);
                String line;
                Map<String, String> changeMap = new HashMap<>();
                while ((line = reader.readLine()) != null) {

                    String[] s = line.trim().split("\t");
                    changeMap.put(s[0].trim(), s[1] + "\t" + s[2]);
                }

                // The reader is closed before the FileWriter truncates the same file.
                fileReader.close();
                FileWriter fw = new FileWriter(filename, false);
                ischangeuploaded = true;

                ArrayList<String> signArray = new ArrayList();
                for (String change : changeMap.keySet()) {
                    signArray.add(change);

                }
                if (signArray.size() > 1) {
                    Collections.sort(signArray);
                }

                for (String change1 : signArray) {
                    if (change1.equals(filed)) {
                        String[] change_value_count = changeMap.get(change1).split("\t");
                        fw.write(change1.trim() + "\t" + change_value_count[0] + "\t" + currtitle + "\n");
                    } else {
                        fw.write(change1.trim() + "\t" + changeMap.get(change1) + "\n");
                    }
                }

                fw.close();

            } else {
                ischangeuploaded = false;

            }


            Log.d("changesigntaskfile", "ischangeuploaded---" + ischangeuploaded);

            return ischangeuploaded;
        } catch (IOException e) {
            Log.d("changesigntaskfile", "error---" + e);
            return false;
        }

    }

    /**
     * Ticks every second from now, adding one to waitSecond and refreshing the zipping progress
     * text with the current count and seconds. Timer and task are static and created only when
     * null, so a second call without stopZipTimer adds no second ticker.
     */
    private static void startZipTimer() {
        if (zipTimer == null) {
            zipTimer = new Timer();
        }

        if (zipTimertask == null) {
            zipTimertask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("onPause", "startZipTimer");
                    waitSecond = waitSecond + 1;
                    try {
                        AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a020") + compressCurrNum + "/" + compressAllNum + "｜" + waitSecond + "s");
                    } catch (Exception e) {
                        Log.d("AlertDialogUtils", "已关闭");
                    }


                }
            };
            zipTimer.schedule(zipTimertask, 0, 1000);

        }

    }


    /**
     * Cancels and clears both static objects so the next startZipTimer builds fresh ones, since a
     * cancelled Timer cannot be scheduled again.
     */
    public static void stopZipTimer() {
        if (zipTimertask != null) {
            zipTimertask.cancel();
            zipTimertask = null;
        }
        if (zipTimer != null) {
            zipTimer.purge();
            zipTimer.cancel();
            zipTimer = null;
        }
    }


    /**
     * /把任务列表中所有逐个子任务压缩///
     */

    public void Makezip(final BlockingQueue<Map<String, String>> taskQueue, final Button uploadbtn, final Button uploadnumbtn, final EditText uploadnum, final String mProjectNum) {

        // Zips one queued session per call and calls itself for the next, so a run of n files
        // nests n calls plus the final one that finds the queue empty. That final call reports
        // totals and, when zips at compress exist, starts uploadfiles on the same thread. It
        // returns at once when isdialogshow has been cleared by dissdialog.
        if (!isdialogshow) {
            return;
        }
        String dest = "";
        String src = "";
        String mzipname = "";

        try {
            Map taskMap = taskQueue.poll();

            // Queue empty: stop the per-file timer, report finished and failed zip counts, and
            // re-read the task file, so zips left at compress by earlier runs are uploaded too.
            if (taskMap == null) {
                showdissdialog();
                Log.d("CompresslistResult", "null");
                stopZipTimer();
                WarnMassage = WarnMassage + StaticConfig.langMap.get("a016") + compressfinishNum + "\n" + StaticConfig.langMap.get("a017") + compressfailNum + "\n";
                WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a016") + compressfinishNum + "\n" + StaticConfig.langMap.get("a017") + compressfailNum + "\n";
                try {
                    AlertDialogUtils.setWranmsg(WarnMassage);
                } catch (Exception e) {
                    Log.d("AlertDialogUtils", "已关闭");
                }
                Map<String, String> uplist = getUpdataList(mProjectNum);
                if (uplist.size() > 0) {
                    Log.d("CompresslistResult", "上传");
                    uploadAllNum = uplist.size();
                    try {
                        AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a015"));
                    } catch (Exception e) {
                        Log.d("AlertDialogUtils", "已关闭");
                    }

                    BlockingQueue<Map<String, String>> uploadtaskQueue = getTaskQueue(uplist);
                    uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);

                } else {
                    Log.d("CompresslistResult", "无文件可上传");
                    WarnMassage = WarnMassage + StaticConfig.langMap.get("a019") + "\n";
                    WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a019") + "\n";
                }

                errorlog.writelog("Makezip" + WarnMassage);
                showsharedialog();
                return;
            }
            // compressCurrNum counts files started in this run, so the progress text reads 2/5
            // while the second of five files is zipped.
            compressCurrNum = compressCurrNum + 1;
            try {
                AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a020") + compressCurrNum + "/" + compressAllNum + "｜" + waitSecond + "s");
            } catch (Exception e) {
                Log.d("AlertDialogUtils", "已关闭");
            }

            Set taskset = taskMap.keySet();
            Iterator it = taskset.iterator();
            while (it.hasNext()) {
                mzipname = (String) it.next();

                // dest is the session folder to pack and src the zip to write,
                // ZIP_DIR/name.second-column.zip; they become createZip's zipDir and zipFile.
                dest = fileDir.SESSIONS_DIR + "/" + mzipname;
                src = fileDir.ZIP_DIR + "/" + (mzipname + "." + taskMap.get(mzipname) + ".zip").trim();
            }

            Log.d("sessionDir", dest);
            Log.d("sessionFile", src);
            WarnMassage = WarnMassage + StaticConfig.langMap.get("a091") + mzipname + "\n";
            WarnMassage = WarnMassage + StaticConfig.langMap.get("a190") + "\n";
            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a091") + mzipname + "\n";
            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a190") + "\n";
            try {
                AlertDialogUtils.setWranmsg(WarnMassage);
            } catch (Exception e) {
                Log.d("AlertDialogUtils", "uploadclick---" + e);
            }

            // Restarting the timer and zeroing waitSecond makes the shown seconds count time spent
            // on the current file.
            stopZipTimer();
            startZipTimer();
            waitSecond = 0;
            // An empty name arises only from an entry without a key; it is counted as a failure
            // and the next item is taken.
            if (dest.equals("")) {
                Log.e("Makezip", "Makezip: 压缩失败：文件名为空");
                errorlog.writelog("MakezipMakezip: 压缩失败：文件名为空");
                WarnMassage = WarnMassage + StaticConfig.langMap.get("a023") + compressCurrNum + "---" + StaticConfig.langMap.get("a021") + "\n";
                WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a023") + compressCurrNum + "---" + StaticConfig.langMap.get("a021") + "\n";
                compressfailNum = compressfailNum + 1;
                Makezip(taskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
            }


            // The finish count grows only when zipping succeeds and the line is rewritten to
            // compress; a failed rewrite leaves the line at end, so a later run zips that session
            // again.
            if (createZip(dest, src, mzipname)) {
                if (changesigntaskfile(mzipname, "compress")) {

                    //压缩成功后，下标+1//
                    compressfinishNum = compressfinishNum + 1;
                    Makezip(taskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);

                } else {
                    WarnMassage = WarnMassage + StaticConfig.langMap.get("a022") + "\n";
                    WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a022") + "\n";
                    Makezip(taskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                }
            } else {
                Log.e("Makezip", "Makezip: 压缩失败");
                WarnMassage = WarnMassage + StaticConfig.langMap.get("a023") + compressCurrNum + "---" + StaticConfig.langMap.get("a024") + "\n";
                WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a023") + compressCurrNum + "---" + StaticConfig.langMap.get("a024") + "\n";
                compressfailNum = compressfailNum + 1;
                Makezip(taskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);

            }

        } catch (Exception e) {
            // Any exception, including one from createZip, counts as a failed zip and the chain
            // moves to the next item.
            Log.e("Makezip", "Makezip: 压缩失败---" + e);
            errorlog.writelog("beforeMakezip---" + e);
            WarnMassage = WarnMassage + StaticConfig.langMap.get("a023") + compressCurrNum + "---" + StaticConfig.langMap.get("a024") + "\n";
            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a023") + compressCurrNum + "---" + StaticConfig.langMap.get("a024") + "\n";
            compressfailNum = compressfailNum + 1;
            Makezip(taskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
        }

    }

    /**
     * Moves every entry of LOG_DIR into the session's log folder, creating it if absent; since the
     * files are renamed, not copied, each log ends up in the next session zipped. renameTo results
     * are not checked.
     */
    private void moveLogfiles(String sessionDir) {
        File logs = new File(sessionDir + "/log");
        if (!logs.exists()) {
            logs.mkdir();
        }

        File logFiles = new File(fileDir.LOG_DIR + "/");

        if (logFiles.exists()) {
            File[] logfiles = logFiles.listFiles();
            if (logfiles != null && logfiles.length > 0) {
                for (File file : logfiles) {
                    file.renameTo(new File(logs + "/" + file.getName()));
                }
            }
        }
    }

    /**
     * Copies the user's questionnaire files, when present, into the session folder, leaving the
     * originals in place for later sessions; copy failures are ignored.
     */
    private void moveQuestionfiles(String sessionDir) {
        File question = new File(fileDir.CONFIGDIR + StaticConfig.speakeruid + "_" + StaticConfig.areaVerson + "_question.txt");
        File questionother = new File(fileDir.CONFIGDIR + StaticConfig.speakeruid + "_" + StaticConfig.areaVerson + "_questionOther.txt");
        if (question.exists()) {
            try {
                copyFile(question, new File(sessionDir + "/" + question.getName()));
            } catch (Exception e) {
                ;
            }

        }

        if (questionother.exists()) {
            try {
                copyFile(questionother, new File(sessionDir + "/" + questionother.getName()));
            } catch (Exception e) {
                ;
            }

        }

    }

    /**
     * Streams the file through a 1 KiB buffer, overwriting any existing target, and closes both
     * streams in finally.
     */
    private static void copyFile(File fromFile, File toFile) throws IOException {

        InputStream ins = null;
        OutputStream out = null;
        try {
            ins = new FileInputStream(fromFile);
            out = new FileOutputStream(toFile);
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = ins.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
        } finally {
            ins.close();
            out.close();
        }


    }

    /**
     * Returns every regular file under baseDir, descending into subfolders depth first; folders
     * themselves are not listed. baseDir must be an existing folder, since listFiles() returns
     * null otherwise.
     */
    private List getSubFiles(File baseDir) {
        List ret = new ArrayList();
        File[] tmp = baseDir.listFiles();
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i].isFile()) {
                ret.add(tmp[i]);
            }
            if (tmp[i].isDirectory()) {
                ret.addAll(getSubFiles(tmp[i]));
            }
        }
        return ret;
    }

    /**
     * Builds the zip entry name by walking up from the file to the base folder, so base /s/A and
     * file /s/A/log/x.txt give log/x.txt.
     */
    private String getAbsFileName(String baseDir, File realFileName) {
        File real = realFileName;
        File base = new File(baseDir);
        String ret = real.getName();
        while (true) {

            real = real.getParentFile();
            if (real == null)
                break;
            if (real.equals(base))
                break;
            else {
                ret = real.getName() + "/" + ret;
            }
        }
        Log.d("TTTTT", ret);
        return ret;
    }

    /**
     * Zips every file under zipDir into zipFile with names relative to zipDir; returns false
     * without writing when zipDir is missing. createZip uses it to pack the session's log folder
     * into log.zip.
     */
    private boolean createTempZip(String zipDir, String zipFile) throws Exception {
        Log.e("createZip", "createZip: into");
        File dir = new File(zipDir);
        if (dir.exists()) {

            List fileList = getSubFiles(new File(zipDir));
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            int readLen = 0;
            for (int i = 0; i < fileList.size(); i++) {
                File f = (File) fileList.get(i);
                System.out.println("Adding: " + f.getPath() + "\n" + f.getName());
                errorlog.writelog("Adding: " + f.toString());
                ze = new ZipEntry(getAbsFileName(zipDir, f));
                ze.setSize(f.length());

                ze.setTime(f.lastModified());
                zos.putNextEntry(ze);
                InputStream is = new BufferedInputStream(new FileInputStream(f));
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    zos.write(buf, 0, readLen);
                }
                is.close();
                System.out.println("done...");
            }
            zos.close();
            return true;
        } else {
            Log.e("createZip", "createZip: 文件不存在");
            return false;
        }

    }

    /**
     * Prepares the session folder, packs it into zipFile and verifies the archive. It copies the
     * script and questionnaire files in, records name and size of each top-level file whose name
     * lacks log, and needs at least five such files. Images, moved logs and a log.zip are added
     * after that record, then every file in the tree is zipped. The result is true only when
     * unzipFile finds the same names and sizes.
     */
    private boolean createZip(String zipDir, String zipFile, String xmlfilename) throws Exception {
        Log.d("createZip", "createZip: into---" + zipDir);
        File dir = new File(zipDir);
        try {
            // The script from SCRIPTS_DIR is copied in before the record is taken, so it counts
            // among the checked files; a failed copy is only logged.
            copyFile(new File(fileDir.SCRIPTS_DIR + "/" + xmlfilename), new File(zipDir + "/" + xmlfilename));
        } catch (Exception e) {
            errorlog.writelog("copyFile---" + fileDir.DIR + "---拷贝文件失败");
        }
        moveQuestionfiles(zipDir);

        if (dir.exists()) {

            getSubFiles(new File(zipDir));

            File[] justlistFiles = dir.listFiles();
            Map<String, Long> filesMap = new HashMap<>();
            for (int i = 0; i < justlistFiles.length; i++) {
                String fileName = justlistFiles[i].getName().toString();
                String filetype = fileName.substring(fileName.lastIndexOf(".") + 1);
                long filelengh = justlistFiles[i].length();
                // Any name containing log is left out of the record; moved logs and log.zip arrive
                // later and unzipFile skips the same names after extraction.
                if ((filetype.equals("txt") && fileName.contains("log")) || fileName.contains("log")) {
                    Log.d("fileName", fileName);
                    Log.d("fileSize", String.valueOf(filelengh));

                } else {
                    filesMap.put(fileName, filelengh);
                    Log.d("fileSize", String.valueOf(filelengh));
                }

            }
            // Fewer than five recorded files, such as a session holding only three, fails before
            // anything is zipped and sets StaticConfig.iscompresserror.
            if (filesMap.size() >= 5) {


            } else {
                WarnMassage = WarnMassage + "count<5" + "\n";
                WarnAndErrorMassage = WarnAndErrorMassage + "count<5" + "\n";
                StaticConfig.iscompresserror = true;
                return false;
            }

            // Images whose names contain the script name without extension are copied in after the
            // record was taken; unzipFile skips png and jpg, so they do not affect the check.
            try {
                //拷贝图片//
                if (checkImageDir(xmlfilename.substring(0, xmlfilename.lastIndexOf(".")))) {
                    for (int i = 0; i < imagesName.size(); i++) {
                        copyFile(new File(fileDir.IMAGES_DIR + imagesName.get(i)), new File(zipDir + "/" + imagesName.get(i)));
                    }

                }
            } catch (Exception e) {
                errorlog.writelog("copyFile---" + fileDir.IMAGES_DIR + "---拷贝文件失败");
            }

            moveLogfiles(zipDir);
            File logDir = new File(zipDir + "/log");
            File logzip = new File(zipDir + "/log.zip");
            // The outcome is ignored; zipping goes on either way.
            if (createTempZip(logDir.toString(), logzip.toString())) {
                ;
            }
            // The outer zip is built after log.zip exists, so it holds the log folder's files,
            // log.zip and everything else under the session folder, each under its path relative
            // to the folder.
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            int readLen = 0;
            List fileList = getSubFiles(new File(zipDir));
            for (int i = 0; i < fileList.size(); i++) {
                File f = (File) fileList.get(i);

                Log.d("Adding: ", f.getPath() + "\n" + f.getName());
                errorlog.writelog("Adding: " + f.toString());
                ze = new ZipEntry(getAbsFileName(zipDir, f));
                ze.setSize(f.length());
                ze.setTime(f.lastModified());
                zos.putNextEntry(ze);
                InputStream is = new BufferedInputStream(new FileInputStream(f));
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    zos.write(buf, 0, readLen);
                }
                is.close();
                Log.d("createZip", "done...");
            }
            zos.close();
            WarnMassage = WarnMassage + StaticConfig.langMap.get("a191") + "\n";
            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a191") + "\n";
            try {
                AlertDialogUtils.setWranmsg(WarnMassage);
            } catch (Exception e) {
                Log.d("a191", "a191---" + e);
            }
            // A failed verification sets iscompresserror and returns false, so Makezip counts a
            // failure and the line stays at end.
            if (unzipFile(zipFile, filesMap)) {
                Log.d("createZip", "createZip: zip---true");
                return true;
            } else {
                Log.d("createZip", "createZip: zip---false");
                WarnMassage = WarnMassage + "zip error" + "\n";
                WarnAndErrorMassage = WarnAndErrorMassage + "zip error" + "\n";
                StaticConfig.iscompresserror = true;
                return false;
            }

        } else {
            Log.e("createZip", "createZip: 文件不存在");
            return false;
        }


    }


    /**
     * 检查子目录里是否有bo图片///
     */
    private boolean checkImageDir(String boName) {
        File sourceFile = new File(fileDir.IMAGES_DIR);
        imagesName = new ArrayList();
        if (sourceFile.exists()) {

            try {
                File[] listFiles = sourceFile.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    String fileName = listFiles[i].getName().toString();
                    if (fileName.contains(boName)) {
                        imagesName.add(fileName);
                    }
                }
            } catch (Exception e) {
                ;
            }
        }
        if (imagesName.size() > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Extracts zipFile into DIR/unziptest, emptied first, then compares the name-to-size map of
     * the extracted top-level files with createZip's record. Returns true when the maps are equal,
     * false on any difference or exception; the folder is deleted in the equal case and in the
     * exception case.
     */
    private boolean unzipFile(String sourceFile, Map sFileLength) {
        try {
            String destDir = "unziptest";
            Log.i("unzipFile", "开始解压的文件： " + sourceFile + "\n解压的目标路径：" + destDir);
            File sourcefile = new File(fileDir.DIR + destDir);
            File deletedir = new File(fileDir.DIR + destDir);
            unzipFolderDeleter.DeleteFolder(sourcefile.toString());
            if (!sourcefile.exists()) {
                sourcefile.mkdirs();
            }

            FileInputStream fis = new FileInputStream(sourceFile);

            ZipInputStream zis = new ZipInputStream(fis);

            ZipEntry ze = zis.getNextEntry();
            byte[] buffer = new byte[1024 * 1024];
            while (ze != null) {
                Log.i("unzipFile", "解压文件 入口 1： " + ze);
                if (!ze.isDirectory()) {
                    String filename = ze.getName();
                    Log.i("unzipFile", "解压文件 原来 文件的位置： " + filename);
                    // Folder parts are dropped, so log/x.txt is written as unziptest/x.txt;
                    // entries sharing a last name overwrite each other.
                    filename = filename.substring(filename.lastIndexOf("/") + 1);
                    Log.i("unzipFile", "解压文件 的名字： " + filename);

                    File file = new File(fileDir.DIR + destDir + File.separator + filename);
                    file.createNewFile();

                    FileOutputStream fos = new FileOutputStream(file);
                    int len = 0;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();

                }
                ze = zis.getNextEntry();
                Log.i("unzipFile", "解压文件 入口 2： " + ze);
            }
            zis.close();
            Log.i("unzipFile", "解压完成");

            File unzipDir = new File(fileDir.DIR + destDir);
            if (unzipDir.exists()) {
                File[] listFiles = unzipDir.listFiles();
                Map<String, Long> unzipMap = new HashMap<>();
                for (int i = 0; i < listFiles.length; i++) {
                    String fileName = listFiles[i].getName().toString();
                    String filetype = fileName.substring(fileName.lastIndexOf(".") + 1);
                    long filelengh = listFiles[i].length();
                    // Mirrors createZip's log filter and also skips png and jpg in any case,
                    // because images were copied in after the record was made.
                    if ((filetype.equals("txt") && fileName.contains("log")) || fileName.contains("log") ||
                            filetype.toLowerCase().equals("png") || filetype.toLowerCase().equals("jpg")) {
                        Log.d("fileName", fileName);
                        Log.d("fileSize", String.valueOf(filelengh));

                    } else {
                        unzipMap.put(fileName, filelengh);
                        Log.d("fileSize", String.valueOf(filelengh));
                    }

                }

                errorlog.writelog("unzipFile files length" + unzipMap);
                Log.d("unzipFile files", String.valueOf(unzipMap));
                Log.d("zipFiles", String.valueOf(sFileLength));
                // Map equality needs the same names with the same byte counts, so a wav extracted
                // at 1000 bytes against 1024 recorded fails.
                if (sFileLength.equals(unzipMap)) {
                    unzipFolderDeleter.DeleteFolder(deletedir.toString());
                    return true;
                } else {

                    return false;
                }
            }
            //删除解压目录//
            unzipFolderDeleter.DeleteFolder(deletedir.toString());
            return true;
        } catch (Exception e) {
            Log.i("unzipFile---error---", "" + e);
            File deletedir = new File(fileDir.DIR + "unziptest");
            unzipFolderDeleter.DeleteFolder(deletedir.toString());

            return false;
        }
    }


    /**
     * 压缩ProjectNum2码
     */
    private static Map<String, String> buildDic() {
        // Builds a character substitution table pairing each character of source with the
        // character at the same index in code; the loop reads code by source's index, so code must
        // be at least as long.
        Map<String, String> dic = new HashMap();
        String source = "1234567890qwertyuiopasdfghjklzxcvbnm._+-QWERTYUIOPASDFGHJKLZXCVBNM";
        String code = "zxcvbnmasdfghjklqwertyuiopASDFGHJKLPOIUYTREWQZXCVBNM0987654321-_+.";
        for (int i = 0; i < source.length(); i++) {
            dic.put(String.valueOf(source.charAt(i)), String.valueOf(code.charAt(i)));
        }

        return dic;
    }

    /**
     * 加密
     */
    private static String encryptDic(String name) {
        Map<String, String> dic = buildDic();
        StringBuilder encryname = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            // A character absent from the table gets null from the map, which StringBuilder
            // appends as the text null.
            encryname.append(dic.get(String.valueOf(name.charAt(i))));
        }
        return encryname.toString();
    }

    /**
     * 解密
     */
    private static String decryptDic(String cryptname) {
        Map<String, String> dic = buildDic();
        StringBuilder decryptname = new StringBuilder();
        for (int i = 0; i < cryptname.length(); i++) {
            String value = String.valueOf(cryptname.charAt(i));
            // Reverse lookup: every entry whose value equals the character appends its key, and a
            // character matching no value adds nothing. Each character scans the whole table.
            for (Map.Entry<String, String> entry : dic.entrySet()) {
                if (entry.getValue().equals(value)) {
                    decryptname.append(entry.getKey());
                }
            }
        }
        return decryptname.toString();
    }


    /**
     * upload参数列表///
     */
    private String getencryfileString(String mProjectNumb) {
        // Builds the plus-separated upload summary from lines at uploaded whose zip still exists
        // in ZIP_DIR: name, zip size and redo count per line, then project number, uid, user name,
        // app version and device info, with spaces removed. It also records in textNumList the
        // second name part and the running session ids for each script prefix. Returns an empty
        // string when no such line exists.
        String filestring = "";
        File ifileUpload = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNumb + "_uploaded.txt");

        File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNumb + "_start.txt");
        File ifilend = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNumb + "_end.txt");
        String filename = ProjectTryUseUtil.checkuasetaskfile(ifilstart, ifilend, ifileUpload);
        if (filename == null || filename.length() == 0) {
            return filestring;
        }

        try {
            FileReader fileReader = new FileReader(filename);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            String sessionid = "";
            while ((line = reader.readLine()) != null) {
                String[] s = line.trim().split("\t");
                // Names are read as three underscore parts, as in abc_P1_3.txt: part 1 is the
                // project part here, part 0 keys textNumList and part 2 before the dot is the
                // session number. Fewer than two parts throws and the outer catch returns what was
                // built so far.
                String[] uploadNUM = s[0].split("_");
                String fuploadproject = uploadNUM[1];
                if (s[2].equals("uploaded")) {
                    ifileUpload = new File(fileDir.ZIP_DIR + "/" + s[0] + "." + s[1] + ".zip");

                    if (ifileUpload.exists()) {
                        String scriptName = s[0].substring(0, s[0].indexOf("_"));
                        String redoNum = getRedoNum(s[0], scriptName);
                        try {
                            // For abc_P1_3.txt with redo count 1 this adds 3+1+ to sessionid, so
                            // textNumList maps abc to P1_3+1+; a later line appends its pair to
                            // the same running string.
                            String sessionid_dircount = s[0].split("_")[2].split("\\.")[0] + "+" + redoNum + "+";

                            sessionid = sessionid + sessionid_dircount;
                            textNumList.put(s[0].split("_")[0], fuploadproject + "_" + sessionid);
                        } catch (Exception e) {
                            ;
                        }


                        // Adds, for example, abc_P1_3.txt+20480+1+ for a 20480-byte zip with one
                        // redo.
                        filestring = filestring + s[0] + "+" + ifileUpload.length() + "+" + redoNum + "+";

                    }

                }
            }
            if (filestring.equals("")) {
                return "";
            } else {
                filestring = filestring + mProjectNumb + "+" + StaticConfig.speakeruid + "+" + StaticConfig.usernametemp + "+" + StaticConfig.personSystemVersion + StaticConfig.areaVerson + "_" + StaticConfig.packageVERSION + "+" + StaticConfig.systemModel + "+" + StaticConfig.systemVersion;
                try {
                    filestring = filestring.replaceAll(" ", "");
                    Log.d("requestStr", filestring);
                    errorlog.writelog("requestStr" + filestring);
                } catch (Exception e) {
                    ;
                }
            }

        } catch (Exception e) {
            return filestring;
        }
        return filestring;
    }

    /**
     * Filled by getencryfileString as a side effect, keyed by the first underscore part of each
     * script name; getuploadnumhash reads it for the number's prefix and onResume empties it.
     */
    private Map<String, String> textNumList = new HashMap<>();

    /**
     * Looks up filename's redo count in CONFIGDIR/<uid>_<projectNum>_redo.txt, whose lines are
     * name, tab, count; returns 0 when the file or line is missing or unreadable.
     */
    private String getRedoNum(String filename, String projectNum) {
        File redoFile = new File(fileDir.CONFIGDIR + "/" + StaticConfig.speakeruid + "_" + projectNum + "_redo.txt");
        if (redoFile.exists()) {
            try {
                FileReader fileReader = new FileReader(redoFile);
                BufferedReader reader = new BufferedReader(fileReader);
                String line;


                while ((line = reader.readLine()) != null) {
                    String[] s = line.trim().split("\t");
                    if (filename.equals(s[0])) {
                        return s[1];
                    }
                }
            } catch (IOException e) {
                ;
            }
        }

        return "0";
    }

    /**
     * Produces the row's upload number: the summary from getencryfileString passed through the
     * substitution table and prefixed from textNumList, so a stored P1_3+1+ gives [P1][3+1+]@
     * before the text. The decrypted copy is only logged. With no textNumList entry under the
     * project number the lookup throws and the catch leaves the number unprefixed; an empty
     * summary stays empty.
     */
    private String getuploadnumhash(String mProjectNumb) {

        String uploadns = getencryfileString(mProjectNumb);
        String encrystr = encryptDic(uploadns);
        Log.d("getuploadnumhash", "encrystr: " + encrystr);
        String decrystr = decryptDic(encrystr);
        Log.d("getuploadnumhash", "decrystr: " + decrystr);

        try {
            if (!encrystr.equals("")) {
                String[] sessionNum = textNumList.get(mProjectNumb).split("_");
                encrystr = "[" + sessionNum[0] + "]" + "[" + sessionNum[1] + "]" + "@" + encrystr;
            }
        } catch (Exception e) {

        }


        return encrystr;
    }


    /**
     * upload补件//
     */

    private void uploadfiles(final BlockingQueue<Map<String, String>> uploadtaskQueue, Button uploadbtn, Button uploadnumbtn, EditText uploadnum, String mProjectNum) {

        // Uploads one queued zip per call through uploadclick, whose callbacks call back here for
        // the next, so the chain goes on in FileUploader's callbacks. The empty-queue call settles
        // the project and reports totals. Returns at once when isdialogshow has been cleared.
        if (!isdialogshow) {
            return;
        }

        String uploadzipfilepath = "";
        Map taskMap = uploadtaskQueue.poll();


        if (taskMap == null) {

            showsharedialog();
            // Success when the _end file is fully uploaded and renamed: the row gets the new
            // upload number, the copy button is enabled, the upload button becomes a finished one
            // and the list is reloaded.
            if (changeendfiletouploaded(mProjectNum)) {
                WarnMassage = WarnMassage + StaticConfig.langMap.get("a025") + "\n";
                WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a025") + "\n";
                if (checkLocalfinishProject(mProjectNum)) {
                    try {
                        AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a030"));
                        postTextchange(uploadnum, getuploadnumhash(mProjectNum), 7);
                        postbtnchange(uploadnumbtn, true, 4);
                        postbtnchange(uploadbtn, false, 5);
                        dissdialog();
                        initListview();
                    } catch (Exception e) {
                        Log.d("AlertDialogUtils", "已关闭");
                    }

                    dissdialog();

                }
            } else {
                // Otherwise the names this run queued, from the last getUpdataList, are looked up
                // in the _start file; if all are at uploaded the same success steps run, else a026
                // is reported.
                File ifilstart = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt");
                if (ifilstart.exists()) {
                    Map<String, String> startMap = new HashMap<>();
                    try {
                                FileReader fileReader = new FileReader(ifilstart);
                                BufferedReader reader = new BufferedReader(fileReader);

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    String[] s = line.trim().split("\t");
                                    startMap.put(s[0].trim(), s[2]);
                                }

                    } catch (Exception e) {
                        ;
                    }

                    boolean ischangeUpload = true;
                    for (int i = 0; i < checkEndFileLineToUploaded.size(); i++) {
                        if (!startMap.get(checkEndFileLineToUploaded.get(i)).equals("uploaded")) {
                            ischangeUpload = false;
                        }
                    }

                    if (ischangeUpload) {
                        WarnMassage = WarnMassage + StaticConfig.langMap.get("a025") + "\n";
                        WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a025") + "\n";
                        try {
                            AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a030"));
                            postTextchange(uploadnum, getuploadnumhash(mProjectNum), 7);
                            postbtnchange(uploadnumbtn, true, 4);
                            postbtnchange(uploadbtn, false, 5);
                            dissdialog();
                            initListview();
                        } catch (Exception e) {
                            Log.d("AlertDialogUtils", "已关闭");
                        }
                        dissdialog();
                    }else {
                        WarnMassage = WarnMassage + StaticConfig.langMap.get("a026") + "\n";
                        WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a026") + "\n";
                    }


                }

            }
            // Totals are added in every case, so the dialog ends with the counts of uploaded and
            // failed zips.
            WarnMassage = WarnMassage + StaticConfig.langMap.get("a027") + uploadfinishNum + "\n" + StaticConfig.langMap.get("a028") + uploadfailNum + "\n";
            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a027") + uploadfinishNum + "\n" + StaticConfig.langMap.get("a028") + uploadfailNum + "\n";
            try {
                AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a029"));
                AlertDialogUtils.setWranmsg(WarnMassage);
            } catch (Exception e) {
                Log.d("AlertDialogUtils", "已关闭---" + e);
            }

            return;
        }

        // uploadCurrNum counts zips started in this run against uploadAllNum, shown as 3/4 while
        // the third of four is sent.
        uploadCurrNum = uploadCurrNum + 1;
        try {
            AlertDialogUtils.upcircleprogressbar(0, StaticConfig.langMap.get("a031") + uploadCurrNum + "/" + uploadAllNum);
        } catch (Exception e) {
            Log.d("AlertDialogUtils", "已关闭");
        }
        Set taskset = taskMap.keySet();
        Iterator it = taskset.iterator();
        while (it.hasNext()) {
            uploadzipfilepath = (String) it.next();
        }
        WarnMassage = WarnMassage + StaticConfig.langMap.get("a032") + uploadzipfilepath + "\n";
        WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a032") + uploadzipfilepath + "\n";
        try {
            AlertDialogUtils.setWranmsg(WarnMassage);
        } catch (Exception e) {
            Log.d("AlertDialogUtils", "uploadclick---" + e);
        }

        if (uploadzipfilepath.equals("")) {
            WarnMassage = WarnMassage + StaticConfig.langMap.get("a023") + uploadCurrNum + "---" + StaticConfig.langMap.get("a033") + "\n";
            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a023") + uploadCurrNum + "---" + StaticConfig.langMap.get("a033") + "\n";
            uploadclick("", uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
        }

        // Queue keys are bare zip names, so the ZIP_DIR prefix is added here.
        uploadzipfilepath = fileDir.ZIP_DIR + "/" + uploadzipfilepath;
        uploadclick(uploadzipfilepath, uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);

    }

    /**
     * One-shot 15-minute watchdog (1000 × 60 × 15 = 900000 ms): when it fires it clears itself and
     * calls FileUploader.dissupconn(). onProgress restarts it, so it fires only after 15 minutes
     * without a progress callback.
     */
    private void startTimer() {
        if (uploadTimer == null) {
            uploadTimer = new Timer();
        }

        if (uploadTimertask == null) {
            uploadTimertask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("onPause", "startTimer");
                    stopTimer();
                    FileUploader.dissupconn();

                }
            };
            uploadTimer.schedule(uploadTimertask, 1000 * 60 * 15);
        }

    }

    /**
     * Cancels and drops both, so the next startTimer creates a new Timer.
     */
    private void stopTimer() {
        if (uploadTimertask != null) {
            uploadTimertask.cancel();
            uploadTimertask = null;
        }
        if (uploadTimer != null) {
            uploadTimer.purge();
            uploadTimer.cancel();
            uploadTimer = null;
        }
    }

    /**
     * Uploads one zip with its MD5 and names; the callbacks decide success or failure and then
     * call uploadfiles for the next item. An empty path or a missing file counts as a failure and
     * moves on at once.
     */
    private void uploadclick(String uploadzipfilepath, final BlockingQueue<Map<String, String>> uploadtaskQueue, Button uploadbtn, Button uploadnumbtn, EditText uploadnum, String mProjectNum) {
        if (uploadzipfilepath.equals("")) {
            Log.d("UPLOAD", "uploadclick: uploadzipfilepath==null");
            uploadfailNum = uploadfailNum + 1;
            uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
            return;
        }
        final File uploadzipfile = new File(uploadzipfilepath);
        if (!uploadzipfile.exists()) {
            WarnMassage = WarnMassage + StaticConfig.langMap.get("a019") + "\n";
            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a019") + "\n";
            Log.d("UPLOAD", "uploadclick: uploadzipfilepath==null");
            uploadfailNum = uploadfailNum + 1;
            uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
            return;
        }
        String MD5str = "";
        MD5tools md5 = new MD5tools();
            Log.d("UPLOAD", "uploadclick: " + uploadzipfilepath);
            MD5str = md5.runMD5tool(uploadzipfilepath);


        int MD5strlength = MD5str.length();
        // Left-pads the MD5 text to 32 characters, so a 30-character result gets two leading
        // zeros; longer text is left as it is.
        for (int i = 0; i < (32 - MD5strlength); i++) {
            MD5str = "0" + MD5str;
        }


        // The same fields go both into this map and into the query string of the request URL.
        Map map = new HashMap();
        map.put("ProjectNo", StaticConfig.ProjectNUM);
        map.put("ZipName", uploadzipfile.getName());
        map.put("Md5", MD5str);

        // For abc_1.txt.2.zip the first part abc_1 gives ScriptName abc_1.txt, the task-file name
        // of the line.
        String[] zipname = uploadzipfile.getName().split("\\.");
        map.put("ScriptName", zipname[0] + ".txt");
        map.put("Uid", StaticConfig.speakeruid);

        Log.d("UPLOAD", "MD5str: " + MD5str);
        // The watchdog starts before the request, so a connection that never reports progress is
        // still dropped after 15 minutes.
        startTimer();
        FileUploader.upload(StaticConfig.verurl + "api/AsrFile/Upload?ProjectNo=" + StaticConfig.ProjectNUM + "&ZipName=" + uploadzipfile.getName() + "&Md5=" + MD5str + "&ScriptName=" + zipname[0] + ".txt" + "&Uid=" + StaticConfig.speakeruid, uploadzipfile, map, new FileUploader.FileUploadListener() {
            @Override
            public void onProgress(long fileUploaded, double percent) {
                stopTimer();
                startTimer();
                // percent is a 0-to-1 fraction turned into a ring angle: 0.5 gives angle 180 and
                // 18000/360 = 50.00 percent; 0.333 gives angle 119, shown as 33.06. The angle is
                // truncated before the percent is rounded to two places.
                double per = percent * 360;
                try {
                    int startAngle = (int) (per);
                    long result1 = startAngle * 100;
                    BigDecimal bg = new BigDecimal(Double.toString(result1));
                    double progress = bg.divide(new BigDecimal(Double.toString(360)), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    AlertDialogUtils.upcircleprogressbar(startAngle, StaticConfig.langMap.get("a034") + uploadCurrNum + "/" + uploadAllNum + "：" + progress + "%");
                    // Only a full angle of 360 gives exactly 100.00, which adds the a192 line.
                    if (progress == 100.00) {
                        WarnMassage = WarnMassage + StaticConfig.langMap.get("a192") + "\n";
                        WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a192") + "\n";

                        try {
                            AlertDialogUtils.setWranmsg(WarnMassage);
                        } catch (Exception e) {
                            Log.d("a192", "a192---" + e);
                        }

                    }

                } catch (Exception e) {
                    Log.d("AlertDialogUtils", "已关闭");
                }
            }

            // A 200 reply counts as success only when code is 0, result is true, fileSize equals
            // the local zip's length and the line is rewritten to uploaded; every other outcome
            // adds one failure and goes on to the next zip.
            @Override
            public void onFinish(int statusCode, String response, Map<String, List<String>> header) {
                Log.i("onFinish---", "res---" + response);
                File uploadnumfile = new File(fileDir.CONFIGDIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_redo.txt");

                stopTimer();
                if (statusCode == 200) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String isupok = jsonObject.getString("code");
                        Log.i("onFinish---", "isupok---" + isupok);
                        // On code 0 the script's count in the project's redo file is raised by one
                        // before the result is checked. A missing redo file ends that step in the
                        // IOException catch; a non-numeric count throws NumberFormatException into
                        // the outer catch, which counts a failure.
                        if (isupok.equals("0")) {
                            try {
                                FileReader fileReader = new FileReader(uploadnumfile);
                                BufferedReader reader = new BufferedReader(fileReader);
                                String line;
                                Map<String, String> changemap = new HashMap<>();
                                while ((line = reader.readLine()) != null) {
                                    String[] s = line.trim().split("\t");
                                    changemap.put(s[0].trim(), s[1]);
                                }
                                FileWriter fw = new FileWriter(uploadnumfile, false);
                                ArrayList<String> signArray = new ArrayList();
                                for (String change : changemap.keySet()) {
                                    signArray.add(change);

                                }
                                if (signArray.size() > 1) {
                                    Collections.sort(signArray);
                                }
                                for (String change1 : signArray) {
                                    if (change1.equals(zipname[0] + ".txt")) {
                                        int changtag = Integer.parseInt(changemap.get(change1)) + 1;

                                        fw.write(change1.trim() + "\t" + changtag + "\n");
                                    } else {
                                        fw.write(change1.trim() + "\t" + changemap.get(change1) + "\n");
                                    }
                                }

                                fw.close();

                            } catch (IOException e) {
                                ;
                            }

                            if (jsonObject.getBoolean("result")) {
                                long serverfilesize = jsonObject.getLong("fileSize");
                                if (uploadzipfile.length() == serverfilesize) {
                                    String[] zipname = uploadzipfile.getName().split("\\.");
                                    // The task line, matched by name, moves from compress to
                                    // uploaded; these states drive the button text and the final
                                    // check in uploadfiles.
                                    if (changesigntaskfile(zipname[0] + ".txt", "uploaded")) {
                                        WarnMassage = WarnMassage + StaticConfig.langMap.get("a030") + "\n";
                                        WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a030") + "\n";
                                        uploadfinishNum = uploadfinishNum + 1;
                                        uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                                    } else {
                                        Log.e("UPLOAD", "uploadclick: onFinish==状态记录失败");
                                        WarnMassage = WarnMassage + StaticConfig.langMap.get("a035") + "\n";
                                        WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a035") + "\n";
                                        uploadfailNum = uploadfailNum + 1;
                                        uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                                    }

                                } else {
                                    Log.e("UPLOAD", "uploadclick: onFinish==服务器与本地文件大小不一致");
                                    WarnMassage = WarnMassage + StaticConfig.langMap.get("a036") + "\n";
                                    WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a036") + "\n";
                                    uploadfailNum = uploadfailNum + 1;
                                    uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                                }

                            } else {
                                Log.e("UPLOAD", "uploadclick: onFinish==" + jsonObject.getString("message"));
                                // A false result replaces the shown warning text with the server's
                                // message instead of appending to it.
                                WarnMassage = jsonObject.getString("message") + "\n";
                                WarnAndErrorMassage = jsonObject.getString("message") + "\n";
                                uploadfailNum = uploadfailNum + 1;
                                uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                            }

                        } else {
                            Log.e("onFinish---", "fail---" + isupok);
                            WarnMassage = WarnMassage + StaticConfig.langMap.get("a092") + jsonObject.getString("message") + "\n";
                            WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a092") + jsonObject.getString("message") + "\n";
                            uploadfailNum = uploadfailNum + 1;
                            uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                        }

                    } catch (Exception e) {
                        Log.e("onFinish---", "fail---" + e);
                        WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a080") + e.toString() + "\n";
                        uploadfailNum = uploadfailNum + 1;
                        uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                    }
                } else {
                    // Non-200 status: the shown text carries the fixed code 999, while
                    // WarnAndErrorMassage keeps the real status.
                    AlertDialogUtils.setvisibility();
                    Log.e("onFinish---", "fail---" + statusCode);
                    WarnMassage = WarnMassage + StaticConfig.langMap.get("a037") + "\n" + "code:" + "999" + "\n";
                    WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a037") + "\n" + "code:" + statusCode + "\n";
                    uploadfailNum = uploadfailNum + 1;
                    uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);
                }


            }

            // A transport failure counts one failure; the chain moves on only while isCloseDialog
            // is false, so once it is set no further zip is sent from here.
            @Override
            public void onFail(int errorCode, String errorInfo) {

                Log.e("onFail---", "fail:" + errorCode);
                stopTimer();
                WarnMassage = WarnMassage + StaticConfig.langMap.get("a037") + "\n" + "code:" + "999" + "\n";
                WarnAndErrorMassage = WarnAndErrorMassage + StaticConfig.langMap.get("a037") + "\n" + "code:" + errorCode + "\n" + "error:" + errorInfo + "\n";
                uploadfailNum = uploadfailNum + 1;
                if (!isCloseDialog) {
                    uploadfiles(uploadtaskQueue, uploadbtn, uploadnumbtn, uploadnum, mProjectNum);

                }

            }
        });
    }


    /**
     * Opens the non-cancelable loading dialog only when none is showing, sized to 1/1.4 of the
     * screen width and 1/6 of the height, e.g. 771 by 320 pixels on a 1080 by 1920 screen.
     * dialogMessage keeps its text view for what 1.
     */
    private void reloadDialog() {

        if (dialog == null || (dialog != null && !dialog.isShowing())) {
            dialog = new AlertDialog.Builder(getContext()).create();
            dialog.show();
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setContentView(R.layout.reloaddialog);
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                window.setLayout((int) (screenWidth / 1.4), screenHeight / 6);
                dialogMessage = window.findViewById(R.id.reloadText);
                dialogMessage.setText(StaticConfig.langMap.get("a077"));
            }
        }


    }

    /**
     * Non-cancelable failure dialog whose button retries the whole load through initListview
     * before closing itself; each call builds a new dialog.
     */
    private void loadfailDialog() {
        loadfaildialog = new AlertDialog.Builder(getContext()).create();
        loadfaildialog.show();
        loadfaildialog.setCancelable(false);
        Window window = loadfaildialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.loadfaildialog);
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            window.setLayout((int) (screenWidth / 1.4), screenHeight / 6);
            TextView dialogMessage = window.findViewById(R.id.loadfailText);
            dialogMessage.setText(StaticConfig.langMap.get("a073"));
            Button dissbtn = window.findViewById(R.id.loadfailBtn);
            dissbtn.setText(StaticConfig.langMap.get("a074"));
            dissbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initListview();
                    loadfaildialog.dismiss();
                }
            });
        }

    }

    /**
     * Shows the report from checkuidandprojects in a scrollable text view; its button sends
     * encrystring, the upload number, through the system share chooser and closes the dialog.
     */
    private void fenxangdialog(String mProjectNum, String encrystring) {

        final AlertDialog fenxangokdialog = new AlertDialog.Builder(getContext()).create();
        fenxangokdialog.show();


        Window window = fenxangokdialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.fenxiangdailog);
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            window.setLayout((int) (screenWidth / 1.2), screenHeight / 2);

            TextView tagText = window.findViewById(R.id.fenxiangtagText);
            tagText.setMovementMethod(new ScrollingMovementMethod());
            String pcheckfiles = checkuidandprojects(mProjectNum);
            tagText.setText(StaticConfig.langMap.get("a013") + "\n" + pcheckfiles);

            Button dissbtn = window.findViewById(R.id.fenxiangtagBtn);
            dissbtn.setText(StaticConfig.langMap.get("a115"));
            dissbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareuploadTag(getContext(), encrystring);
                    fenxangokdialog.dismiss();
                }
            });
        }
    }


    /**
     * Matches file names that begin with <uid>_<project> and end in .txt, such as the project's
     * _start, _end and _uploaded files.
     */
    private boolean isMyProjectNum(String checkfilename, String mProjectNum) {
        Pattern pattern = Pattern.compile("^" + StaticConfig.speakeruid + "_" + mProjectNum + ".*?\\.txt$");
        Matcher matcher = pattern.matcher(checkfilename);
        return matcher.matches();
    }

    /**
     * Reads the file's trimmed lines; a missing file gives an empty list and a read error keeps
     * the lines read so far.
     */
    private ArrayList<String> getcheckfilelist(File checkfile) {

        ArrayList<String> tagArrayList = new ArrayList<>();
        if (checkfile.exists()) {
            try {
                FileReader fileReader = new FileReader(checkfile);
                BufferedReader reader = new BufferedReader(fileReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    tagArrayList.add(line.trim());
                }


            } catch (Exception e) {
                Log.d("getcheckfilelist", "---" + checkfile.getName());
            }

        }
        return tagArrayList;
    }


    /**
     * Turns one task line into a report line by its status; start, recording and end also get
     * checkrecordingfile's findings, while uploaded, compress and unknown statuses get only a
     * label.
     */
    private String getsignfiletag(String tagline) {
        String[] tags = tagline.trim().split("\t");

        if (tags[2].equals("uploaded")) {
            return "—" + tags[0] + StaticConfig.langMap.get("a128") + "\n";

        } else if (tags[2].equals("recording")) {
            String mheaertext = "—" + tags[0] + StaticConfig.langMap.get("a132") + "\n";
            return mheaertext + "\n" + checkrecordingfile(tags[0], "recording");
        } else if (tags[2].equals("start")) {
            String mheaertext = "—" + tags[0] + StaticConfig.langMap.get("a133") + "\n";
            return mheaertext + "\n" + checkrecordingfile(tags[0], "start");
        } else if (tags[2].equals("compress")) {
            return "—" + tags[0] + StaticConfig.langMap.get("a134") + "\n";
        } else if (tags[2].equals("end")) {
            String mheaertext = "—" + tags[0] + StaticConfig.langMap.get("a135") + "\n";
            return mheaertext + "\n" + checkrecordingfile(tags[0], "end");
        } else {
            return "—" + tags[0] + StaticConfig.langMap.get("a136") + "\n";
        }


    }

    /**
     * Lists the session's missing or empty files: the script always, plus xml, seg and wav once
     * the status is recording or end. For script abc.txt they are
     * SESSIONS_DIR/abc.txt/abc.txt.xml, abc.seg and abc.wav.
     */
    private String checkrecordingfile(String scriptName, String status) {
        String errorInfo = "";
        File scriptfile = new File(fileDir.SCRIPTS_DIR + "/" + scriptName);
        File xmlfile = new File(fileDir.SESSIONS_DIR + "/" + scriptName + "/" + scriptName + ".xml");
        File segFile = new File(fileDir.SESSIONS_DIR + "/" + scriptName + "/" + scriptName.replace(".txt", ".seg"));
        File wavFile = new File(fileDir.SESSIONS_DIR + "/" + scriptName + "/" + scriptName.replace(".txt", ".wav"));

        if (!(scriptfile.exists() && scriptfile.length() > 0)) {
            errorInfo = errorInfo + "——" + scriptName + StaticConfig.langMap.get("a137") + "\n";
        }

        if (status.equals("recording") || status.equals("end")) {
            if (!(xmlfile.exists() && xmlfile.length() > 0)) {
                errorInfo = errorInfo + "——" + scriptName + StaticConfig.langMap.get("a138") + "\n";
            }

            if (!(segFile.exists() && segFile.length() > 0)) {
                errorInfo = errorInfo + "——" + scriptName + StaticConfig.langMap.get("a139") + "\n";
            }

            if (!(wavFile.exists() && wavFile.length() > 0)) {
                errorInfo = errorInfo + "——" + scriptName + StaticConfig.langMap.get("a140") + "\n";
            }
        }
        return errorInfo;

    }


    /**
     * Builds the share dialog's report over the project's task files in USERTASK_DIR: an _uploaded
     * file gets one line, _end and other files add a line per task through getsignfiletag. The
     * -a131-up1 to up3 suffixes tell apart no matching file, an empty folder and a null listing. A
     * missing USERTASK_DIR gives an empty report.
     */
    private String checkuidandprojects(String mProjectNum) {
        String checkList = "";
        File checkDirfile = new File(fileDir.USERTASK_DIR + "/");
        if (checkDirfile.exists()) {
            File[] checkfiles = checkDirfile.listFiles();
            if (checkfiles != null) {
                if (checkfiles.length > 0) {
                    boolean ifhasfiles = false;
                    checkList = checkList + StaticConfig.langMap.get("a148") + "\n";
                    for (File checkfile : checkfiles) {
                        Log.d("usertaskfile--", checkfile.getName());
                        if (isMyProjectNum(checkfile.getName(), mProjectNum)) {
                            // File names are split as uid, project and suffix, so u_P1_end.txt
                            // gives P1 and end.txt.
                            String[] UidandProjects = checkfile.getName().split("_");

                            if (UidandProjects[2].equals("uploaded.txt")) {
                                checkList = checkList + UidandProjects[1] + StaticConfig.langMap.get("a128") + "\n";
                            } else if (UidandProjects[2].equals("end.txt")) {
                                checkList = checkList + UidandProjects[1] + StaticConfig.langMap.get("a129") + "\n";
                                ArrayList<String> listTag = getcheckfilelist(checkfile);
                                for (String tagline : listTag) {
                                    checkList = checkList + getsignfiletag(tagline) + "\n";

                                }

                            } else {
                                checkList = checkList + UidandProjects[1] + StaticConfig.langMap.get("a130") + "\n";
                                ArrayList<String> listTag = getcheckfilelist(checkfile);
                                for (String tagline : listTag) {
                                    checkList = checkList + getsignfiletag(tagline) + "\n";

                                }
                            }

                            ifhasfiles = true;
                        }

                    }
                    if (!ifhasfiles) {
                        checkList = checkList + StaticConfig.langMap.get("a131") + "-a131-up1" + "\n";
                    }

                } else {
                    checkList = StaticConfig.langMap.get("a131") + "-a131-up2" + "\n";
                }
            } else {
                checkList = StaticConfig.langMap.get("a131") + "-a131-up3" + "\n";
            }

        }
        return checkList;
    }

    /**
     * Sends the text through an ACTION_SEND chooser titled with a115; static, so it needs only a
     * Context.
     */
    public static void shareuploadTag(Context context, String tagString) {
        Intent textIntent = new Intent();
        textIntent.setAction(Intent.ACTION_SEND);
        textIntent.putExtra(Intent.EXTRA_TEXT, tagString);
        textIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(textIntent, StaticConfig.langMap.get("a115")));

    }

    /**
     * The sign-in and questionnaire screens report back here. Every result re-enables the last
     * pressed upload button and clears the dialog guard; one that an upload click waits for also
     * releases it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean clickWaiting = isShowUploadDialog;
        isShowUploadDialog = false;
        postbtnchange(uploadButton, true, 4);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 66) {
            initListview();
        } else if (resultCode == 44) {
            StaticConfig.isSignSuccess = true;
            Log.d("onActivityResult+ileend", String.valueOf(resultCode));
            errorlog.writelog("onActivityResult+changesignfileend: " + resultCode);

            // With result 44 the project's _start file is checked: if no line is still start or
            // recording, or there is no _start file, toRecordnext.changesignfileend runs. A read
            // error skips that call.
            boolean ischange=true;
            File checkfile = new File(fileDir.USERTASK_DIR+"/"+StaticConfig.speakeruid+"_"+StaticConfig.ProjectNUM+"_start.txt");
            if(checkfile.exists()){
                try {
                    FileReader fileReader = new FileReader(checkfile);
                    BufferedReader reader = new BufferedReader(fileReader);
                    String line;
                    while ((line=reader.readLine())!=null){
                        String field=line.trim().split("\t")[2];
                        if(field.equals("start")||field.equals("recording")){
                            ischange=false;
                        }
                    }
                }catch (Exception e){
                    Log.e("ToSign ToRecord",e.toString());
                    ischange=false;
                }
            }

            if(ischange){
                toRecordnext recordnext = new toRecordnext(UpdataFragment.this);
                recordnext.changesignfileend();
            }

            // Ends the sign-in wait in uploadBtnClick; mHandler is created by the first upload
            // click.
            Message msg = mHandler.obtainMessage();
            mHandler.sendMessage(msg);
        } else {
            errorlog.writelog("onActivityResult: 异常处理---" + resultCode);
            Log.d("onActivityResult", "异常处理---" + resultCode);
            // A sign-in left any other way ends the click's loop too; isSignSuccess stays false,
            // so nothing is uploaded.
            if (clickWaiting) {
                Message msg = mHandler.obtainMessage();
                mHandler.sendMessage(msg);
            }
        }
    }


    /**
     * Non-cancelable warning shown while uploadBtnClick waits in Looper.loop(); its only button
     * sends the message that ends the wait and clears the click guard, and the second button is
     * hidden.
     */
    private void showMemoryErrorDialog(final Context context, final String message) {
        final AlertDialog attentiondialog = new AlertDialog.Builder(context).create();
        attentiondialog.show();
        attentiondialog.setCancelable(false);
        Window window = attentiondialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.attentiondialog);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            window.setLayout((int) (screenWidth / 1.2), screenHeight / 2);
            TextView tagtext = window.findViewById(R.id.attentionText);
            tagtext.setText(message);
            Button confirmbtn = window.findViewById(R.id.attentionBtn);
            confirmbtn.setText(StaticConfig.langMap.get("a172"));
            confirmbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg = mHandler.obtainMessage();
                    mHandler.sendMessage(msg);
                    isShowUploadDialog = false;
                    attentiondialog.dismiss();


                }
            });

            Button disbtn = window.findViewById(R.id.dissattentionBtn);
            disbtn.setVisibility(View.GONE);

        }
    }



    /**
     * Click handler for a row's redo button; it keeps the title, used only for logging, and the
     * project number.
     */
    private class MyRedoBtnListener implements View.OnClickListener {
        private String mProjectNum;
        private String mPosition;

        public MyRedoBtnListener(String position, String projectNum, ListItemView listViewHolder) {
            this.mPosition = position;
            this.mProjectNum = projectNum;
        }

        @Override
        public void onClick(View v) {
            redoClick(mPosition, mProjectNum);
        }
    }

    /**
     * Collects the project's zip and session folder names, removes duplicates, sorts them and,
     * with two or more, appends the a171 entry last, so its index is size minus one. An empty list
     * shows the a168 toast instead of the dialog.
     */
    private void redoClick(String mPosition, String mProjectNum) {
        Log.d("redoClick mPosition", "onClick: " + mPosition);
        Log.d("redoClick mProjectNum", "onClick: " + mProjectNum);
        ArrayList redoList = new ArrayList();
        redoList.clear();
        Log.v("redoList", scanZipDir(mProjectNum).toString());
        // scanZipDir runs twice, once for the log line and once for this loop, rescanning the
        // folder each time.
        for (Object name : scanZipDir(mProjectNum).keySet()
        ) {
            redoList.add(name.toString());
        }

        for (Object name : scanSessionDir(mProjectNum).keySet()
        ) {
            redoList.add(name.toString());
        }
        Set redoSet = new HashSet<>();
        // 删除list中的重复元素
        redoSet.addAll(redoList);
        redoList.clear();
        redoList.addAll(redoSet);
        Collections.sort(redoList);
        if (redoList.size() > 1)
            redoList.add(StaticConfig.langMap.get("a171")); // 末尾添加重录所有文件项//
        Log.v("redoList", redoList.toString());
        if (redoList.size() > 0) {
            showRedoSelectDialog(getContext(), redoList, mProjectNum);
        } else {
            Toast.makeText(getContext(), StaticConfig.langMap.get("a168"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For each line of the project's task file, takes every folder in ZIP_DIR whose name before
     * its last dot contains the line's name, keyed by that shortened name; plain files are
     * skipped. A folder name without a dot makes substring throw, which ends the scan with what
     * was found.
     */
    private Map<String, String> scanZipDir(String mProjectNum) {
        mZips.clear();
        Log.d("speakeruid", StaticConfig.speakeruid);

        String filename = ProjectTryUseUtil.checkuasetaskfile(
                new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt"),
                new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt"),
                new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_uploaded.txt"));
        Log.d("getfilename", filename);
        if (filename == null || filename.length() == 0) {
            return mZips;
        }
        File mZipDir = new File(fileDir.ZIP_DIR);
        Log.d("getfilename", String.valueOf(mZipDir.exists()));
        Log.d("getfilename", String.valueOf(mZipDir.isDirectory()));
        if (mZipDir.exists()) {
            if (mZipDir.isDirectory()) {

                File[] listFiles = mZipDir.listFiles();

                errorlog.writelog("xxxscan zips dir:" + listFiles);
                Log.d("xxx", "scan zips dir:" + listFiles);

                if (listFiles == null)
                    return mZips;

                try {
                    FileReader fileReader = new FileReader(filename);
                    BufferedReader reader = new BufferedReader(fileReader);
                    String line;
                    ArrayList<String> mArrayList = new ArrayList<>();

                    while ((line = reader.readLine()) != null) {
                        mArrayList.add(line.trim());
                        String[] s = line.trim().split("\t");
                        // Each line overwrites StaticConfig.CHANNEL_NUM, so it ends as the last
                        // line's second column, the value deleteItem puts into zip names.
                        StaticConfig.CHANNEL_NUM = s[1];
                        for (File childFile : listFiles) {
                            if (childFile.isDirectory()) {
                                String zipName = childFile.getName();
                                String fileName = zipName.substring(0, zipName.lastIndexOf("."));
                                errorlog.writelog("xxxscanZipDir fileName" + fileName);
                                Log.d("xxx", "scanZipDir getName" + childFile.getName());
                                Log.d("xxx", "scanZipDir fileName" + fileName);
                                Log.d("zipDir", "mProjectNum:" + mProjectNum);
                                if (fileName.contains(s[0])) {
                                    String zipDir = childFile.getAbsolutePath();
                                    mZips.put(fileName, zipDir);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("scanZipDir", "---catch error---" + e);
                }


            }

        }
        return mZips;
    }

    /**
     * For each task line, stores a Session for every folder in SESSIONS_DIR whose name contains
     * the line's name, keyed by folder name; containment, not equality, so one line can match
     * several folders. It also overwrites StaticConfig.CHANNEL_NUM per line.
     */
    private Map<String, Session> scanSessionDir(String mProjectNum) {
        mSessions.clear();
        String filename = ProjectTryUseUtil.checkuasetaskfile(
                new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt"),
                new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt"),
                new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_uploaded.txt"));

        if (filename == null || filename.length() == 0)
            return mSessions;

        File mSessionDir = new File(fileDir.SESSIONS_DIR);
        if (mSessionDir.exists()) {
            if (mSessionDir.isDirectory()) {

                File[] listFiles = mSessionDir.listFiles();
                errorlog.writelog("xxxscan sessions dir:" + listFiles);
                Log.d("xxx", "scan sessions dir:" + listFiles);
                if (listFiles == null)
                    return mSessions;
                try {
                    FileReader fileReader = new FileReader(filename);
                    BufferedReader reader = new BufferedReader(fileReader);
                    String line;
                    ArrayList<String> mArrayList = new ArrayList<>();

                    while ((line = reader.readLine()) != null) {
                        mArrayList.add(line.trim());
                        String[] s = line.trim().split("\t");
                        StaticConfig.CHANNEL_NUM = s[1];
                        for (File childFile : listFiles) {
                            if (childFile.isDirectory()) {
                                String currDirName = childFile.getName();
                                errorlog.writelog("xxxscanSessionDir fileName" + currDirName);
                                Log.d("xxx", "scanSessionDir fileName" + currDirName);
                                Log.d("xxx", "scanSessionDir getName" + childFile.getName());
                                Log.d("sessionDir", "mProjectNum:" + mProjectNum);
                                if (currDirName.contains(s[0])) {
                                    Session tmpSession = new Session(currDirName);
                                    mSessions.put(currDirName, tmpSession);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("scanSessionDir", "---catch error---" + e);
                }
            }

        }
        return mSessions;
    }

    /**
     * Returns the project to recording state and deletes the chosen files. It renames the _end or
     * _uploaded file to _start, rewrites its lines, drops the project from the issign file, then
     * deletes every listed item or just the chosen one and reloads the list. It returns false in
     * every case.
     */
    private boolean redoRecord(Context context, ArrayList redoDataList, int position, String mProjectNum) {
        File end = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_end.txt");
        File up = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_uploaded.txt");
        File start = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + mProjectNum + "_start.txt");
        if (end.exists()) {
            end.renameTo(start);
        }
        if (up.exists()) {
            up.renameTo(start);
        }

        try {
            if (!start.exists()) {
                return false;
            }
            FileReader fileReader = new FileReader(start);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            Map<String, String> startMap = new HashMap<>();

            while ((line = reader.readLine()) != null) {
                String[] s = line.trim().split("\t");
                startMap.put(s[0].trim(), s[1] + "\t" + s[2]);
            }
            fileReader.close();
            FileWriter fw = new FileWriter(start, false);
            ArrayList<String> signArray = new ArrayList();
            for (String change : startMap.keySet()) {
                signArray.add(change);
            }
            if (signArray.size() > 1) {
                Collections.sort(signArray);
            }

            for (String change1 : signArray) {
                // The redo-all entry is recognized by its literal text in either of two languages
                // and sets every line to start. A chosen name becomes recording, any other
                // recording line goes back to start, and the rest stay.
                if (redoDataList.get(position).equals("全部重录") || redoDataList.get(position).equals("Redo all files")) {
                    String[] change_value_count = startMap.get(change1).split("\t");
                    fw.write(change1.trim() + "\t" + change_value_count[0] + "\t" + "start" + "\n");
                } else if (change1.equals(redoDataList.get(position))) {
                    String[] change_value_count = startMap.get(change1).split("\t");
                    String change_status = change_value_count[0] + "\t" + "recording";
                    fw.write(change1.trim() + "\t" + change_status + "\n");
                } else {
                    String[] s1 = startMap.get(change1).split("\t");
                    if (s1[1].equals("recording")) {
                        String change_status = s1[0] + "\t" + "start";
                        fw.write(change1.trim() + "\t" + change_status + "\n");
                    } else {
                        fw.write(change1.trim() + "\t" + startMap.get(change1) + "\n");
                    }
                }
            }
            fw.close();
        } catch (IOException e) {
            Log.d("redochangetaskfile", "error---" + e);
            return false;
        }

        Map<String, String> issignMap = new HashMap<>();

        // The project's line is dropped from CONFIGDIR/issign_<area>_<uid>.txt; all other lines
        // are written back unchanged.
        File signFile = new File(fileDir.CONFIGDIR + "issign_" + StaticConfig.areaVerson + "_" + StaticConfig.speakeruid + ".txt");
        if (signFile.exists()) {
            try {
                FileReader fileReader = new FileReader(signFile);
                BufferedReader reader = new BufferedReader(fileReader);
                String line;

                while ((line = reader.readLine()) != null) {
                    String[] s = line.trim().split("\t");
                    issignMap.put(s[0], s[1]);
                }
                fileReader.close();
                FileWriter fwSign = new FileWriter(signFile, false);

                for (String signPNum : issignMap.keySet()) {
                    if (!signPNum.equals(mProjectNum)) {
                        fwSign.write(signPNum + "\t" + issignMap.get(signPNum) + "\n");
                    }
                }
                fwSign.close();
            } catch (Exception e) {
                ;
            }

        }

        // 只有标记删除的是最后一个文件才会全部删除，其它情况都只删除标记的文件//
        if (redoDataList.size() - 1 == position) {
            // The last index is the redo-all entry when the list has two or more items; with a
            // single item index 0 is also last, so that one item is deleted. The loop passes the
            // redo-all label to deleteItem like any other name.
            boolean delAllFileVal = true;
            for (int i = 0; i < redoDataList.size(); i++) {
                if (!(deleteItem(context, redoDataList, i))) delAllFileVal = false;
            }
            if (delAllFileVal) Toast.makeText(context, StaticConfig.langMap.get("a166"), Toast.LENGTH_SHORT).show();
            initListview();
        } else {
            if (deleteItem(context, redoDataList, position)) Toast.makeText(context, StaticConfig.langMap.get("a166"), Toast.LENGTH_SHORT).show();
            initListview();
        }
        return false;
    }

    /**
     * Deletes DIR/session/<name> and DIR/zip/<name>.<CHANNEL_NUM>.zip when present; an absent path
     * counts as deleted. Returns true only when both steps succeed, otherwise shows the a167
     * toast.
     */
    private boolean deleteItem(Context context, ArrayList redoDataList, int position) {
        Log.d("redoSession", fileDir.DIR + "session/" + redoDataList.get(position));
        Log.d("redoZip", fileDir.DIR + "zip/" + redoDataList.get(position) + "." + StaticConfig.CHANNEL_NUM + ".zip");
        File redoZip = new File(fileDir.DIR + "zip/" + redoDataList.get(position) + "." + StaticConfig.CHANNEL_NUM + ".zip");
        boolean delSessionVal = true;
        boolean delZipVal = true;
        if (new File(fileDir.DIR + "session/" + redoDataList.get(position)).exists()) {
            delSessionVal = fileDeleter.deleteDirectory(fileDir.DIR + "session/" + redoDataList.get(position));
        }
        if (redoZip.exists()) {
            delZipVal = fileDeleter.DeleteFolder(fileDir.DIR + "zip/" + redoDataList.get(position) + "." + StaticConfig.CHANNEL_NUM + ".zip");
        }
        if (delSessionVal && delZipVal) {
            return true;
        } else {
            Toast.makeText(context, StaticConfig.langMap.get("a167"), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Two-step confirmation: type confirm opens a second dialog of type doubleConfirm with the
     * a170 text, and only doubleConfirm's button runs redoRecord. The cancel button just closes.
     */
    private void alertDialog(final Context context, String message, final ArrayList redoDataList, final int position, final String mProjectNum, final String type) {
        final AlertDialog attentionDialog = new AlertDialog.Builder(context).create();
        attentionDialog.show();
        attentionDialog.setCancelable(false);
        Window window = attentionDialog.getWindow();
        if (window != null) {

            window.setContentView(R.layout.attentiondialog);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            window.setLayout((int) (screenWidth / 1.2), screenHeight / 2);

            TextView tagText = window.findViewById(R.id.attentionText);
            tagText.setText(message);
            Button attentionBtn = window.findViewById(R.id.attentionBtn);
            attentionBtn.setText(StaticConfig.langMap.get("a172"));

            attentionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type.equals("confirm")) {
                        alertDialog(context, StaticConfig.langMap.get("a170"), redoDataList, position, mProjectNum, "doubleConfirm");
                    }
                    if (type.equals("doubleConfirm")) {
                        redoRecord(context, redoDataList, position, mProjectNum);
                    }
                    attentionDialog.dismiss();
                }
            });
            Button dissattentionBtn = window.findViewById(R.id.dissattentionBtn);
            dissattentionBtn.setText(StaticConfig.langMap.get("a078"));
            dissattentionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attentionDialog.dismiss();
                }
            });

        }

    }

    /**
     * Lists redoDataList in a cancelable dialog; tapping an item passes its index to the first
     * confirmation and closes the list, so redoRecord gets the same index into the same list.
     */
    public void showRedoSelectDialog(final Context context, final ArrayList redoDataList, final String mProjectNum) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(true);
        alertDialog.show();

        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.usertabledialog);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            window.setLayout((int) (screenWidth / 1.3), screenHeight / 2);
            TextView selectusertitle = window.findViewById(R.id.selectusertitle);
            selectusertitle.setHeight(screenHeight / 15);
            ListView selectltview = window.findViewById(R.id.selectuserlist);
            selectusertitle.setText(StaticConfig.langMap.get("a165"));
            ArrayAdapter arrayAdapter = new ArrayAdapter<>(context, R.layout.usertablilistview, R.id.usertableText, redoDataList);
            selectltview.setAdapter(arrayAdapter);

            selectltview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    alertDialog(context, StaticConfig.langMap.get("a169"), redoDataList, position, mProjectNum, "confirm");
                    alertDialog.dismiss();
                }
            });
        }
    }

}
