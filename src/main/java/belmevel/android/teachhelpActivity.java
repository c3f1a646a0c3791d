/*
 * Help viewer that pages through a fixed sequence of images chosen by the "pageName" intent extra
 * and the current language. Previous and next buttons move a shared index over the image array,
 * and the exit button's text and colour show whether the last image is reached. On exit, a result
 * code based on the page name is returned to the calling activity.
 */
package belmevel.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class teachhelpActivity extends AppCompatActivity {
    /**
     * Filled by inintUIBtntext before setupView shows the first image, so it is never read while
     * null.
     */
    private int[] drawablearr;
    private String pageName;
    private Button noButton;
    private Button nextButton;
    private Button preButton;

    /**
     * Index of the shown image; the button handlers keep it between 0 and drawablearr.length - 1.
     */
    private int i = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    /**
     * The caller must supply the "pageName" extra, because equals is called on it. "recordStep"
     * selects a seven-image set; any other name selects the other set, with nine images for "ZH"
     * and thirteen for every other language. Every branch gives the buttons the same label keys.
     */
    private void inintUIBtntext(){
        Intent intent =getIntent();
        Log.d("inintUIBtntext",intent.getStringExtra("pageName"));
        errorlog.writelog("inintUIBtntext--"+intent.getStringExtra("pageName"));
        pageName = intent.getStringExtra("pageName");

        if(pageName.equals("recordStep")){
            if(StaticConfig.lauguage.equals("ZH")) {
                drawablearr = new int[]{R.drawable.tiaoshuzhidao, R.drawable.shuomingzhidao, R.drawable.wenbenzhidao,
                        R.drawable.yinliangzhidao, R.drawable.luyinzhidao, R.drawable.qianyitiaozhidao, R.drawable.houyitiaozhishi};
                noButton.setText(StaticConfig.langMap.get("a059"));
                nextButton.setText(StaticConfig.langMap.get("a061"));
                preButton.setText(StaticConfig.langMap.get("a060"));
            } else {
                drawablearr = new int[]{R.drawable.tiaoshuzhidaoen, R.drawable.shuomingzhidaoen, R.drawable.wenbenzhidaoen,
                        R.drawable.yinliangzhidaoen, R.drawable.luyinzhidaoen, R.drawable.qianyitiaozhidaoen, R.drawable.houyitiaozhishien};
                noButton.setText(StaticConfig.langMap.get("a059"));
                nextButton.setText(StaticConfig.langMap.get("a061"));
                preButton.setText(StaticConfig.langMap.get("a060"));

            }
        }
        else  {
            if(StaticConfig.lauguage.equals("ZH")) {
                drawablearr = new int[]{R.drawable.baidu_01, R.drawable.baidu_02, R.drawable.baidu_03, R.drawable.baidu_04, R.drawable.baidu_05, R.drawable.baidu_06, R.drawable.baidu_07, R.drawable.baidu_08, R.drawable.baidu_09};
                noButton.setText(StaticConfig.langMap.get("a059"));
                nextButton.setText(StaticConfig.langMap.get("a061"));
                preButton.setText(StaticConfig.langMap.get("a060"));
            } else {
                drawablearr = new int[]{R.drawable.google_01, R.drawable.google_02, R.drawable.google_03, R.drawable.google_04, R.drawable.google_05,
                        R.drawable.google_06, R.drawable.google_07, R.drawable.google_08, R.drawable.google_09, R.drawable.google_10, R.drawable.google_11, R.drawable.google_12, R.drawable.google_13};
                noButton.setText(StaticConfig.langMap.get("a059"));
                nextButton.setText(StaticConfig.langMap.get("a061"));
                preButton.setText(StaticConfig.langMap.get("a060"));

            }
        }

    }
    /**
     * The buttons are looked up before inintUIBtntext, which sets their text, and the first image
     * is shown only after the array has been chosen.
     */
    private void setupView(){
        setContentView(R.layout.activity_teachhelp);
        errorlog.writelog("teachhelpActivity");
        ImageView img = findViewById(R.id.helpimg);
        noButton = findViewById(R.id.endteachbtn);
        nextButton = findViewById(R.id.nextteachbtn);
        preButton = findViewById(R.id.preteachbtn);
        //初始化按钮文字
        inintUIBtntext();
        img.setImageResource(drawablearr[i]);
        // Each known page name maps to its own result code (22, 23 or 24). Any other name finishes
        // without setResult, so the caller gets the default RESULT_CANCELED.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pageName.equals("recordStep")){
                    setResult(22, null);
                }
                else if(pageName.equals("compressError")){
                    setResult(23, null);
                } else if(pageName.equals("shareAllFile")) {
                    setResult(24, null);
                }
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With seven images, moving from index 5 to 6 reaches the last image, so the exit
                // button switches to the a090 label and the green colour.
                if(i < drawablearr.length-1){
                    i++;
                    if(i >= drawablearr.length-1){
                        noButton.setText(StaticConfig.langMap.get("a090"));
                        noButton.setBackgroundColor(Color.rgb(110,131,92));
                    }
                    img.setImageResource(drawablearr[i]);
                }
            }
        });

        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a decrement, i is always below the array length, so every backward step
                // restores the exit button's a059 label and red colour.
                if(i > 0){
                    i--;
                    if(i < drawablearr.length){
                        noButton.setText(StaticConfig.langMap.get("a059"));
                        noButton.setBackgroundColor(Color.rgb(235, 81, 105));
                    }
                    img.setImageResource(drawablearr[i]);
                }
            }
        });
    }
}
