/*
 * Lists the projects a speaker can continue recording and starts the next recording step for the
 * one picked. When the activity is created, the fragment shows a blocking loading dialog and reads
 * the project list JSON from a config file named by area and speaker. It keeps only projects with
 * status "0" that also have a local start file, then posts the outcome to reflushUiHandler, which
 * either installs the adapter or shows a retry dialog. Each row's button goes through goonclick,
 * which opens either the page-code dialog or the project info dialog. Results returned by other
 * screens continue that flow, and several of them reload the list through initListview.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import belmevel.android.common.fileDir;
import belmevel.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

//继续录音
public class GoonFragment extends BaseFragment implements toRecordnext.toRecordnextListener{

    //所有的项目
    private ArrayList<ListItem> mList;

    //上传的集合
    private ArrayList<ListItemView> muploadsList;

    //自定义列表适配器
    private UpListViewAdapter adapter;

    //阻拦动画
    private AlertDialog dialog,loadfaildialog;

    /**
     * goontitle is the screen heading; dialogMessage is the text view inside the loading dialog,
     * which the success message later overwrites.
     */
    private TextView goontitle,dialogMessage;

    //列表控件
    private ListView uplistView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The layout must contain goontitle, goonlist, versiongoonnum and more_select_gbtn,
        // because the views are looked up from the activity once it is created.
        return inflater.inflate(R.layout.fragment_goon, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        errorlog.writelog("onCreate--GoonFragment");

        // These lookups go through getActivity() rather than the inflated view, so they find
        // whichever matching ids are in the activity's hierarchy.
        goontitle = getActivity().findViewById(R.id.goontitle);
        uplistView = getActivity().findViewById(R.id.goonlist);

        TextView versiongoonnum = getActivity().findViewById(R.id.versiongoonnum);

        // The version label joins the system version and area version directly, then adds an
        // underscore and the package version.
        versiongoonnum.setText(StaticConfig.personSystemVersion+StaticConfig.areaVerson+"_"+StaticConfig.packageVERSION);

        //创建数据源
        mList = new ArrayList<ListItem>();
        //创建上传的集合
        muploadsList = new ArrayList<ListItemView>();

        // The title has to be set before loading because inintUIBtntext writes into goontitle,
        // which was just looked up.
        inintUIBtntext();
        // The lists above must exist before this call, since loading clears and fills mList.
        initListview();

        Button more_select_gbtn = getActivity().findViewById(R.id.more_select_gbtn);
        more_select_gbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(),more_select.class);
                // Request code 11; the result codes this screen sends back are handled in
                // onActivityResult.
                startActivityForResult(intent,11);
            }
        });


    }

    /**
     * 初始化列表
     */
    private void initListview(){
        if (getActivity() != null) {
            // Posting to the UI thread lets the dialog be created there; the file read that
            // follows also runs on that thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is shown first so it covers the list while getProjectInfo runs
                    // and the handler later updates or dismisses it.
                    reloadDialog();
                    getProjectInfo();
                }
            });
        }
    }

    /**
     * 初始化文案
     */
    private void inintUIBtntext(){
        // In offline mode the heading becomes text a064 followed by text a233 in parentheses;
        // otherwise it is a064 alone.
        if(StaticConfig.isOfflineStatus){
            //离线录音中
            goontitle.setText(StaticConfig.langMap.get("a064")+"("+StaticConfig.langMap.get("a233")+")");
        }else{
            //继续录音
            goontitle.setText(StaticConfig.langMap.get("a064"));
        }
    }

    /**
     * 延时消失
     */
    private void delaydissDialog(){
        Message message = Message.obtain();
        message.what = 3;
        // The what=3 message dismisses the loading dialog after one second, so the success text
        // stays visible briefly.
        reflushUiHandler.sendMessageDelayed(message, 1000);
    }

    //获取项目列表
    private void getProjectInfo(){
        try {
            // The file name depends on the current area version and speaker uid, so each speaker
            // and area has its own cached list.
            final File ProjectlistFile = new File(fileDir.CONFIGDIR+"projectlist_"+StaticConfig.areaVerson+"_"+StaticConfig.speakeruid+".txt");
            // A missing file is not an error: the else branch clears the list and reports success,
            // which shows an empty list.
            if(ProjectlistFile.exists()){
                try {
                    FileReader fr = new FileReader(ProjectlistFile);
                    BufferedReader bf = new BufferedReader(fr);
                    String str;
                    // 按行读取字符串
                    while ((str = bf.readLine()) != null) {
                        // Each line is parsed as a whole JSON array, and mList is cleared for
                        // every line, so only the entries from the last line remain.
                        JSONArray jsonArray =  new JSONArray(str);
                        mList.clear();
                        for(int i=0;i<jsonArray.length();i++){
                            //创建JavaBean对象
                            ListItem listItem = new ListItem();

                            // get() throws when a key is missing, and the outer catch then turns
                            // the whole load into a failure message.
                            String title = jsonArray.getJSONObject(i).get("project_name").toString().trim();
                            String projectnum = jsonArray.getJSONObject(i).get("project_no").toString().trim();
                            String project_status = jsonArray.getJSONObject(i).get("project_status").toString().trim();

                            // Only status "0" counts as recordable, and the project is listed only
                            // when a local start file exists; every status-0 number is logged
                            // either way.
                            if(project_status.equals("0")){
                                //可以录音的状态
                                if(checkLocalProject(projectnum)){
                                    listItem.setTitle(title);
                                    listItem.setProjectNum(projectnum);
                                    mList.add(listItem);
                                }
                                Log.d("getProjectInfo","---"+projectnum);
                                errorlog.writelog("getProjectInfo"+"----"+projectnum);

                            }
                        }
                    }
                    bf.close();

                    // Success is posted as what=1 even when no project qualifies, so the list is
                    // rebuilt empty.
                    Message m = Message.obtain();
                    m.what = 1;
                    reflushUiHandler.sendMessage(m);

                } catch (IOException e) {
                    Log.d("获取失败---",""+e);
                    errorlog.writelog("获取失败"+"----"+e);
                    // Reading failures show text a211 and post what=2, which opens the retry
                    // dialog.
                    Toast.makeText(getContext(), StaticConfig.langMap.get("a211"), Toast.LENGTH_LONG).show();
                    Message m = Message.obtain();
                    m.what = 2;
                    reflushUiHandler.sendMessage(m);
                }
            }else{
                Log.d("getProjectInfo","---");
                errorlog.writelog("getProjectInfo"+"----");
                mList.clear();
                Message m = Message.obtain();
                m.what = 1;
                reflushUiHandler.sendMessage(m);
            }


        }catch (Exception e){
            // The outer catch also covers JSON errors from the parse above, and it reports them
            // the same way as I/O errors.
            Log.d("获取失败---",""+e);
            errorlog.writelog("获取失败"+"----"+e);
            Toast.makeText(getContext(), StaticConfig.langMap.get("a211"), Toast.LENGTH_LONG).show();
            Message m = Message.obtain();
            m.what = 2;
            reflushUiHandler.sendMessage(m);
        }
    }

    private boolean checkLocalProject(String ProjectNUM){
        // The start file lives under the user task directory and is named from the speaker uid,
        // the project number and "start".
        File localfile = new File(fileDir.USERTASK_DIR+"/"+StaticConfig.speakeruid+"_"+ProjectNUM+"_"+"start.txt");
        if(localfile.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The adapter reads mList directly, so it only reflects changes after the handler sets a new
     * adapter.
     */
    private class UpListViewAdapter extends BaseAdapter{
        @Override
        public int getCount(){
            return mList.size();
        }
        @Override
        public Object getItem(int position){
            return mList.get(position);
        }
        @Override
        public long getItemId(int position){
            return position;
        }
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(final int p, View v, ViewGroup g){
            ListItemView listItemView = null;

            // Rows are recycled: a new view is inflated and tagged with its holder only when there
            // is no view to reuse; otherwise the saved holder is reused.
            if(v == null){
                //给布局文件实例化一个视图
                v = LayoutInflater.from(getContext()).inflate(R.layout.goonitems, null);

                //创建自定义视图ListItemView的对象
                listItemView = new ListItemView();
                //初始化自定义视图中的控件
                listItemView.textView = v.findViewById(R.id.goontitle);
                listItemView.goonbtn = v.findViewById(R.id.goonbtn);
                //为自定义视图设置tag
                v.setTag(listItemView);
            }
            else{
                //获取自定义视图的tag
                listItemView = (ListItemView)v.getTag();
            }


            String title = mList.get(p).getTitle();

            // The holder is rebound on every call, so a recycled row gets its position, title and
            // button text overwritten.
            listItemView.Lposition = p;
            listItemView.textView.setText(title);
            listItemView.goonbtn.setTag("goon");
            listItemView.goonbtn.setText(StaticConfig.langMap.get("a069"));

            final String projectnum = mList.get(p).getProjectNum();
            // A fresh listener captures this row's title and project number, so a reused button
            // never keeps the previous row's project.
            listItemView.goonbtn.setOnClickListener(new MyListener(title, projectnum));

            // The holder is appended on every getView call, including for recycled views; the list
            // is only emptied when the handler reloads.
            muploadsList.add(listItemView);
            Log.d("ahandleMessage：",title);
            Log.d("ahandleMessage：",String.valueOf(muploadsList.size()));
            return v;
        }
    }

    /**
     * Although its field is called mPosition, the listener actually stores the project title, and
     * it passes that title and the project number to goonclick.
     */
    private class MyListener implements View.OnClickListener {
        private String mPosition;
        private String mProjectNum;

        public MyListener(String position,String projectnum) {
            mPosition = position;
            mProjectNum = projectnum;
        }
        @Override
        public void onClick(View v) {
            goonclick(mPosition,mProjectNum);
        }
    }

    /**
     * The button does nothing but show text a284 unless recording permission is available.
     */
    private void goonclick(String titleName, String projectNUM){
        Log.d(titleName,"onClick: "+titleName+"---"+projectNUM);
        errorlog.writelog("goonclick: "+titleName+"---"+projectNUM);

        //先判断是否录音权限可用
        if(Utils.isVoicePermission()){
            //跳转录音页面
            StaticConfig.ProjectNUM = projectNUM;

            String sessionNo = Utils.getNextSession(this);

            // An empty session string means there is no next session, so the project info dialog
            // opens directly.
            if(!sessionNo.equals("")){
                // The session number is the part after the first underscore; for example "s_7"
                // gives "7". The value must contain an underscore or index 1 throws.
                String sessionNUM = sessionNo.split("_")[1];
                String showindex = "";
                // The page-code dialog is chosen only when the session's show-code flag is "1" and
                // Utils.isTaskend reports false; every other case opens the project info dialog.
                if(!Utils.getSessionIsShowCode(sessionNo).equals("1")){
                    //不显示session页码
                    showindex = "0";
                }else{
                    if(!Utils.isTaskend(getContext())){
                        //项目没结束填写增加页码的功能
                        showindex = "1";
                    }else{
                        //项目已结束需要跳过的减少页码的功能
                        showindex = "0";
                    }

                }
                if(showindex.equals("1")){
                    AlertDialogUtils.showCodeDialog(this,sessionNUM);
                }else{
                    //出现基础信息展示框
                    AlertDialogUtils.projectINofDialog(this);
                }
            }else{
                //出现基础信息展示框
                AlertDialogUtils.projectINofDialog(this);
            }

        }else{
            Toast.makeText(getContext(), StaticConfig.langMap.get("a284"), Toast.LENGTH_LONG).show();
        }
    }

    //录音准备
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        // Result 22 repeats the next-session choice from goonclick, except that the project number
        // is not set again here.
        if (resultCode == 22) {
            Log.d("StartNextRecord","准备进入");
            errorlog.writelog("StartNextRecord"+": "+"准备进入");
            String sessionNo = Utils.getNextSession(this);
            if(sessionNo.equals("")){
                //没有下一个session，出现基础信息展示框
                AlertDialogUtils.projectINofDialog(this);
                return;
            }
            String sessionNUM = sessionNo.split("_")[1];
            String showindex = "";
            if(!Utils.getSessionIsShowCode(sessionNo).equals("1")){
                //不显示session页码
                showindex = "0";
            }else{
                if(!Utils.isTaskend(getContext())){
                    //项目没结束填写增加页码的功能
                    showindex = "1";
                }else{
                    //项目已结束需要跳过的减少页码的功能
                    showindex = "0";
                }

            }
            if(showindex.equals("1")){
                AlertDialogUtils.showCodeDialog(this,sessionNUM);
            }else{
                //出现基础信息展示框
                AlertDialogUtils.projectINofDialog(this);
            }
        }else if(resultCode == 33){
            // Result 33 starts the signing step in toRecordnext without reloading the list.
            Log.d("ToSign","准备进入");
            errorlog.writelog("ToSign"+": "+"准备进入");
            //录音框-签字流程
            new toRecordnext(this).ToSign(false);

        }else if(resultCode == 44){
            // Result 44 finishes signing through toRecordnext and then reloads the list, whose
            // contents may now be different.
            errorlog.writelog("changesignfileend"+": "+resultCode);
            //签字结束数据处理，更新列表状态
            new toRecordnext(this).changesignfileend();
            initListview();
        }else if(resultCode == 66){
            // Result 66 only reloads the list.
            initListview();
        }else{
            // Any other result code, including a cancelled activity, is logged and otherwise
            // ignored.
            errorlog.writelog("onActivityResult"+": "+"异常处理---"+resultCode);
            Log.d("onActivityResult","异常处理---"+resultCode);
            errorlog.writelog("onActivityResult"+"异常处理---"+resultCode);
        }
    }

    @Override
    public void toRecordnextComplete(boolean isSuccess) {
        errorlog.writelog("toRecordnextComplete"+":");
        // On success the hosting context is cast to Utils.recordDoneListener, so the activity must
        // implement it or a ClassCastException follows; a false result does nothing beyond
        // logging.
        if(isSuccess){
            errorlog.writelog("toRecordnextComplete"+":"+"true"+" ");
            ((Utils.recordDoneListener)getContext()).recordComplete(true);
            initListview();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The heading is refreshed on every resume, so a change to the offline flag made elsewhere
        // shows up here.
        inintUIBtntext();
    }

    //阻拦动画
    private void reloadDialog(){
        // A new loading dialog is made only when none exists or the old one is hidden, so
        // back-to-back reloads do not stack dialogs.
        if(dialog==null || (dialog!=null && !dialog.isShowing())){
            dialog = new AlertDialog.Builder(getContext()).create();
            dialog.show();
            // Setting cancelable to false means the dialog closes only when the handler dismisses
            // it.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setContentView(R.layout.reloaddialog);
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                int screeWidth = dm.widthPixels;
                int screeHeight = dm.heightPixels;
                // The dialog takes the screen width divided by 1.4 and a sixth of the height; for
                // example, 1080x1920 gives 771x320.
                window.setLayout((int) (screeWidth / 1.4), screeHeight/6);
                dialogMessage = window.findViewById(R.id.reloadText);
                dialogMessage.setText(StaticConfig.langMap.get("a077"));
            }
        }
    }

    private void loadfailDialog(){
        // A new failure dialog is created on each call, and it replaces the field reference the
        // retry button dismisses.
        loadfaildialog = new AlertDialog.Builder(getContext()).create();
        loadfaildialog.show();
        loadfaildialog.setCancelable(false);
        Window window = loadfaildialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.loadfaildialog);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int screeWidth = dm.widthPixels;
            int screeHeight = dm.heightPixels;
            window.setLayout((int) (screeWidth / 1.4), screeHeight/6);
            TextView loadfailText = window.findViewById(R.id.loadfailText);
            loadfailText.setText(StaticConfig.langMap.get("a073"));

            Button loadfailBtn = window.findViewById(R.id.loadfailBtn);
            loadfailBtn.setText(StaticConfig.langMap.get("a074"));
            // Retry starts another load, which shows a new loading dialog, and then closes this
            // failure dialog.
            loadfailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initListview();
                    loadfaildialog.dismiss();
                }
            });
        }
    }

    @SuppressLint("HandlerLeak")
    private  Handler reflushUiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Message codes: 1 means the list loaded, 2 means loading failed, and 3 is the delayed
            // dismissal of the loading dialog.
            switch (msg.what) {
                case 1:{
                    // The success text a010 is shown and the dialog closes a second later; if the
                    // dialog is not showing, only the list is rebuilt.
                    if (dialog != null && dialog.isShowing()) {
                        dialogMessage.setText(StaticConfig.langMap.get("a010"));
                        delaydissDialog();
                    }
                    errorlog.writelog("加载成功");
                    //清空上传集合
                    muploadsList.clear();
                    //创建自定义适配器
                    adapter = new UpListViewAdapter();
                    //为ListView添加适配器
                    uplistView.setAdapter(adapter);
                    // A new adapter is set instead of calling notifyDataSetChanged, so the
                    // ListView redraws every row from mList.
                    break;
                }
                // Failure closes the loading dialog first so that the failure dialog is the only
                // one left on screen.
                case 2:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    errorlog.writelog("loadfailDialog");

                    loadfailDialog();
                    break;
                case 3:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }

            }
        };

    //定义项目实体类
    private class ListItem {
        //项目标题
        private String title;
        private String projectnum;
        private Button goonbtn;
        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        public String getProjectNum(){
            return projectnum;
        }
        /**
         * Setting a project number also writes it to StaticConfig.ProjectNUM, so after loading the
         * global value holds the last listed project until goonclick sets it again.
         */
        public void setProjectNum(String projectnum){
            this.projectnum = projectnum;
            StaticConfig.ProjectNUM = this.projectnum;
        }

    }

    //自定义列表视图
    private class ListItemView {
        //项目标题
        TextView textView;
        //继续录音按钮
        Button goonbtn;
        //列表位置
        int Lposition;
    }


}
