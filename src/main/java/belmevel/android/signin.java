/*
 * Runs a two-step sign-in screen: the first step checks a typed user name with the server, and the
 * second takes the password and signs in online or, from a saved file, offline. A per-area file in
 * the config directory supplies dropdown names and offline records, and a second file holding the
 * last name and password prefills the fields. Network checks run on worker threads; button enable
 * and alpha changes go back through a main-thread Handler, and toasts go through runOnUiThread. A
 * successful sign-in fills static StaticConfig fields, rewrites both files and finishes the
 * activity. When one account maps to several users, a selection dialog calls back
 * UserSelectComplete or offlineUserSelectComplete.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;
import belmevel.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AlertDialogUtils.UserSelectListener so the user-selection dialogs can hand the chosen
 * user id back to this activity.
 */
public class signin extends Activity implements AlertDialogUtils.UserSelectListener{
	
	private Button loginBtn;
	private Button offlineLoginBtn;
	private Button laugbtn;
	private TextView signappname,signtitletext,nextStep,previousStep,nologin;
	private AutoCompleteTextView username;
	private ImageButton clearUsername,clearPassword;
	private EditText passward;
	private Button signupbtn,forgetpasswardbtn;
	private AlertDialog loadingDialog;
	private RelativeLayout usernameWrap,passwordWrap;
	/**
	 * Holds the first tab-separated field of each line in the per-area user file, with duplicates
	 * removed, and backs the name dropdown adapter.
	 */
	private ArrayList usernameArray=new ArrayList();
	/**
	 * Selects the visible step: "default" shows the user name row and "password" shows the
	 * password row; initPageStatus reads it.
	 */
	private String pageType="default";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
	}
	private void setupView() {
		errorlog.writelog("sign load！");
		setContentView(R.layout.activity_signin);
		loginBtn = findViewById(R.id.login);
		offlineLoginBtn = findViewById(R.id.offlineLogin);
		laugbtn=findViewById(R.id.laugbtn);
		signappname= findViewById(R.id.signappname);
		signtitletext= findViewById(R.id.signtitletext);
		username= findViewById(R.id.username);
		clearUsername=findViewById(R.id.clearUsername);
		passward=  findViewById(R.id.passward);
		clearPassword=findViewById(R.id.clearPassword);
		nologin= findViewById(R.id.nologin);
		signupbtn= findViewById(R.id.signupbtn);
		forgetpasswardbtn= findViewById(R.id.forgetpasswardbtn);
		previousStep= findViewById(R.id.previousStep);
		nextStep= findViewById(R.id.nextStep);
		usernameWrap= findViewById(R.id.usernameWrap);
		passwordWrap= findViewById(R.id.passwordWrap);
		nextStep.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				nextStepFun();
			}
		});
		// Must run after every findViewById above, because it sets texts on those views and then
		// calls initPageStatus.
		inintUIBtntext();
		Utils.getPermissionItem(this,this);
		// The per-area file is named from StaticConfig.areaVerson and holds one saved user per
		// line. signuser.txt holds only the last signed-in name and password.
		File signFile = new File(fileDir.CONFIGDIR+"signuser_"+ StaticConfig.areaVerson+".txt");
		File getsignFile = new File(fileDir.CONFIGDIR+"signuser.txt");
		if(signFile.exists()){
			try {
			FileReader signUserfr = new FileReader(signFile);	
			BufferedReader signbr = new BufferedReader(signUserfr);
			String signline = "";
			// Only field 0 of each line becomes a suggestion; a line without a tab contributes its
			// whole trimmed text.
			while ((signline = signbr.readLine()) != null) {
				String signline2 = signline.trim();
				String[] spstr=signline2.split("\t");
				usernameArray.add(spstr[0]);
			}						
		} catch (Exception mwxce) {
			Log.e("signIn getSignFile", mwxce.toString());
		}
	}
	// Passing the names through a HashSet drops duplicates, but the dropdown then follows the
	// set's iteration order, not the order in the file.
	if(usernameArray.size()>0){
		Set httpset = new HashSet();
        httpset.addAll(usernameArray);
        usernameArray.clear();
        usernameArray.addAll(httpset);
	}
		ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line, usernameArray);  
		 username.setAdapter(adapter); 
		 // A threshold of 1 makes suggestions appear after the first typed character.
		 username.setThreshold(1);  
		 // Each line overwrites the fields, so the last line wins. A line without a tab sets the
		 // name, then spstr[1] throws and the catch only logs it.
		 if(getsignFile.exists()){
			try {
				FileReader mwxfr = new FileReader(getsignFile);	
				BufferedReader mwbr = new BufferedReader(mwxfr);
				String mwxline = "";
				while ((mwxline = mwbr.readLine()) != null) {
					String mwxline2 = mwxline.trim();
					String[] spstr=mwxline2.split("\t");
					username.setText(spstr[0]);
					passward.setText(spstr[1]);
					clearUsername.setVisibility(View.VISIBLE);
					clearPassword.setVisibility(View.VISIBLE);
				}						
			} catch (Exception mwxce) {
				Log.e("signIn getSignFile", mwxce.toString());
			}
		}
	    // Typing in either field makes its clear button visible; clearUsernameFun and
	    // clearPasswordFun hide them again.
	    username.addTextChangedListener(new TextWatcher(){
	    	   public void afterTextChanged(Editable s) {}	    
	    	   public void beforeTextChanged(CharSequence s, int start, int count,int after){}
	    	   public void onTextChanged(CharSequence s, int start, int before, int count){	
	    		   if(!username.equals("")){
	    			   clearUsername.setVisibility(View.VISIBLE);  
	    		   }	   
	    	   }	    
	    	});
	    passward.addTextChangedListener(new TextWatcher(){
	    	   public void afterTextChanged(Editable s) {}	    
	    	   public void beforeTextChanged(CharSequence s, int start, int count,int after){}
	    	   public void onTextChanged(CharSequence s, int start, int before, int count){	
	    		   if(!passward.equals("")){
	    			   clearPassword.setVisibility(View.VISIBLE);  
	    		   }	   
	    	   }	    
	    	});
	    isErrorRefresh();

	}
	/**
	 * Three seconds after setup, a background thread checks the sign-up button's text. It is empty
	 * when the language map had no text for key a057, and in that case the activity finishes and
	 * MainActivity is started instead.
	 */
	private void isErrorRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					errorlog.writelog("signupbtn.getText isEmpty"+signupbtn.getText().toString().trim().equals(""));
					if(signupbtn.getText().toString().trim().equals("")){
						errorlog.writelog("Signupbtn.getText isEmpty！");
						signin.this.finish();
						Intent intent = new Intent(signin.this,MainActivity.class);        		
						startActivity(intent);						
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Called from setupView and again after a language switch, so it re-applies every label from
	 * StaticConfig.langMap and then the current page state. The version label joins
	 * personSystemVersion, areaVerson, "_" and packageVERSION.
	 */
	private void inintUIBtntext() {
		errorlog.writelog("inintUIBtntext");
		TextView versionsignnum= findViewById(R.id.versionsignnum);
		TextView feedBack= findViewById(R.id.feedBack);
		feedBack.setText(StaticConfig.langMap.get("a270"));
		versionsignnum.setText(StaticConfig.personSystemVersion+StaticConfig.areaVerson+"_"+ StaticConfig.packageVERSION);
        signappname.setText(StaticConfig.langMap.get("a052"));
        username.setHint(StaticConfig.langMap.get("a053"));
        passward.setHint(StaticConfig.langMap.get("a054"));
        loginBtn.setText(StaticConfig.langMap.get("a055"));
        offlineLoginBtn.setText(StaticConfig.langMap.get("a210"));
        nologin.setText(StaticConfig.langMap.get("a056"));
        signupbtn.setText(StaticConfig.langMap.get("a057"));
        forgetpasswardbtn.setText(StaticConfig.langMap.get("a058"));
        previousStep.setText(StaticConfig.langMap.get("a279"));
        nextStep.setText(StaticConfig.langMap.get("a277"));
        // Chooses drawable laug when the current language is "ZH" and langcn for any other value.
        if(StaticConfig.lauguage.equals("ZH")){
        	laugbtn.setBackgroundResource(R.drawable.laug);	
		}else{
        	laugbtn.setBackgroundResource(R.drawable.langcn);	
		}
        initPageStatus(pageType);
	}
	/**
	 * Toggles the two steps as mirror images: "default" shows the name row and next-step button,
	 * and "password" shows the password row, login, previous-step and forgot-password controls.
	 * Any other value leaves the views unchanged.
	 */
	private void initPageStatus(String pageType) {
	    if (pageType.equals("default")){
			signtitletext.setText(StaticConfig.langMap.get("a081"));
			nextStep.setVisibility(View.VISIBLE);
			usernameWrap.setVisibility(View.VISIBLE);
			passwordWrap.setVisibility(View.GONE);
			loginBtn.setVisibility(View.GONE);
			previousStep.setVisibility(View.GONE);
			forgetpasswardbtn.setVisibility(View.GONE);
		}
		else if (pageType.equals("password")){
			// The title joins text a276, the typed user name, a line break and text a278.
			signtitletext.setText(StaticConfig.langMap.get("a276")+" "+username.getText()+"\n"+StaticConfig.langMap.get("a278"));
			nextStep.setVisibility(View.GONE);
			usernameWrap.setVisibility(View.GONE);
			passwordWrap.setVisibility(View.VISIBLE);
			loginBtn.setVisibility(View.VISIBLE);
			previousStep.setVisibility(View.VISIBLE);
			forgetpasswardbtn.setVisibility(View.VISIBLE);
		}
	}
	public void clearUsernameFun(View v){
		username.setText("");
		clearUsername.setVisibility(View.GONE);
	}
	public void clearPasswordFun(View v){
		passward.setText("");
		clearPassword.setVisibility(View.GONE);
	}
	/**
	 * Shows the loading dialog, then checks the name on a worker thread. An empty name gives toast
	 * a081. A response with code 200 and a count other than "0" switches to the password step on
	 * the UI thread. Count "0" or any other code opens sign-up, and an exception gives toast a084.
	 */
	private void nextStepFun() {
		showLoadDialog();
		new Thread() {
			public void run() {
				try {
					String usernametemp = ((AutoCompleteTextView) findViewById(R.id.username)).getText().toString();
					if(usernametemp.equals("")){
						if (loadingDialog!=null){
							loadingDialog.dismiss();
						}
						runOnUiThread(new Runnable() {
        			   		 public void run() {
    	        				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a081"), Toast.LENGTH_SHORT).show();
    	        			   	 }
    	        		});
						return;
					}
					get_network get_network = new get_network();	
					String getString = get_network.signincheckuser(usernametemp);
					// The response is expected to look like {"code":200,"data":{"count":"..."}}; a
					// missing key throws and lands in the catch below.
					JSONObject jsopt = new JSONObject(getString);
					Log.d("loginin---", "code: " + jsopt.getInt("code"));
					if (jsopt.getInt("code") == 200) {
						Log.d("loginin---", "code:" + "OK");
						JSONObject data = jsopt.getJSONObject("data");
						String countuser = data.getString("count");
						Log.d("loginin---", "count---" + countuser);
						// The count is compared as the string "0", not as a number.
						if(countuser.equals("0")){
							if (loadingDialog!=null){
								loadingDialog.dismiss();
							}
							errorlog.writelog("登录失败:请先注册");
							Log.d("loginin---", "登录失败:请先注册");
							signup(null);
							return;
						}							
						if (loadingDialog!=null){
							loadingDialog.dismiss();
						}		
			   		 	// pageType is written on this worker thread and then read on the UI thread
			   		 	// by the posted initPageStatus call.
			   		 	pageType="password";
			   		 	StaticConfig.isOfflineStatus=false;
			   		 	StaticConfig.isOfflineStatus = false;
	        			runOnUiThread(new Runnable() {
	        			   		 public void run() {
	        				 	 		initPageStatus(pageType);
	        			   		 }
	        			});
			   		 	
					}else{
						if (loadingDialog!=null){
							loadingDialog.dismiss();
						}
						errorlog.writelog("登录失败:请先注册");
						Log.d("loginin---", "登录失败:请先注册");
						signup(null);
						return;
					}
				} catch (Exception e) {
					if (loadingDialog!=null){
						loadingDialog.dismiss();
					}
					errorlog.writelog("登录失败:请检查网络环境");
					Log.d("loginin---", "登录失败:请检查网络环境");
					runOnUiThread(new Runnable() {
       			   		 public void run() {
   	        				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a084"), Toast.LENGTH_SHORT).show();
   	        			   	}
   	        		});
				}
			}
		}.start();
	}
	/**
	 * Returns to the name step; the password field keeps whatever was typed.
	 */
	public void previousStep(View v){
		pageType="default";
		initPageStatus(pageType);
	}
	public void feedBackEvent(View v){
		Utils.loadfeedbackDialog(this,StaticConfig.langMap.get("a268"));
	}
	/**
	 * Builds a new dialog only when none exists or the old one is hidden, so repeated calls while
	 * it shows keep a single dialog.
	 */
	public void showLoadDialog() {
		if ( loadingDialog == null || ( loadingDialog != null && !loadingDialog.isShowing() ) ) {
			loadingDialog = new AlertDialog.Builder(this).create();
			loadingDialog.show();
			loadingDialog.setCancelable(false);
			Window window = loadingDialog.getWindow();
			if (window != null) {
				// The window content is replaced after show(). It is sized to the screen: on a
				// 1080x1920 display, 1080/1.4 gives 771 px wide and 1920/6 gives 320 px high.
				window.setContentView(R.layout.reloaddialog);
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				window.setLayout((int) (width/1.4),height/6);
				TextView reloadTex=window.findViewById(R.id.reloadText);
				reloadTex.setText(StaticConfig.langMap.get("a077"));
			}
		}
	}
	public void hideLoadDialog() {
		if ( loadingDialog != null && loadingDialog.isShowing() ) {
			loadingDialog.dismiss();
		}
	}
	/**
	 * Throws on every message it receives. A message sent to mHandler therefore makes the nested
	 * Looper.loop in register throw, which is how that loop ends.
	 */
	private static class MyHandler extends Handler {
	    @Override
	    public void handleMessage(Message message) {
	        throw new RuntimeException();
	    }
	}
	/**
	 * Public and static so other code can post to it; each register call replaces it with a fresh
	 * MyHandler.
	 */
	public static Handler mHandler;
	/**
	 * Login button handler. It starts the version check and blocks in a nested loop until a
	 * message to mHandler ends it. It then checks permissions, shows the loading dialog, disables
	 * the button and either shows toast a082 for an empty field or passes both values to loginin.
	 */
	public void register(View v){
		if (Looper.myLooper() == null) Looper.prepare();
		mHandler = new MyHandler(); 
		ProjectTryUseUtil.tryGetLatestVersion(this,this);
		try{
			// Nests on the current thread's looper and returns only through an exception. After
			// that, the version dialog is dismissed if it is still showing.
			Looper.loop();
		}catch(Exception e){
			Log.e("loopException", e.toString());
			if(ProjectTryUseUtil.testgetversiondialog!=null&&ProjectTryUseUtil.testgetversiondialog.isShowing()){
				ProjectTryUseUtil.testgetversiondialog.dismiss();
			}
		}
		if(!Utils.checkPermissionBack(this,this)){
			return;
		}else{
			showLoadDialog();
		}
		errorlog.writelog("register");
		// Disables the login button and dims it to half alpha until a later senduimsg restores it.
		senduimsg(1,loginBtn,false,0.5f);
		AutoCompleteTextView username = signin.this.findViewById(R.id.username);
		EditText passward = signin.this.findViewById(R.id.passward);
		final String usernametemp = username.getText().toString();
		final String passwordtemp = passward.getText().toString();
		if (usernametemp.equals("") || passwordtemp.equals("")) {
			hideLoadDialog();	
			senduimsg(1,loginBtn,true,1.0f);
			runOnUiThread(new Runnable() {
	 		   		 public void run() {
	 				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a082"), Toast.LENGTH_SHORT).show();
	 			   	}
	 		});
		}else{
			loginin(usernametemp, passwordtemp);
		}
	}
	/**
	 * Same field checks as register but without the version check or loading dialog, then matches
	 * the name against the saved per-area file instead of the server.
	 */
	public void offlineLogin(View v){
		if(!Utils.checkPermissionBack(this,this)){
			return;
		}
		errorlog.writelog("offlineLogin");
		senduimsg(1,offlineLoginBtn,false,0.5f);
		AutoCompleteTextView username = signin.this.findViewById(R.id.username);
		EditText passward = signin.this.findViewById(R.id.passward);
		final String usernametemp = username.getText().toString();
		final String passwordtemp = passward.getText().toString();
		if (usernametemp.equals("") || passwordtemp.equals("")) {	
			senduimsg(1,offlineLoginBtn,true,1.0f);
			runOnUiThread(new Runnable() {
	 		   		 public void run() {
	 				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a082"), Toast.LENGTH_SHORT).show();
	 			   	}
	 		});
		}else{			
			offlineLoginin(usernametemp, passwordtemp);
		}
		
	}
	/**
	 * Collects every saved line whose first field equals the typed name, keeping field 2 as id and
	 * field 3 as display name. No match gives toast a209, one match signs in directly, and several
	 * open the offline user picker.
	 */
	private void offlineLoginin(String usernametemp, String passwordtemp) {
		File getsignFile = new File(fileDir.CONFIGDIR+"signuser_"+ StaticConfig.areaVerson+".txt");
		if(getsignFile.exists()){
			ArrayList<Map<String, String>> userArray=new ArrayList<>();
			try {
				FileReader mwxfr = new FileReader(getsignFile);	
				BufferedReader mwbr = new BufferedReader(mwxfr);
				String mwxline = "";
				while ((mwxline = mwbr.readLine()) != null) {
					Map<String, String> usermap=new HashMap<>();
					String mwxline2 = mwxline.trim();
					String[] spstr=mwxline2.split("\t");			
					// Lines are trimmed and split without a limit, so trailing empty fields drop:
					// "bob\tpw\t7\tBob" gives 4 fields, id "7", name "Bob". A matching line with
					// exactly three fields makes spstr[3] throw, and the catch re-enables the
					// button without a toast.
					if(spstr.length>2){
					if(spstr[0].equals(usernametemp)){
						usermap.put("id",spstr[2]);
						usermap.put("name",spstr[3]);
						userArray.add(usermap);
					}
					}
				}
				if(userArray.size()==0){
					senduimsg(1,offlineLoginBtn,true,1.0f);
					runOnUiThread(new Runnable() {
		 		   		 public void run() {
		 				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a209"), Toast.LENGTH_SHORT).show();
		 			   	}
		 		    });
				}
                if(userArray.size()==1){
                	offlineSignin(usernametemp, passwordtemp, userArray.get(0).get("id"));
                }
                if(userArray.size()>1){
                	checkUserAlert(usernametemp, passwordtemp, userArray, String.valueOf(userArray.size()));
                }
			} catch (Exception signex) {
				Log.e("offlinegetSignFile", signex.toString());	
				senduimsg(1,offlineLoginBtn,true,1.0f);	
			}
		}else{
			senduimsg(1,offlineLoginBtn,true,1.0f);
			runOnUiThread(new Runnable() {
  		   		 public void run() {
  				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a209"), Toast.LENGTH_SHORT).show();
  			   	}
  		    });	
		}
	}
	/**
	 * Stops the ProjectTryUseUtil timer and rereads the per-area file. For each line whose field 2
	 * equals the chosen id, it compares fields 0 and 1 with the typed name and password. A match
	 * loads the profile into StaticConfig, marks offline sign-in and finishes; a mismatch gives
	 * toast a207.
	 */
	private void offlineSignin(final String usernametemp,final String passwordtemp,final String speakeruid) {
		ProjectTryUseUtil.stopTimer();
		File getsignFile = new File(fileDir.CONFIGDIR+"signuser_"+ StaticConfig.areaVerson+".txt");
		try {
			FileReader mwxfr = new FileReader(getsignFile);	
			BufferedReader mwbr = new BufferedReader(mwxfr);
			String mwxline = "";
			while ((mwxline = mwbr.readLine()) != null) {
				// Splitting with limit -1 keeps trailing empty fields, so a line ending in an
				// empty mobile field still has 11 entries.
				String[] spstr=mwxline.split("\t", -1);
				if(spstr.length>2){
				if(spstr[2].equals(speakeruid)){
					if(spstr[0].equals(usernametemp)&&spstr[1].equals(passwordtemp)){
						StaticConfig.usernametemp=usernametemp;
						StaticConfig.passwordtemp=passwordtemp;
						StaticConfig.speakeruid=speakeruid;
						// Field positions follow the order signtomain writes: 3 name, 4 birthday,
						// 5 gender, 6 city, 7 country, 8 region, 9 email, 10 mobile.
						StaticConfig.nameedittext=spstr[3];
						Log.d("signtomain---", "nameedittext: " + StaticConfig.nameedittext);
						StaticConfig.birthdayedittext=spstr[4];
						Log.d("signtomain---", "birthdayedittext: " + StaticConfig.birthdayedittext);
						StaticConfig.genderedittext=spstr[5];
						Log.d("signtomain---", "genderedittext: " + StaticConfig.genderedittext);
						StaticConfig.cityedittext=spstr[6];
						Log.d("signtomain---", "cityedittext: " + StaticConfig.cityedittext);
						StaticConfig.countryedittext=spstr[7];
						Log.d("signtomain---", "countryedittext: " + StaticConfig.countryedittext);
						StaticConfig.regionedittext=spstr[8];
						Log.d("signtomain---", "regionedittext: " + StaticConfig.regionedittext);
						StaticConfig.emailedittext=spstr[9];
						Log.d("signtomain---", "emailedittext: " + StaticConfig.emailedittext);
						StaticConfig.teledittext=spstr[10];
						Log.d("signtomain---", "teledittext: " + StaticConfig.teledittext);
						StaticConfig.isSignin=true;
						StaticConfig.isOfflineStatus=true;
			   		 	senduimsg(1,offlineLoginBtn,true,1.0f);
			   		 	Utils.getClientIp();
			   		 	// Overwrites signuser.txt with this name and password so setupView
			   		 	// prefills them next time.
			   		 	File file = new File(fileDir.CONFIGDIR+"signuser.txt");
			   			try {
			   				FileWriter fw = new FileWriter(file,false);
			   				fw.write(usernametemp + "\t" + passwordtemp + "\n");
			   				fw.close();
			   			} catch (IOException e) {
			   			}
			   			// A false result from getProjectInfo only shows toast a084; the activity
			   			// still finishes.
			   			if(!Utils.getProjectInfo()){
							Toast.makeText(this, StaticConfig.langMap.get("a084"), Toast.LENGTH_LONG).show();
						}
						this.finish();
					}else{
						senduimsg(1,offlineLoginBtn,true,1.0f);
						runOnUiThread(new Runnable() {
		  		   		 public void run() {
		  				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a207"), Toast.LENGTH_SHORT).show();
		  			   	}
						});
					}
				}
				}
			}						
		} catch (Exception signex) {
			// A saved line too short to sign in with counts as no offline record.
			senduimsg(1,offlineLoginBtn,true,1.0f);
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(signin.this, StaticConfig.langMap.get("a209"), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/**
	 * Builds the display names and a name-to-id map for the offline picker. Two users with the
	 * same name share one map key, so the later id wins: names Ann, Ann with ids 3 and 5 both map
	 * to 5.
	 */
	private void checkUserAlert(String usernametemp,String passwordtemp,ArrayList<Map<String, String>> jsonarray,String count){
		Map<String, String> map = new HashMap<>();
		String[] items=new String[Integer.parseInt(count)];
		for (int i = 0; i < jsonarray.size(); i++) {
			Map<String, String> useMap=jsonarray.get(i);
			String id = useMap.get("id");
			String name = useMap.get("name");
    		items[i] = name;
    		map.put(name, id);
    		}
		// Creates a looper only if the thread lacks one, re-enables the offline button, shows the
		// picker, then blocks in a nested loop while the dialog is handled.
		if (Looper.myLooper() == null) Looper.prepare();
		senduimsg(1,offlineLoginBtn,true,1.0f);
		AlertDialogUtils.showOfflineUserSelectDialog(this,StaticConfig.langMap.get("a089"),items,map,usernametemp,passwordtemp);
		Looper.loop();
	}
	/**
	 * Packs the button, the enabled flag and the alpha at positions 0, 1 and 2. uiHandler reads
	 * them back by these positions and casts them, so the order and the boxed Boolean and Float
	 * types must match.
	 */
	private void senduimsg(int code,Button itembtn,boolean itemBool,float alpha) {	
		Message message = Message.obtain();
		message.what = code;
		ArrayList change = new ArrayList();
		change.add(0,itembtn);        	
		change.add(1,itemBool);
		change.add(2,alpha);
		message.obj = change;
		uiHandler.sendMessage(message);	
	}
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
				if (msg.what == 1) {
				ArrayList change = (ArrayList) msg.obj;
					Button buttonModel = (Button) change.get(0);
					Boolean itemBool = (Boolean) change.get(1);
					Float alpha = (Float) change.get(2);
					setBtnStyle(buttonModel,itemBool,alpha);
				} 
	        }
	};
	private void setBtnStyle(Button buttonModel,boolean b,float i) {
		buttonModel.setEnabled(b);
		buttonModel.setAlpha(i); 
	}
	/**
	 * Starts a separate ping check, then asks the server about the name. A count of "0" shows
	 * attention dialog a083, "1" signs in with the single id from data.account.info, and any other
	 * count opens the user picker built from that array.
	 */
	private void loginin(final String username,final String passward) {
		new Thread(){
			public void run() {
				super.run();
				Utils.checkpings();
			}
		}.start();
		new Thread() {
			public void run() {
				try {
					get_network get_network = new get_network();	
					String getString = get_network.signincheckuser(username);
					JSONObject jsopt = new JSONObject(getString);
					Log.d("loginin---", "code: " + jsopt.getInt("code"));
					// Records both time zones in the ping log before the response code is acted
					// on.
					errorlog.writepinglog("BeiJingTimeZone=>"+StaticConfig.BeiJingTimeZone+"\n"+"AreaTimeZone=>"+StaticConfig.AreaTimeZone);
					if (jsopt.getInt("code") == 200) {
						Log.d("loginin---", "code:" + "OK");
						JSONObject data = jsopt.getJSONObject("data");
						String countuser = data.getString("count");
						Log.d("loginin---", "count---" + countuser);
						if(countuser.equals("0")){
							hideLoadDialog();
							errorlog.writelog("登录失败:请先注册");
							Log.d("loginin---", "登录失败:请先注册");
							senduimsg(1,loginBtn,true,1.0f);
							// This worker thread has no looper, so one is prepared to host the
							// dialog. loop() then keeps the thread serving it, and return is
							// reached only once that loop exits.
							if (Looper.myLooper() == null) Looper.prepare();
							AlertDialogUtils.attentionAlertDialog(signin.this,StaticConfig.langMap.get("a083"),true);
							Looper.loop();
							return;
						}
						JSONObject accountobj = data.getJSONObject("account");
						JSONArray jsonarray = accountobj.getJSONArray("info");
						System.out.println("loginin---"+jsonarray);
						Log.d("loginin---", "" + jsonarray);
						if(countuser.equals("1")){
							// With one account, the id of the first info entry is used without
							// showing a picker.
							String uid = jsonarray.getJSONObject(0).getString("id");
							Log.d("loginin---", "count:" + uid);
							signtomain(username,passward,uid);
							
						}else{
							hideLoadDialog();
							createcheckAlert(username,passward,jsonarray,countuser);
						}
					} else {
						// Any other answer ends the wait as a failed check does, below.
						throw new JSONException("code " + jsopt.getInt("code"));
					}
				} catch (Exception e) {
					hideLoadDialog();
					senduimsg(1,loginBtn,true,1.0f);
					errorlog.writelog("登录失败:请检查网络环境");
					Log.d("loginin---", "登录失败:请检查网络环境");
					//发送通知
					runOnUiThread(new Runnable() {
		  		   		 public void run() {
		  				 	Toast.makeText(signin.this, StaticConfig.langMap.get("a084"), Toast.LENGTH_SHORT).show();
		  			   	}
					});
				}
			}
		}.start();
	}
	/**
	 * countloopexce carries the user id the picker mapped from the chosen name; sign-in continues
	 * online with it.
	 */
	@Override
	public void UserSelectComplete(String countloopexce,String usernametemp,String passwordtemp) {
			Log.d("UserSelectComplete---", "countloopexce---" + countloopexce);
			signtomain(usernametemp, passwordtemp, countloopexce);
	}
	@Override
	public void offlineUserSelectComplete(String countloopexce, String usernametemp, String passwordtemp) {
		Log.d("offlineSelectComple---", "countloopexce---" + countloopexce);
		offlineSignin(usernametemp, passwordtemp, countloopexce);
	}
	/**
	 * Online counterpart of checkUserAlert. Names and ids come from the JSON info array, and the
	 * items array is sized from the count string. An entry missing id or name throws
	 * JSONException, which re-enables the login button and shows toast a084.
	 */
	private void createcheckAlert(String usernametemp,String passwordtemp,JSONArray jsonarray,String count) {
		try{
			Map<String, String> map = new HashMap<>();
			String[] items=new String[Integer.parseInt(count)];
			for (int i = 0; i < jsonarray.length(); i++) {
        		String id = jsonarray.getJSONObject(i).getString("id");
        		String name = jsonarray.getJSONObject(i).getString("name");
        		Log.d("createcheckAlert---", "count---" + id);
        		Log.d("createcheckAlert---", "count---" + name);
        		items[i] = name;
        		map.put(name, id);
        		}
    		// The dialog is shown and the login button re-enabled before the thread blocks in the
    		// nested loop.
    		if (Looper.myLooper() == null) Looper.prepare();
    		AlertDialogUtils.showUserSelectDialog(this,StaticConfig.langMap.get("a089"),items,map,usernametemp,passwordtemp);
    		senduimsg(1,loginBtn,true,1.0f);
    		Looper.loop();
		} catch (JSONException e) {
			senduimsg(1,loginBtn,true,1.0f);
			errorlog.writelog("createcheckAlert---"+"登录失败：请检查网络环境");
	 		runOnUiThread(new Runnable() {
	        			   		 public void run() {
	        				 	 		Toast.makeText(signin.this, StaticConfig.langMap.get("a084"), Toast.LENGTH_SHORT).show();
	        			   	}
	        	});
        }
	}
	/**
	 * Signs in through signinpage. A code of 200 fills StaticConfig from data.user_info and
	 * data.token, then either sends an unfinished profile to the login screen or saves the user
	 * and finishes. Any other code shows the server's msg text, and an exception shows toast a084.
	 */
	private void signtomain(final String usernametemp,final String passwordtemp,final String uidpost) {	
		Log.d("signtomain---", "uidpost: " + uidpost);
		if ( loadingDialog == null || ( loadingDialog != null && !loadingDialog.isShowing() ) ) {
			showLoadDialog();
		}
		try {
			get_network get_network = new get_network();
			String sign = get_network.signinpage(usernametemp, passwordtemp, uidpost);
			JSONObject signjson = new JSONObject(sign);
			Log.d("signtomain---", "code: " + signjson.getInt("code"));
			if (signjson.getInt("code") == 200) {
				Log.d("signtomain---", "code:" + "OK");
				StaticConfig.usernametemp=usernametemp;
				StaticConfig.passwordtemp=passwordtemp;
				JSONObject datajson = signjson.getJSONObject("data");
				JSONObject accountObject = datajson.getJSONObject("user_info");
				StaticConfig.speakeruid = accountObject.getString("id");
				String isDonePersonInfo = accountObject.getString("isDonePersonInfo");
				Log.d("signtomain---", "speakeruid: " + StaticConfig.speakeruid);
				StaticConfig.signtoken = datajson.getString("token");
				Log.d("signtomain---", "signtoken received");
				StaticConfig.nameedittext = accountObject.getString("name");
				Log.d("signtomain---", "nameedittext: " + StaticConfig.nameedittext);
				StaticConfig.birthdayedittext = accountObject.getString("birthday");
				Log.d("signtomain---", "birthdayedittext: " + StaticConfig.birthdayedittext);
				StaticConfig.genderedittext = accountObject.getString("gender");
				Log.d("signtomain---", "genderedittext: " + StaticConfig.genderedittext);
				StaticConfig.cityedittext = accountObject.getString("city_id");
				Log.d("signtomain---", "cityedittext: " + StaticConfig.cityedittext);
				StaticConfig.countryedittext = accountObject.getString("country_id");
				Log.d("signtomain---", "countryedittext: " + StaticConfig.countryedittext);
				StaticConfig.regionedittext = accountObject.getString("state_id");
				Log.d("signtomain---", "regionedittext: " + StaticConfig.regionedittext);
				StaticConfig.emailedittext = accountObject.getString("email");
				Log.d("signtomain---", "emailedittext: " + StaticConfig.emailedittext);
				StaticConfig.teledittext = accountObject.getString("mobile");
				Log.d("signtomain---", "teledittext: " + StaticConfig.teledittext);
				StaticConfig.isSignin=true;
				Utils.getClientIp();
				senduimsg(1,loginBtn,true,1.0f);	
				// Any isDonePersonInfo other than "1" stops here: with token t1 and uid 9,
				// logintype becomes "login&token=t1&uid=9" and the login screen opens with request
				// code 123.
				if(!isDonePersonInfo.equals("1")){
					hideLoadDialog();
					StaticConfig.logintype="login&token="+StaticConfig.signtoken+"&uid="+StaticConfig.speakeruid;
						Intent intent = new Intent(this,login.class); 
						startActivityForResult(intent,123);	    	
	        			return;
				}						
				// Stopping before starting restarts the timer rather than stacking a second one.
				ProjectTryUseUtil.stopTimer();
				ProjectTryUseUtil.startTimer();
				StaticConfig.isOfflineStatus=false;
				File file = new File(fileDir.CONFIGDIR+"signuser_"+ StaticConfig.areaVerson+".txt");
				// Keyed by user name, so each name is written once and the current user's new
				// entry replaces any older line for that name.
				Map<String, String> signusermap=new HashMap<>();
				if(file.exists()){
					try {
					FileReader signfr = new FileReader(file);	
					BufferedReader signbr = new BufferedReader(signfr);
					String signline = "";
					while ((signline = signbr.readLine()) != null) {
						// A saved line has 11 fields: name, password, id, name, birthday, gender,
						// city, country, region, email, mobile. The map value keeps the last ten,
						// so the password sits at index 0.
						String[] spstr=signline.split("\t", -1);
						// A line too short to be a saved user is left out, and the lines after it are kept.
						if (spstr.length < 11) {
							continue;
						}
						String passwordlisttemp=spstr[1];
						String nameedittextspeakeruid=spstr[2];
						String nameedittextname=spstr[3];
						String nameedittextbirthday=spstr[4];
						String nameedittextgender=spstr[5];		
						String nameedittextcp=spstr[6];
						String nameedittextregion=spstr[7];	
						String nameedittextcountry=spstr[8];		
						String nameedittextemail=spstr[9];
						String teledittextmobile=spstr[10];
						signusermap.put(spstr[0],passwordlisttemp+"\t"+nameedittextspeakeruid
								+"\t"+nameedittextname
								+"\t"+nameedittextbirthday+"\t"+nameedittextgender
								+"\t"+nameedittextcp+"\t"+nameedittextregion+"\t"+nameedittextcountry
								+"\t"+nameedittextemail+"\t"
								+teledittextmobile);
					}
					signfr.close();
					} catch (Exception mwxce) {}
				}
		   		 	try{
		   		 		// Builds the fresh record in the same ten-field order, with city, country
		   		 		// and region at value positions 5, 6 and 7.
		   		 		signusermap.put(usernametemp, passwordtemp+"\t"+StaticConfig.speakeruid
		   		 			+"\t"+StaticConfig.nameedittext
	                    +"\t"+StaticConfig.birthdayedittext+"\t"+StaticConfig.genderedittext
		                +"\t"+StaticConfig.cityedittext+"\t"+StaticConfig.countryedittext
		                +"\t"+StaticConfig.regionedittext+"\t"+StaticConfig.emailedittext+"\t"
	                    +StaticConfig.teledittext);
		   		 		try {
		   					FileWriter signfwall = new FileWriter(file,false);
		   					// The file is rewritten in HashMap iteration order, so line order can
		   					// change between sign-ins.
		   					for(String signuserPass:signusermap.keySet()){
		   						String[] stringspa=signusermap.get(signuserPass).split("\t", -1);
		   						// Values built above normally have ten fields, so the long write
		   						// is the usual path. The short forms keep only the name and the
		   						// first value field.
		   						if(signuserPass.equals(usernametemp)){
		   							if(stringspa.length>2){
		   								signfwall.write(usernametemp + "\t" + passwordtemp + "\t" + stringspa[1]
			                                    +"\t"+stringspa[2]+"\t"+stringspa[3]
			                                    +"\t"+stringspa[4]+"\t"+stringspa[5]
			                                    +"\t"+stringspa[6]+"\t"+stringspa[7]+"\t"
			                                    +stringspa[8]+"\t"+stringspa[9] + "\n");
		   							}else{
		   								signfwall.write(usernametemp + "\t" + passwordtemp  + "\n");
		   							}
		   						}else{
		   							if(stringspa.length>2){
		   								signfwall.write(signuserPass + "\t" + stringspa[0] + "\t" + stringspa[1]
			                                    +"\t"+stringspa[2]+"\t"+stringspa[3]
			                                    +"\t"+stringspa[4]+"\t"+stringspa[5]
			                                    +"\t"+stringspa[6]+"\t"+stringspa[7]+"\t"
			                                    +stringspa[8]+"\t"+stringspa[9] + "\n");
		   							}else{
		   								signfwall.write(signuserPass + "\t" + stringspa[0] + "\n");
		   							}
		   						}
		   					}
		   					signfwall.close();
		   				} catch (Exception signEx) {
		   					Log.e("signIn signFile", signEx.toString());	
		   				}
		   				// The last-user file is overwritten with only this name and password;
		   				// setupView reads it to prefill the fields.
		   				File file2 = new File(fileDir.CONFIGDIR+"signuser.txt");
		   				try {
			   				FileWriter fw = new FileWriter(file2,false);
			   				fw.write(usernametemp + "\t" + passwordtemp + "\n");
			   				fw.close();
			   			} catch (IOException e) {
			   			}
		   				// When project info cannot be loaded, toast a189 shows and the activity
		   				// stays open; the login button was already re-enabled above.
		   				if(!Utils.getProjectInfo()){
							hideLoadDialog();
							Toast.makeText(this, StaticConfig.langMap.get("a189"), Toast.LENGTH_LONG).show();
							return;
						}
		   				hideLoadDialog();
		   				this.finish();
		   		 	}catch(Exception ex){
			   			hideLoadDialog();
						senduimsg(1,loginBtn,true,1.0f);
						errorlog.writelog("signtomain---"+"登录失败：请检查网络环境");
						runOnUiThread(new Runnable() {
        			   		 public void run() {
        				 		Toast.makeText(signin.this, StaticConfig.langMap.get("a084"), Toast.LENGTH_SHORT).show();
        			   		}
        				});	
		   	        }
			}else{
				hideLoadDialog();
				senduimsg(1,loginBtn,true,1.0f);
				// On a non-200 code the server's msg text is logged and shown as the toast, not a
				// language-map string.
				errorlog.writelog("signtomain---"+"登录失败："+signjson.getString("msg"));
				runOnUiThread(new Runnable() {
		 		   		 public void run() {
		 				 	try {
		 				 		Toast.makeText(signin.this, signjson.getString("msg"), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {}
		 			   	}
				 });
			}
		} catch (Exception e) {
			hideLoadDialog();
			senduimsg(1,loginBtn,true,1.0f);
			errorlog.writelog("signtomain---"+"登录失败：请检查网络环境");
			runOnUiThread(new Runnable() {
        			   		 public void run() {
        				 	 		Toast.makeText(signin.this, StaticConfig.langMap.get("a084"), Toast.LENGTH_SHORT).show();
        			   	}
        		});
		}
	}
	/**
	 * Sets logintype to "register" before opening the login screen with request code 123;
	 * onActivityResult reacts only to its result code.
	 */
	public void signup(View v){
		StaticConfig.logintype="register";
		Intent intent = new Intent(signin.this,login.class); 
		startActivityForResult(intent,123);
	}
	/**
	 * Passes the typed user name to the password reset screen as the "account" extra.
	 */
	public void forgetPwd(View v){
		Intent intent = new Intent(signin.this,forgetpwd.class);
		intent.putExtra("account",username.getText().toString());
		startActivity(intent);
	}
	/**
	 * First reloads the saved language from language.txt, then toggles it. "ZH" switches to
	 * English from en.txt, and any other value switches to ZH from cn.txt. Labels are refreshed
	 * afterwards.
	 */
	public void laugselect(View v){
		errorlog.writelog("laugselect");
		selectlanuages();
		if(StaticConfig.lauguage.equals("ZH")){
			Log.d("asd", this.toString());
	        	ProjectTryUseUtil.readlang("en.txt",this);
	        	StaticConfig.lauguage="EN";
	        	selectLanguage.selectLA("EN");
    			inintUIBtntext();
    			
		}else{
			ProjectTryUseUtil.readlang("cn.txt",this);
	        	StaticConfig.lauguage="ZH";
	        	selectLanguage.selectLA("ZH");
    			inintUIBtntext();
			}
    }
	/**
	 * Reads language.txt only when it exists; the last line, trimmed, becomes
	 * StaticConfig.lauguage and is applied through selectLanguage.selectLA.
	 */
	private void selectlanuages() {   
        File file=new File(fileDir.CONFIGDIR+"language.txt");
		if(file.exists()){
			FileReader fis = null;
	        try {
	            fis = new FileReader(fileDir.CONFIGDIR+"language.txt");
	            BufferedReader br = new BufferedReader(fis);
	            String line = null;
	            String getlanguage=null;
	            while((line = br.readLine()) != null){
	            	getlanguage=line.trim();		
	            }
	            StaticConfig.lauguage=getlanguage;
	            Log.d("lauguage-----", StaticConfig.lauguage);
	            selectLanguage.selectLA(getlanguage);
	            
	        } catch (IOException e) {
	            System.out.println("IOException-----"+e);
	        	errorlog.writelog("mainselectlanuages---"+e);
	        }
		}
    }
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the login, password reset and authorize
		// screens.
		Utils.initDirs(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with result code 234 opens the authorize screen.
		if(resultCode==234){
		    startActivity(new Intent(this, authorize.class));
		}
	}
	/**
	 * Returning without calling super keeps the back key from closing the sign-in screen.
	 */
	public void onBackPressed(){
		return;
	}
}
