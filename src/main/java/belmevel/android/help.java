/*
 * Shows a help screen with two image buttons that open a tutorial page or a diagnostics page. At
 * creation it loads texts and button images for Chinese or English, based on
 * StaticConfig.lauguage. A click queues a message that dims and disables the tapped button, and a
 * second one that restores it 150 ms later, then starts the target page. RefushUiHandler, made on
 * the thread that creates the activity, applies the button changes and toasts from those messages.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belmevel.android.util.ProjectTryUseUtil;

import java.util.ArrayList;

public class help extends AppCompatActivity  {
    /**
     * Delay in milliseconds before a clicked button is enabled again, passed to
     * sendMessageDelayed.
     */
    private static final int btnEnabledelymill = 150;

    private Button bangzhuscriptbtn,guzhangjiancebtn;
    private TextView helptitle;

    @SuppressLint("HandlerLeak")
    private Handler RefushUiHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            ArrayList<Object> arrayList_refrustBtn = new ArrayList<Object>();
            if(msg.what!=3&&msg.obj!=null) {
                arrayList_refrustBtn = (ArrayList<Object>) msg.obj;
            }

            switch (msg.what) {
                case 1:
                    setbutton((Button)arrayList_refrustBtn.get(0),(Boolean)arrayList_refrustBtn.get(1));
                    break;
                case 2:
                    setbutton((Button)arrayList_refrustBtn.get(0),(Boolean)arrayList_refrustBtn.get(1));
                    break;
                case 3:
                    Toast.makeText(help.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                default:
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
        super.onResume();

    }



    /*
     * 初始化界面布局
     */
    private void setupView(){
        // setContentView must come before the findViewById calls, which return null until the
        // layout is inflated.
        setContentView(R.layout.activity_help);
        bangzhuscriptbtn=findViewById(R.id.bangzhuscriptbtn);
        guzhangjiancebtn=findViewById(R.id.guzhangjiancebtn);
        helptitle=findViewById(R.id.helptitle);
        inintUIBtntext();
    }

    private void inintUIBtntext() {

        // Only "ZH" selects cn.txt and the Chinese images; any other value loads en.txt and the
        // English ones. Both branches read the title from StaticConfig.langMap under the key
        // "a114".
        if (StaticConfig.lauguage.equals("ZH")) {
            ProjectTryUseUtil.readlang("cn.txt",help.this);
            selectLanguage.selectLA("ZH");
            helptitle.setText(StaticConfig.langMap.get("a114"));
            bangzhuscriptbtn.setBackgroundResource(R.drawable.bangzhuscript);
            guzhangjiancebtn.setBackgroundResource(R.drawable.guzhangjiance);
        }else {
            ProjectTryUseUtil.readlang("en.txt",help.this);
            selectLanguage.selectLA("EN");
            helptitle.setText(StaticConfig.langMap.get("a114"));
            bangzhuscriptbtn.setBackgroundResource(R.drawable.bangzhuscripten);
            guzhangjiancebtn.setBackgroundResource(R.drawable.guzhangjianceen);
        }
    }


/*
    btn,待处理的按钮,统一处理按钮
*/
    private void mpostbtnchange(Button btn,boolean btnenable,int refrustBtnstate,int delymill) {
        // Index 0 holds the button and index 1 the Boolean, the order in which handleMessage reads
        // them.
        ArrayList<Object> arrayList_refrustBtn = new ArrayList<Object>();
        arrayList_refrustBtn.add(0, btn);
        arrayList_refrustBtn.add(1, btnenable);
        Message reMsg = Message.obtain();
        reMsg.what = refrustBtnstate;
        reMsg.obj = arrayList_refrustBtn;
        // Even with a delay of 0 the message is only queued, so the change is applied after the
        // current click handler returns.
        RefushUiHandler.sendMessageDelayed(reMsg, delymill);
    }

    private void setbutton(Button btn,boolean btnenable) {
        //设置按钮是否可用
        btn.setEnabled(btnenable);

        //设置按钮的透明度
        if (btnenable) {
            btn.setAlpha(1.0f); // 完全不透明
        } else {
            // 设置按钮半透明
            btn.setAlpha(0.4f);
        }

    }

    /**
     * Each branch queues a disable (what 1, no delay), then an enable (what 2, after
     * btnEnabledelymill ms), and starts the page right away.
     */
    public void onhelpClick(View view) {
        int id = view.getId();
        if (id == R.id.bangzhuscriptbtn) {
            mpostbtnchange(bangzhuscriptbtn,false,1,0);
            Log.d("bangzhubtn","---帮助文档");
            errorlog.writelog("bangzhubtn---帮助文档");
            mpostbtnchange(bangzhuscriptbtn,true,2,btnEnabledelymill);
            startTeachHelp();
        } else if (id == R.id.guzhangjiancebtn) {
            mpostbtnchange(guzhangjiancebtn,false,1,0);
            Log.d("guanyubtn","---故障检测");
            errorlog.writelog("guanyubtn---故障检测");
            mpostbtnchange(guzhangjiancebtn,true,2,btnEnabledelymill);
            checkguzhang();
        }
    }

    private void startTeachHelp() {
        Intent intent = new Intent(help.this, teachhelpActivity.class);
        intent.putExtra("pageName", "recordStep");
        startActivity(intent);
    }

    private void checkguzhang() {
        Intent intent = new Intent(help.this, debugpage.class);
        startActivity(intent);
    }
}
