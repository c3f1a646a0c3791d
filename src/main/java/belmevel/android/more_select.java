/*
 * Runs a "more" menu screen with six image buttons plus a done button, all routed through
 * onfinishClick. Each press briefly disables the pressed button through RefushUiHandler, then
 * finishes the screen, opens another activity, shows an about dialog or starts the project-exit
 * flow. That flow runs in order: getProjectNamelist fetches the user's projects on a worker thread
 * into projectnamelist, and tuichuProject drops finished ones and opens a pick list. A
 * confirmation dialog then calls UnbindSpeakerCode, and on server success deleteProjectInfo
 * removes the project's local files. Worker threads post toasts and button changes through
 * RefushUiHandler or runOnUiThread, and texts and button images follow StaticConfig.lauguage and
 * are reapplied on every resume.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class more_select extends AppCompatActivity {
	private Button tuichubtn;
	private Button zhuxiaobtn;
	private Button guanyubtn;
	private Button shezhibtn;
	private Button bangzhubtn;
	private Button ruanjianjiancebtn;
	private TextView userinfotext;
	private TextView moreselcttitle;
	private Button moreselctbtn;
	/**
	 * Maps project number to project name for the signed-in uid; getProjectNamelist rebuilds it on
	 * a worker thread, and tuichuProject, running on that same thread, reads it to build the pick
	 * list.
	 */
	Map<String,String> projectnamelist = new HashMap<String, String>();
	/**
	 * Milliseconds between a pressed button's disable message and the queued message that enables
	 * it again, so a second tap within that window hits a disabled button.
	 */
	private static final int btnEnabledelymill = 150;

	/**
	 * Shared by all instances; deleteProjectInfo is its only user.
	 */
	private static DeleteFiles fileDeleter = new DeleteFiles();
	@SuppressLint("HandlerLeak")
	private Handler RefushUiHandler = new Handler() {
		public void handleMessage(Message msg) {
			ArrayList<Object> tmp_arrayList = new ArrayList<Object>();
				// Only what 3 carries a String, so the cast to a list is skipped for it.
				if(msg.what != 3 && msg.obj != null){
			    tmp_arrayList = (ArrayList<Object>) msg.obj;
				}
				switch (msg.what) {
					case 1:
						Button btnline = (Button) tmp_arrayList.get(0);
						Boolean btnbool =  (Boolean) tmp_arrayList.get(1);
						setbutton(btnline,btnbool);
						break;
					case 2:
						 btnline = (Button) tmp_arrayList.get(0);
						 btnbool =  (Boolean) tmp_arrayList.get(1);
						setbutton(btnline,btnbool);
						break;
					case 3:
						Toast.makeText(more_select.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
						break;
				}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so language or offline changes made while another screen was on
		// top show up here; on first launch it runs twice, once from setupView.
		inintUIBtntext();
		super.onResume();
	}

	private void setupView() {
		setContentView(R.layout.activity_more_select);

		tuichubtn = findViewById(R.id.tuichubtn);
		zhuxiaobtn = findViewById(R.id.zhuxiaobtn);
		shezhibtn = findViewById(R.id.shezhibtn);
		bangzhubtn = findViewById(R.id.bangzhubtn);
		ruanjianjiancebtn = findViewById(R.id.ruanjianjiancebtn);
		guanyubtn = findViewById(R.id.guanyubtn);
		userinfotext = findViewById(R.id.userinfotext);
		moreselcttitle = findViewById(R.id.moreselcttitle);
		moreselctbtn = findViewById(R.id.more_select_btn);
		TextView versionSettingNum = findViewById(R.id.versionsettingnum);
		String versionCodeNum = StaticConfig.personSystemVersion + StaticConfig.areaVerson +"_" + StaticConfig.packageVERSION ;
		versionSettingNum.setText(versionCodeNum);
		inintUIBtntext();
	}
	/**
	 * Hides the exit-project button when offline. Language "ZH" loads cn.txt into
	 * StaticConfig.langMap and any other value loads en.txt. Both branches then set the same keys
	 * (a051 title, with a233 in parentheses when offline; a011 on the done button; a038 before the
	 * phone text), but English picks the en-suffixed drawables.
	 */
	private void inintUIBtntext() {
		if(StaticConfig.isOfflineStatus){
			tuichubtn.setVisibility(View.GONE);
		}else{
			tuichubtn.setVisibility(View.VISIBLE);
		}
		if(StaticConfig.lauguage.equals("ZH")){
			ProjectTryUseUtil.readlang("cn.txt", more_select.this);
			selectLanguage.selectLA("ZH");
			if(StaticConfig.isOfflineStatus){
				moreselcttitle.setText(StaticConfig.langMap.get("a051")+"("+StaticConfig.langMap.get("a233")+")");
			}else{
				moreselcttitle.setText(StaticConfig.langMap.get("a051"));
			}

			moreselctbtn.setText(StaticConfig.langMap.get("a011"));
			tuichubtn.setBackgroundResource(R.drawable.fangqi);
			zhuxiaobtn.setBackgroundResource(R.drawable.zhuxiao);
			shezhibtn.setBackgroundResource(R.drawable.shezhi);
			bangzhubtn.setBackgroundResource(R.drawable.bangzhu);
			ruanjianjiancebtn.setBackgroundResource(R.drawable.ruanjianjiance);
			guanyubtn.setBackgroundResource(R.drawable.guanyu);
			userinfotext.setText("Uid" + ":" + StaticConfig.speakeruid + "\n"+ StaticConfig.langMap.get("a038")+
			StaticConfig.teledittext);
		}else{
			ProjectTryUseUtil.readlang("en.txt", more_select.this);
			selectLanguage.selectLA("EN");
			if(StaticConfig.isOfflineStatus){
				moreselcttitle.setText(StaticConfig.langMap.get("a051")+"("+StaticConfig.langMap.get("a233")+")");
			}else{
				moreselcttitle.setText(StaticConfig.langMap.get("a051"));
			}

			moreselctbtn.setText(StaticConfig.langMap.get("a011"));
			tuichubtn.setBackgroundResource(R.drawable.fangqien);
			zhuxiaobtn.setBackgroundResource(R.drawable.zhuxiaoen);
			shezhibtn.setBackgroundResource(R.drawable.shezhien);
			bangzhubtn.setBackgroundResource(R.drawable.bangzhuen);
			ruanjianjiancebtn.setBackgroundResource(R.drawable.ruanjianjianceen);
			guanyubtn.setBackgroundResource(R.drawable.guanyuen);
			userinfotext.setText("Uid" + ":" + StaticConfig.speakeruid + "\n"
					+ StaticConfig.langMap.get("a038") +
					StaticConfig.teledittext);
		}
	}

	/**
	 * Lets worker threads show a toast; numtag must be 3 for the handler to treat obj as a String.
	 */
	private void postTextchange(String stringtext,int numtag){
		Message msg = Message.obtain();
		msg.what = numtag;
		msg.obj = stringtext;
		RefushUiHandler.sendMessage(msg);
	}
	/**
	 * Queues a button state change instead of setting it directly, so it can be called from worker
	 * threads and delayed; msgwhat 1 and 2 behave the same in the handler.
	 */
	private void mpostbtnchange(Button btn, boolean ableclick, int msgwhat, int delay) {
		ArrayList<Object> tmp_arrayList = new ArrayList<Object>();
		tmp_arrayList.add(0, btn);
		tmp_arrayList.add(1,ableclick);
		Message msg = Message.obtain();
		msg.what = msgwhat;
		msg.obj = tmp_arrayList;
		RefushUiHandler.sendMessageDelayed(msg,delay);
	}
	/**
	 * Disabled buttons are drawn at 40% opacity, enabled ones fully opaque.
	 */
	private void setbutton(Button btnline, boolean ableclick) {
		btnline.setEnabled(ableclick);
		if (ableclick) {
			btnline.setAlpha(1.0f);
		} else {
			btnline.setAlpha(0.4f);
		}
	}
	/**
	 * Public with a single View argument, the form a layout onClick attribute requires. Each case
	 * posts the pressed button's disable (what 1, no delay) and then its re-enable (what 2, after
	 * 150 ms). Both are queued, so the whole click handler runs before either takes effect.
	 */
	public void onfinishClick(View v) {
		switch (v.getId()) {
			case R.id.more_select_btn:
				mpostbtnchange(moreselctbtn, false, 1, 0);
					mpostbtnchange(tuichubtn, false, 1, 0);
				Log.d("more_select_btn", "---" + "完成");
				errorlog.writelog("more_select_btn" + "---" + "完成");
				// This is the only place the caller receives result code 66.
				setResult(66);
				finish();
				break;
			case R.id.tuichubtn:
				// Both the done button and this button are disabled, but only this one is
				// re-enabled after 150 ms; the done button stays disabled until getProjectNamelist
				// or tuichuProject posts its re-enable when the network step ends.
				mpostbtnchange(moreselctbtn, false, 1, 0);
					mpostbtnchange(tuichubtn, false, 1, 0);
				Log.d("tuichubtn", "---" + "退出项目");
				errorlog.writelog("tuichubtn" + "---" + "退出项目");
				mpostbtnchange(tuichubtn, true, 2, btnEnabledelymill);
				getProjectNamelist();
				break;
			case R.id.zhuxiaobtn:
				mpostbtnchange(zhuxiaobtn, false, 1, 0);
					Log.d("zhuxiaobtn", "---" + "注销登录");
					errorlog.writelog("zhuxiaobtn" + "---" + "注销登录");
					// Clears the three StaticConfig sign-in flags, then finishes without setting a
					// result code, unlike the done button.
					StaticConfig.isIntoSignTag = false;
					StaticConfig.isSignin = false;
					StaticConfig.isIntoMainFg = false;
					mpostbtnchange(zhuxiaobtn, true, 2, btnEnabledelymill);
					finish();
				break;
			case R.id.shezhibtn:
				mpostbtnchange(shezhibtn, false, 1, 0);
					Log.d("shezhibtn", "---" + "设置");
					errorlog.writelog("shezhibtn" + "---" + "设置");
					mpostbtnchange(shezhibtn, true, 2, btnEnabledelymill);
					linkSetting();
				break;
			case R.id.bangzhubtn:
				mpostbtnchange(bangzhubtn, false, 1, 0);
				Log.d("bangzhubtn", "---" + "帮助");
				errorlog.writelog("bangzhubtn" + "---" + "帮助");
				mpostbtnchange(bangzhubtn, true, 2, btnEnabledelymill);
				startTeachHelp();
				break;
			case R.id.ruanjianjiancebtn:
				mpostbtnchange(ruanjianjiancebtn, false, 1, 0);
				Log.d("ruanjianjiancebtn", "---" + "软件检测");
				// Logs the OS release and brand plus model alongside the click before opening the
				// debug page.
				Log.d("systemRelease",android.os.Build.VERSION.RELEASE);
				Log.d("systemModel",android.os.Build.BRAND+android.os.Build.MODEL);
				errorlog.writelog("ruanjianjiancebtn" + "---" + "软件检测");
				errorlog.writelog("systemRelease---" + android.os.Build.VERSION.RELEASE);
				errorlog.writelog("systemModel---" + android.os.Build.BRAND+android.os.Build.MODEL );
				mpostbtnchange(ruanjianjiancebtn, true, 2, btnEnabledelymill);
				checkguzhang();
				break;
			case R.id.guanyubtn:
				mpostbtnchange(guanyubtn, false, 1, 0);
				Log.d("guanyubtn", "---" + "关于");
				errorlog.writelog("guanyubtn" + "---" + "关于");
				mpostbtnchange(guanyubtn, true, 2, btnEnabledelymill);
				guanyudialog();
				break;
		}

	}

	private void linkSetting(){
		Intent intent = new Intent(more_select.this, setting.class);
		startActivity(intent);
	}
	private boolean isdo(){
		return false;
	}
	private void checkguzhang(){
		Intent intent = new Intent(more_select.this, debugpage.class);
		startActivity(intent);
	}
	/**
	 * prostrArray holds project numbers and args the display names at matching indexes, so a
	 * tapped row's position picks its number. projectlist maps numbers to local task files and is
	 * passed through to the confirmation. On a 1080x1920 screen the dialog is 830x1280 px and the
	 * title 128 px tall.
	 */
	private void showProSelectDialog(final String[] prostrArray, final String[] args,final Map<String,String> projectlist){
		Log.d("showProSelectDialog", "---" + "showProSelectDialog");
		final AlertDialog alertDialog = new AlertDialog.Builder(more_select.this).create();
		// The dialog is shown before its window content is replaced, so AlertDialog's own layout,
		// installed when it is first shown, does not overwrite the custom one.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		if(window != null){
			window.setContentView(R.layout.usertabledialog);  //为获取屏幕宽、高
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int  wscreen = dm.widthPixels;  
			int hscreen = dm.heightPixels;
			window.setLayout((int)(wscreen/1.3), (int)(hscreen/1.5)); //设置宽高
			TextView title = window.findViewById(R.id.selectusertitle);
			title.setHeight(hscreen/15);
			ListView showProjectlist = window.findViewById(R.id.selectuserlist);
			title.setText(StaticConfig.langMap.get("a039"));
			ArrayAdapter<String> Adapter = new ArrayAdapter<String>(
					this, R.layout.usertablilistview,R.id.usertableText, args);
			showProjectlist.setAdapter(Adapter);

			showProjectlist.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						errorlog.writelog("showProSelectDialog" + "   " + "args[position]"+ prostrArray[position]+"projectlist:"+String.valueOf(projectlist));
						alertDialog(more_select.this, StaticConfig.langMap.get("a176"),prostrArray,position,projectlist);
						alertDialog.dismiss();
					}
				}
			);
		}else{
			Log.d("showProSelectDialog", "---" + "window==null");
			errorlog.writelog("showProSelectDialog" + "---" + "window==null");
		}

	}
	/**
	 * Confirmation for unbinding one project. It cannot be dismissed by back or outside taps, only
	 * by its two buttons; on a 1080x1920 screen it is 900x960 px.
	 */
	private void alertDialog(Context context,String message,final String[] argsStr,final int position,final Map<String,String> projectlist) {
		final AlertDialog alertAttentionDialog = new AlertDialog.Builder(context).create();
		alertAttentionDialog.show();
		alertAttentionDialog.setCancelable(false);
		Window window = alertAttentionDialog.getWindow();
		if (window != null) {
			window.setContentView(R.layout.attentiondialog);//为获取屏幕宽、高
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int  wscreen = dm.widthPixels;
			int hscreen = dm.heightPixels;
			window.setLayout((int)(wscreen/1.2), hscreen/2); //设置宽高
			TextView attentionText = window.findViewById(R.id.attentionText);
			attentionText.setText(message);
			Button attetionbtn = window.findViewById(R.id.attentionBtn);
			attetionbtn.setText(StaticConfig.langMap.get("a172"));
			attetionbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The unbind runs on its own thread, so the dialog closes at once and the
					// outcome arrives later as a toast.
					UnbindSpeakerCode(argsStr[position],projectlist);
					alertAttentionDialog.dismiss();
				}
			});
			Button dissattetionbtn = window.findViewById(R.id.dissattentionBtn);
			dissattetionbtn.setText(StaticConfig.langMap.get("a078"));
			dissattetionbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertAttentionDialog.dismiss();
				}
			});
		}

	}
	/**
	 * Runs on getProjectNamelist's worker thread after projectnamelist is filled. prostrArray is
	 * sized to all fetched projects but filled only with unfinished ones, leaving trailing nulls.
	 * The second loop walks the same unchanged key set in the same order to fill the names, so
	 * index i in both arrays is the same project. Example: keys A,B,C in that order with B
	 * finished give prostrArray [A,C,null] and names [nameA,nameC]; tapping row 1 selects C.
	 */
	private void tuichuProject(){
		// Finished projects of this uid, by number; any listed here are left out of the pick list.
		Map<String,String> projectlist = ProjectTryUseUtil.getfinishlist(StaticConfig.speakeruid);
		// Unfinished projects that have a local task file, mapped from number to file path; passed
		// on so a confirmed unbind knows which info file to delete.
		Map<String,String> allDeskProjectlist = getprojectlist();
		Log.d("tuichuProject", "projectlist" + projectlist);
		errorlog.writelog("tuichuProject" + "--" + "projectlist"+ "---" + projectlist);
		errorlog.writelog("tuichuProject" + "--" + "projectnamelist"+ "---" + projectnamelist);
		String[] tmpstrnameArray;
		if(projectnamelist != null && projectnamelist.size() != 0){
			final String[] prostrArray = new String[projectnamelist.size()];
			int stri = 0;
			Map<String,String> tmpstrnameArrayMap =new HashMap<String,String>();
			for (String keyline : projectnamelist.keySet()) {
				if (!projectlist.containsKey(keyline)) {
					prostrArray[stri] = keyline;
					Log.d("tuichuProject", "---" + "keyline"+ "---" + keyline);
					tmpstrnameArrayMap.put(keyline, projectnamelist.get(keyline));
					Log.d("tuichuProject", "---" + "projectnamelist.get(keyline)"+ "---" + projectnamelist.get(keyline));
					errorlog.writelog("tuichuProject" + "---" + "tmpstrnameArray.get(keyline)"+ "---" + projectnamelist.get(keyline));
					stri = stri + 1;
				}
			}
			errorlog.writelog("tuichuProject" + "--" + "tmpstrnameArray"+ "---" + tmpstrnameArrayMap);
			tmpstrnameArray = new String[tmpstrnameArrayMap.size()];
			 stri = 0;
			for (String keyline : projectnamelist.keySet()) {
				if (tmpstrnameArrayMap.containsKey(keyline)) {
					tmpstrnameArray[stri] = tmpstrnameArrayMap.get(keyline);
					stri = stri + 1;
				}
			}
			
			Log.d("tuichuProject", "---" + "projectnamelist"+ "---" + projectnamelist);
			Log.d("tuichuProject", "---" + "allDeskProjectlist"+ "---" + allDeskProjectlist);
			errorlog.writelog("tuichuProject" + "---" + "projectnamelist"+ "---" + projectnamelist);
			errorlog.writelog("tuichuProject" + "---" + "allDeskProjectlist"+ "---" + allDeskProjectlist);
			final String[] strnameArray = tmpstrnameArray;
			// When every fetched project is finished, no dialog or toast appears and only the
			// loading dialog is hidden.
			if(strnameArray.length > 0){
				Log.d("tuichuProject", "---" + "strnameArray"+ "---" + strnameArray[0]);
				errorlog.writelog("tuichuProject" + "---" + "strnameArray"+ "---" + strnameArray[0]);
				// Dialogs are built on the UI thread, while this method runs on a worker.
				runOnUiThread(new Runnable() {
					public void run() {
						try{
							AlertDialogUtils.hideLoadDialog();
							showProSelectDialog(prostrArray,strnameArray,allDeskProjectlist);	
						}catch(Exception e){
							Log.e("showProSelectDialog", e.toString());
						}	
						
					}
				});
		 	}
			AlertDialogUtils.hideLoadDialog();
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialogUtils.hideLoadDialog();
					Toast.makeText(more_select.this, StaticConfig.langMap.get("a177"), Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Re-enables the done button that the exit click disabled, on both branches.
		mpostbtnchange(moreselctbtn, true, 2, btnEnabledelymill);
	}
	/**
	 * Takes a user task info file whose lines are tab-separated; each line's first field is passed
	 * to DeleteFolder under the scripts, sessions and zip directories. The setting and redo files
	 * are named from the second underscore-separated field of the info file's own name: for
	 * u1_P7_x.txt that is P7, giving uid + "_P7_setting.json" and uid + "_P7_redo.txt". A missing
	 * file does nothing, and any exception ends silently with no toast.
	 */
	private void deleteProjectInfo(String infotxtnamePath){
		File f = new File(infotxtnamePath);
		BufferedReader buff;
		if(f.exists()){
			try {
				FileReader in = new FileReader(f);
				buff = new BufferedReader(in);
				String line;
				while ((line = buff.readLine()) != null) {
					line = line.trim();
					String[] args = line.split("\t");
					String ptjPath = fileDir.SCRIPTS_DIR + "/" + args[0];
					String psjPath = fileDir.SESSIONS_DIR + "/" + args[0];
					String zipFilePathStr = fileDir.ZIP_DIR + "/" + args[0];
					String[] arrProject = f.getName().split("_");
					File fSetting = new File(fileDir.SETTING_DIR + StaticConfig.speakeruid + "_" +arrProject[1]+ "_setting.json");
					File fRedoPath = new File(fileDir.CONFIGDIR + StaticConfig.speakeruid + "_" +arrProject[1]+ "_redo.txt");
					fileDeleter.DeleteFolder(ptjPath);
					fileDeleter.DeleteFolder(psjPath);
					fileDeleter.DeleteFolder(zipFilePathStr);
					if(fSetting.exists()){
						fileDeleter.deleteFile(fSetting.toString());
					}
					if(fRedoPath.exists()){
						fileDeleter.deleteFile(fRedoPath.toString());
					}
				}
				buff.close();
				// The info file itself is removed only after all its lines are read. The a093
				// toast then goes through the handler because this runs on the unbind thread.
				fileDeleter.DeleteFolder(infotxtnamePath);
				
				postTextchange(StaticConfig.langMap.get("a093"),3);
			}catch(Exception e){
			}
		}
	 }
	 /**
	  * Scans the user task directory for this uid's .txt files and keys each by the trimmed second
	  * underscore-separated field of its name, skipping projects in the finished list. Returns an
	  * empty map when the directory is missing or empty.
	  */
	 private Map<String,String> getprojectlist(){
		 Map<String,String> projectlistMap = new HashMap<String,String>();
		 Map<String,String> donelistMap = new HashMap<String,String>();
		donelistMap =  ProjectTryUseUtil.getfinishlist(StaticConfig.speakeruid);
			 File f = new File(fileDir.USERTASK_DIR+"/");
			 if(f.exists()){
				 File[] filelist = f.listFiles();
				if(filelist != null && filelist.length > 0){
					for (File file : filelist) {
						Log.d("usertaskfile--", file.getName());
						errorlog.writelog("usertaskfile--" + file.getName());
						if(isMyProjectNum(file.getName())){
							String[] infoarr;
							String infoStr;
							infoStr = file.getName();
							infoarr = infoStr.split("_");
							if(!donelistMap.containsKey(infoarr[1].trim())){
								projectlistMap.put(infoarr[1].trim(), file.toString());
							}
						}
					}
				}
			}
		 return projectlistMap;
	 }

	/**
	 * Matches names of the form uid_anything.txt. With uid u1, u1_P7.txt matches, while u12_P7.txt
	 * and u1_P7.json do not.
	 */
	private boolean isMyProjectNum(String filename){
		boolean f = false;
		String strln = "^" + StaticConfig.speakeruid +"_" + ".*?\\.txt$";
		Pattern patternln = Pattern.compile(strln);
		Matcher matcherln = patternln.matcher(filename);
		f = matcherln.matches();
		return f;
	}
	/**
	 * Confirms the unbind with the server on a new thread. A false result from getUploadUrl shows
	 * a097 and stops before any request. The project number and uid are sent both in the query
	 * string and in a JSON body.
	 */
	private void  UnbindSpeakerCode(final String projectNo,final Map<String,String> projectlist){

		Thread updata = new Thread() {
			public void run() {
				HttpClient client = null;
				HttpEntity entity = null;
				HttpResponse response = null;
				String cameraInfo = null;
				Boolean tmpBool = false;
				tmpBool =  ProjectTryUseUtil.getUploadUrl(projectNo);
				if(!tmpBool){
					postTextchange(StaticConfig.langMap.get("a097"), 3);
					return;
				}

				String getprojectname = StaticConfig.verurl+"api/AsrFile/UnbindSpeakerCode?ProjectNO="+projectNo
						+"&Uid="+StaticConfig.speakeruid;

				    System.out.println("UnbindSpeakerCode: "+getprojectname);
						HttpParams params = new BasicHttpParams();
						// Connect and read timeouts are 300000 ms, five minutes each.
						HttpConnectionParams.setConnectionTimeout(params, 300000);
						HttpConnectionParams.setSoTimeout(params, 300000);
						client = new DefaultHttpClient(params);
					 HttpPost httpPost = new HttpPost(getprojectname);
						try {

							JSONObject jsonParam = new JSONObject();
							jsonParam.put("Uid", StaticConfig.speakeruid);
							jsonParam.put("ProjectNO", projectNo);
							Log.d("UnbindSpeakerCode: ", "JSONObjectparam" + "---" + jsonParam);
							StringEntity se = new StringEntity(jsonParam.toString(),"utf-8");
							se.setContentEncoding("UTF-8");    //发送json数据需要设置contentType
							se.setContentType("application/json");
							httpPost.setEntity(se);
							response = client.execute(httpPost);
							entity = response.getEntity();
							if (entity != null) {
								cameraInfo = EntityUtils.toString(entity, "UTF-8");
								entity.consumeContent();
							}
						    Log.d("UnbindSpeakerCode: ", "--" + cameraInfo);
							// Success needs code "0" and result true; only then are local files
							// removed, using the info file path looked up by project number in the
							// map built by getprojectlist.
							if (!cameraInfo.equals("")) {
							    JSONObject resount = new JSONObject(cameraInfo);
							    String isupok = resount.getString("code");
							    Log.d("请求成功isupok", isupok);
								boolean resultString = resount.getBoolean("result");
								Log.d("请求成功resultString", resultString + "");
								errorlog.writelog("请求成功isupok" + isupok);
								if(isupok.equals("0") && resultString){
									Log.d("UnbindSpeakerCode:", "解绑成功");
									deleteProjectInfo(projectlist.get(projectNo));
									return;
								}else{
								    // The failure text is the langMap entry keyed by the code, or
								    // the raw code when there is none; code 401 instead shows the
								    // server's message field.
								    String resultmessage = StaticConfig.langMap.get(isupok);
									if(resultmessage == null){
										resultmessage = isupok;
									}
									if(isupok.equals("401")){
										resultmessage = resount.getString("message");
									}
									postTextchange(resultmessage,3);
									Log.d("请求成功resultmessage", resultmessage);
									Log.d("获取失败", "");
									return;
								}
							}else {
								Log.d("UnbindSpeakerCode", "--获取失败");
							}
						}catch (Exception e) {
							System.out.println("UnbindSpeakerCodefail---"+e);
							errorlog.writelog("UnbindSpeakerCodefail---" + e);
							postTextchange(StaticConfig.langMap.get("a094"),3);
							Log.d("获取失败", "");
			
						}finally {
							// Runs on every exit from the try, including the returns inside it, so
							// the client's connections are released.
							client.getConnectionManager().shutdown();
						}
			}
		};
		updata.start();
	}

	private void startTeachHelp() {
		Intent intent = new Intent(more_select.this, help.class);
		startActivity(intent);
	}

	/**
	 * The about text is a040, a newline, then a041 followed by the package version.
	 */
	private void guanyudialog() {
		AlertDialogUtils.attentionAlertDialog(more_select.this,
				StaticConfig.langMap.get("a040")+"\n"+ StaticConfig.langMap.get("a041") + StaticConfig.packageVERSION,false);
	}
	/**
	 * Shows a loading dialog, then fetches the user's projects off the main thread. On errCode
	 * A200 it keeps projects whose status is "0" and hands over to tuichuProject on the same
	 * thread. Any other code, or an exception, hides the loader, toasts a004 and re-enables the
	 * done button.
	 */
	private void getProjectNamelist(){
		AlertDialogUtils.showLoadDialog(more_select.this, StaticConfig.langMap.get("a077"));
		Thread postParam = new Thread() {
			public void run() {
				get_network myget_network = new get_network();
				String getnetStr;
				getnetStr = myget_network.getUserProject(StaticConfig.speakeruid);
				try {
					JSONObject ObjectJs = new JSONObject(getnetStr);
					String isupok = ObjectJs.getString("errCode");
					Log.d("请求成功isupok", isupok);
					errorlog.writelog("请求成功isupok" + isupok);
					if(isupok.equals("A200")){
						JSONArray jsonArray = ObjectJs.getJSONArray("data");
						projectnamelist.clear();
						int row = 0;
						while (row < jsonArray.length()) {
							String project_name = jsonArray.getJSONObject(row).get("project_name").toString().trim();
							String project_no = jsonArray.getJSONObject(row).get("project_no").toString().trim();
							String project_status = jsonArray.getJSONObject(row).get("project_status").toString().trim();
							if(project_status.equals("0")){
								// projectnamelist is cleared for each list, so it holds only
								// this answer's projects.
								projectnamelist.put(project_no, project_name);
								Log.d("project_name---", project_name);
								Log.d("project_no---", project_no);
								errorlog.writelog("project_name---" + project_name);
								errorlog.writelog("project_no---" + project_no);
							}
							row++;
						}
						tuichuProject();
					}else{
						AlertDialogUtils.hideLoadDialog();
						Log.d("getProjectInfo", "---" + isupok);
						errorlog.writelog("getProjectInfo" + "---" + isupok);
						postTextchange(StaticConfig.langMap.get("a004"), 3);
						mpostbtnchange(moreselctbtn, true, 2, btnEnabledelymill);
					}
				}catch (Exception e) {
					AlertDialogUtils.hideLoadDialog();
					Log.d("getProject获取失败---", "" + e);
					errorlog.writelog("getProject获取失败---" + e);
					postTextchange(StaticConfig.langMap.get("a004"), 3);
					mpostbtnchange(moreselctbtn, true, 2, btnEnabledelymill);
				}
			}
		};
		postParam.start();
	}
	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}
}
