/*
 * Resets an account password: the user enters a phone number or email address, asks the server for
 * a verification code, then submits a new password with that code. Each click that passes
 * validation stores a fresh MyHandler in the static mHandler and then runs a nested Looper.loop on
 * the UI thread. The click handler stays inside that loop while a worker thread calls get_network
 * and posts toasts back through runOnUiThread. The worker sends one message to mHandler in its
 * finally block, and MyHandler throws on receiving it, which ends the nested loop and lets the
 * click handler return. After a successful change the new password is also written into the local
 * account files under fileDir.CONFIGDIR.
 */
package belmevel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import belmevel.android.common.fileDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class forgetpwd extends Activity {
    private Button goBackBtn;
    private TextView signappname;
    private TextView accountText;
    private TextView newpwd;
    private TextView confirmpwd;
    private TextView verifiCode;

    private EditText accountInput;
    private EditText newpwdInput;
    private EditText confirmpwdInput;
    private EditText verifiCodeInput;

    private ImageButton clearAccount;

    private Button sendVerifiCode;
    private Button saveBtn;

    /**
     * Set on the UI thread just before each worker starts and read by that worker's finally block,
     * so it must be assigned before the thread is started.
     */
    public static Handler mHandler; //睡眠等待Handler

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupView();
    }

    /**
     * setContentView has to come before the findViewById calls, because those look up views in the
     * inflated layout.
     */
    private void setupView(){
        errorlog.writelog("forgetpwd load！");

        setContentView(R.layout.activity_forgetpwd);

        goBackBtn = findViewById(R.id.goBackBtn);//返回
        signappname=findViewById(R.id.signappname);
        accountText=findViewById(R.id.account);
        accountInput=findViewById(R.id.accountInput);
        clearAccount = findViewById(R.id.clearAccount);

        newpwd=findViewById(R.id.newpwd);
        newpwdInput=findViewById(R.id.newpwdInput);

        confirmpwd=findViewById(R.id.confirmpwd);
        confirmpwdInput=findViewById(R.id.confirmpwdInput);

        verifiCode=findViewById(R.id.verifiCode);
        verifiCodeInput=findViewById(R.id.verifiCodeInput);

        sendVerifiCode=findViewById(R.id.sendVerifiCode); //发送验证码
        saveBtn = findViewById(R.id.saveBtn);//保存按钮

        // Every visible label and hint is taken from StaticConfig.langMap by key, replacing
        // whatever text the layout itself defines.
        signappname.setText(StaticConfig.langMap.get("a234"));
        accountText.setText(StaticConfig.langMap.get("a217"));
        accountInput.setHint(StaticConfig.langMap.get("a217"));

        newpwd.setText(StaticConfig.langMap.get("a218"));
        newpwdInput.setHint(StaticConfig.langMap.get("a218"));

        confirmpwd.setText(StaticConfig.langMap.get("a219"));
        confirmpwdInput.setHint(StaticConfig.langMap.get("a219"));

        verifiCode.setText(StaticConfig.langMap.get("a220"));
        verifiCodeInput.setHint(StaticConfig.langMap.get("a220"));

        sendVerifiCode.setText(StaticConfig.langMap.get("a215"));
        saveBtn.setText(StaticConfig.langMap.get("a216"));
        //监听返回事件
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }//结束page
        });

        //清除账号数据
        clearAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearAccountFun();
            }
        });

        //发送验证码
        sendVerifiCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendVeriCode();
            }
        });

        //保存按钮
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        // Prefills the account field from the launching Intent's "account" extra so the user does
        // not have to retype it.
        Intent intent = getIntent();
        String account_id = intent.getStringExtra("account");
        accountInput.setText(account_id);

    }

    /*
     * 是否为手机号码判断
     */
    private boolean isMobileFormat(String str){
        // Matches exactly eleven digits that start with 1 and have a second digit from 3 to 9:
        // 13812345678 passes, while 12812345678 fails on its second digit. String.matches requires
        // the whole string to match.
        String regExp = "[1][3456789]\\d{9}";//手机号正则式
        return str.matches(regExp);//判断字符串与正则式是否匹配
    }

    /*
     * 纯数字判断
     */
    private boolean isMobileNO(String mobiles){
        // The * quantifier also accepts the empty string, so this returns true for "";
        // verilidateAccount rules out empty input before calling it.
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /*
     * 用正则式检测String是否为email地址
     */
    private boolean isEmail(String email){
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /*
     * 验证帐号是否正确
     */
    private boolean verilidateAccount(String account){
        // Checks run in order and stop at the first failure, each showing its own message. Empty
        // input gives a221, and an all-digit value that is not a mobile number gives a223 (e.g.
        // 12345). Anything else that is neither mobile nor email gives a222 (e.g. abc). A value
        // that passes is therefore either a mobile number or an email address, never both.
        if(account.equals("")){ //账号为空
            Toast.makeText(this, StaticConfig.langMap.get("a221"),0).show();
            return false;
        }else if(isMobileNO(account)){//纯数字手机号
            if(!isMobileFormat(account)){//非手机号
                Toast.makeText(this,StaticConfig.langMap.get("a223"),Toast.LENGTH_SHORT).show();
                return false;
            }
        }else if(!isMobileFormat(account) && !isEmail(account)){
            Toast.makeText(this,StaticConfig.langMap.get("a222"),Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /*
     * 清除账号数据
     */
    private void clearAccountFun(){
        accountInput.setText("");
    }

    /*
     * 发送验证码
     */
    private void sendVeriCode(){
        // Trimmed before validation, so leading or trailing spaces do not make the patterns fail.
        String account = accountInput.getText().toString().trim();
        if(verilidateAccount(account)){
            // On the main thread a Looper already exists, so prepare is skipped and the new
            // handler binds to the main looper.
            if(Looper.myLooper() == null)  {Looper.prepare();}
            mHandler = new MyHandler();

            // Validation guarantees that exactly one of these two checks is true, so exactly one
            // worker starts and one wake-up message will arrive; without a worker, Looper.loop
            // below would not return.
            if(isMobileFormat(account)){
                getVerfiCode(account, "sms");
            }

            if(isEmail(account)){
                getVerfiCode(account, "email");
            }

            // Runs a nested message loop that keeps dispatching UI messages, including the
            // worker's toasts, until MyHandler throws. Reaching the catch is the normal way out,
            // so it is logged on every request.
            try{//睡眠等待
                Looper.loop();
            }catch(Exception e){
                Log.e("loopException", e.toString());
                errorlog.writelog("sendVeriCode loop:Exception---" + e);
            }
        }
    }

    /*
     * 保存密码
     */
    private void save(){
        String account = accountInput.getText().toString().trim();
        String newPwd = newpwdInput.getText().toString().trim();
        String confirmPwd = confirmpwdInput.getText().toString().trim();
        String code = verifiCodeInput.getText().toString().trim();

        // Checks in order that both password fields are filled (a224), that the code is filled
        // (a226), and that the passwords are equal (a225). For example, matching passwords with an
        // empty code stop at a226. Only when all checks pass is the request sent.
        if(verilidateAccount(account)){
            if(newPwd.equals("") || confirmPwd.equals("")){
                Toast.makeText(this,StaticConfig.langMap.get("a224"),Toast.LENGTH_SHORT).show();
            }else if(code.equals("")){
                Toast.makeText(this,StaticConfig.langMap.get("a226"),Toast.LENGTH_SHORT).show();
            }else if(!newPwd.equals(confirmPwd)){
                Toast.makeText(this,StaticConfig.langMap.get("a225"),Toast.LENGTH_SHORT).show();
            }else{
                // Same blocking pattern as sendVeriCode: the handler is stored before
                // changePassword starts its worker, and the loop below exits when that worker's
                // message is handled.
                if(Looper.myLooper() == null)  {Looper.prepare();}
                mHandler = new MyHandler();

                changePassword(account, newPwd, confirmPwd, code);

                try{//睡眠等待
                    Looper.loop();
                }catch(Exception e){
                    Log.e("loopException", e.toString());
                    errorlog.writelog("changePassword loop:Exception---" + e);
                }
            }
        }
    }

    //睡眠等待Handler事件
    private static class MyHandler extends Handler{
        public MyHandler() { }

        /**
         * Any message ends the nested Looper.loop: the exception thrown here propagates out of
         * loop() to the catch in sendVeriCode or save. The class is static, so it holds no
         * reference to the activity.
         */
        public  void handleMessage(Message msg) {
            throw new RuntimeException(); // 抛出异常以退出Loop
        }
    }

    /*
     * 获取验证码
     */
    private void getVerfiCode( final String account, final String msgtype){
        // Runs the request off the UI thread, with msgtype set to "sms" or "email" by
        // sendVeriCode. The reply is read as JSON with "code" and "msg" fields, and getString
        // throws JSONException when either is missing, which takes the failure path.
        new Thread() {
            public void run() {
                final get_network network=new get_network();
                String voxapiret = "";

                try {
                    voxapiret = network.getVerfidateCode(account, msgtype);
                    JSONObject voxapijson = new JSONObject(voxapiret);
                    final String code = voxapijson.getString("code");
                    final String errMessage = voxapijson.getString("msg");

                    Log.d("请求成功verfiCodeSms isupok", code);
                    errorlog.writelog("请求成功getVerfiCodeSms isupok" + code);

                    // The status is compared as a string. "200" shows a231, while any other value
                    // shows a228 followed by the server's msg. A duration of 1 is
                    // Toast.LENGTH_LONG.
                    if(code.equals("200")) {
                        forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                            public void run() {//提示
                                Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a231"),1).show();
                            }});
                    }else{
                        forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                            public void run() {//提示
                                Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a228")+ "---" +errMessage, 1).show();
                            }
                        });
                    }
                }catch (JSONException e1) {
                    e1.printStackTrace();
                    forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                        public void run() {
                            Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a228"), 1).show();
                        }});
                    Log.d("getVerfiCode J---",  ""+e1);
                    errorlog.writelog("getVerfiCode J---"+ e1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                        public void run() {
                            Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a228"), 1).show();
                        }});
                    Log.d("getVerfiCode I---",  ""+e1);
                    errorlog.writelog("getVerfiCode I---"+ e1);
                } finally{
                    // Runs after success, JSON failure and I/O failure alike, so the UI thread's
                    // nested loop is always released.
                    Message msg = mHandler.obtainMessage();
                    mHandler.sendMessage(msg);
                }
            }}.start();
    }

    /*
     * 修改密码
     */
    private void changePassword( final String username,
                                 final String newPwd,
                                 final String confirmPwd,
                                 final String code){
        // Same structure as getVerfiCode, but it posts the new password, its confirmation and the
        // user's verification code.
        new Thread() {
            public void run() {
                final get_network network=new get_network();
                String voxapiret ="";

                try {
                    // At this point code is still the method parameter, the verification code the
                    // user typed. From the next line on, the local code declared inside run()
                    // shadows it and holds the server status.
                    voxapiret =network.changePassword(username,newPwd,confirmPwd,code);
                    JSONObject voxapijson = new JSONObject(voxapiret);
                    final String code = voxapijson.getString("code");
                    final String errMessage = voxapijson.getString("msg");

                    Log.d("请求成功changePwd isupok", code);
                    errorlog.writelog("请求成功changePassword isupok" + code);

                    if (code.equals("200")) {
                        forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                            public void run() {//提示
                                Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a232"), 1).show();
                            }
                        });

                        // Runs on the worker thread after the success toast is queued, updating
                        // the local account files before the activity is closed.
                        changeFilePassword(username, newPwd);
                        finish(); //关闭该窗口
                    } else {
                        forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                            public void run() {//提示
                                Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a230")+ "---" +errMessage, 1).show();
                            }
                        });
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                        public void run() {
                            Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a230"), 1).show();
                        }});
                    Log.d("getVerfiCode---",  ""+e);
                    errorlog.writelog("getVerfiCode---"+ e);
                } catch (IOException e) {
                    e.printStackTrace();
                    forgetpwd.this.runOnUiThread(new Runnable() {//UI线程
                        public void run() {
                            Toast.makeText(forgetpwd.this, StaticConfig.langMap.get("a230"), 1).show();
                        }});
                    Log.d("getVerfiCode----",  ""+e);
                    errorlog.writelog("getVerfiCode---" + e);
                } finally{

                    Log.d("getVerfiCode---",  "finally");
                    // Sent whether or not the change succeeded, ending the nested loop in save().
                    Message msg = mHandler.obtainMessage();
                    mHandler.sendMessage(msg);
                }
            }}.start();
    }

    //更改本地密码
    private void changeFilePassword(String accountFile, String newPwd){
        // Per-area account file named with StaticConfig.areaVerson; each line is read as eleven
        // tab-separated fields with the account first.
        File signFile = new File(fileDir.CONFIGDIR+"signuser_"+StaticConfig.areaVerson+".txt");//区域使用者账号密码信息
        File signuserForAutoFile = new File(fileDir.CONFIGDIR+"signuser.txt");//自动登录使用者信息
        // Keyed by account, so if the file lists an account twice, only its last line survives the
        // rewrite. Because it is a HashMap, lines are also written back in no fixed order.
        Map<String, String> allSignAccount = new HashMap<String, String>();

        if(signFile.exists()){
            try {
                FileReader fileReader = new FileReader(signFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String singleRecord;

                while( (singleRecord= bufferedReader.readLine())!=null){
                    // The -1 limit keeps trailing empty fields, so a line ending in tabs still
                    // yields all eleven entries. A line with fewer than eleven fields throws here,
                    // and since the writer is not yet open, the catch below leaves the file as it
                    // was.
                    String[] accountArray = singleRecord.split("\t", -1);
                    allSignAccount.put(accountArray[0],(accountArray[1]+"\t"+
                            accountArray[2] + "\t" + accountArray[3] + "\t" +
                            accountArray[4] + "\t" + accountArray[5] + "\t" +
                            accountArray[6] + "\t" + accountArray[7] + "\t" +
                            accountArray[8] + "\t" + accountArray[9] + "\t" +
                            accountArray[10]));
                }
                fileReader.close();

                // Passing false truncates the file, and every record collected above is then
                // written back from the map.
                FileWriter fileWriter = new FileWriter(signFile,false);
                for(String tmpsinglerecord: allSignAccount.keySet()){
                    String[] filevalue = allSignAccount.get(tmpsinglerecord).split("\t", -1);

                    // For the changed account, the old password filevalue[0] is replaced by newPwd
                    // and fields 1 to 9 are kept. For example, a stored value "old\tX\t..." is
                    // written as "account\tnewPwd\tX\t...".
                    if (tmpsinglerecord.equals(accountFile)) {
                        if(filevalue.length>2){
                            fileWriter.write(accountFile+"\t"+newPwd+"\t"+filevalue[1] + "\t" + filevalue[2] + "\t" + filevalue[3] + "\t" +
                                    filevalue[4] + "\t" + filevalue[5] + "\t" + filevalue[6] + "\t" +
                                    filevalue[7] + "\t" + filevalue[8] + "\t" + filevalue[9] + "\n");
                        }else{
                            fileWriter.write(accountFile+"\t"+newPwd+"\n");
                        }

                        continue;
                    }

                    // Other accounts are written back with all ten stored fields after their key.
                    if(filevalue.length>2){
                        fileWriter.write(tmpsinglerecord + "\t" + filevalue[0] + "\t" + filevalue[1] + "\t" +
                                filevalue[2] + "\t" + filevalue[3] + "\t" + filevalue[4] + "\t" +
                                filevalue[5] + "\t" + filevalue[6] + "\t" + filevalue[7] + "\t" +
                                filevalue[8] + "\t" +filevalue[9] + "\n");
                    }else{
                        fileWriter.write(tmpsinglerecord + "\t" + filevalue[0] + "\n");
                    }

                }
                fileWriter.close();
            } catch (Exception e) {
                Log.e("signIn signFile", e.toString());
            }
        }

        if(signuserForAutoFile.exists()) {//update the password in the autosign file
            try {
                //search for the account in the autosign file, if it exists, overwrite it with the new password
                FileReader fileReader = new FileReader(signuserForAutoFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String singleRecord;
                boolean accountexists = false;

                while((singleRecord= bufferedReader.readLine())!=null){
                    // Only the first tab-separated field of each trimmed line is compared with the
                    // account, and the search stops at the first match.
                    String[] saveduser = singleRecord.trim().split("\t");
                    if(saveduser[0].equals(accountFile)){
                        accountexists = true;
                        break;
                    }
                }
                fileReader.close();

                // On a match, the whole file is replaced by one line holding the account and the
                // new password, so no other lines or fields are kept. With no match, the file is
                // left unchanged.
                if(accountexists){
                    FileWriter fileWriter = new FileWriter(signuserForAutoFile,false);
                    fileWriter.write(accountFile + "\t" + newPwd+ "\n");
                    fileWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
