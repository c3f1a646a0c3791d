/*
 * Settings screen where the user picks the language, a system font family and a font size, with a
 * sample text view previewing the font choices. All three choices go through one list dialog, and
 * a type string decides how a picked item is applied. A language pick goes through selectLanguage
 * and reloads the labels. Font picks are merged into a tab-separated settings file kept per
 * StaticConfig.areaVerson and StaticConfig.speakeruid, and that file is read again in setupView to
 * restore the buttons and the preview.
 */
package belmevel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class setting extends AppCompatActivity {
    private TextView settingTitle;//页面亦或者title 标签
    private Button saveBtn;//退出确认按钮
    private TextView languageText;
    private Button setLanguage;
    private TextView fontFamilyText;
    private Button setFontFamily;
    private TextView fontSizeText;
    private Button setFontSize;

    /**
     * Sample text view whose typeface and size are changed to preview the current font family and
     * font size.
     */
    private Button example;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }



    /**
     * Labels are set by initButtonText before the settings file is read, so saved font values
     * replace the default button text.
     */
    private void setupView(){
        setContentView(R.layout.activity_setting);
        settingTitle = findViewById(R.id.setting_title);//页面亦或者title 标签
        saveBtn = findViewById(R.id.save_btn);//退出确认按钮
        languageText = findViewById(R.id.languageText);
        setLanguage = findViewById(R.id.setLanguage);
        fontFamilyText = findViewById(R.id.fontFamilyText);
        setFontFamily = findViewById(R.id.setFontFamily);
        fontSizeText = findViewById(R.id.fontSizeText);
        setFontSize = findViewById(R.id.setFontSize);
        example = findViewById(R.id.example);
        initButtonText();
        //读土字体和尺寸
        String areaname = StaticConfig.areaVerson;
        String spkuid = StaticConfig.speakeruid;
        // The path joins area and speaker with underscores; for example areaVerson "A" and
        // speakeruid "7" give CONFIGDIR + "setting_A_7.txt". showDialog builds the same path, so
        // reading and writing use one file.
        File settingDir = new File(fileDir.CONFIGDIR + "setting" + '_' + areaname + '_' + spkuid +".txt");//建立一下存放每次设置内容的文件

        // A missing file raises FileNotFoundException, which is an IOException and is caught, so
        // the font buttons keep their default text.
        try {
            FileReader fr = new FileReader(settingDir);
            BufferedReader br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Each line has the form "key\tvalue"; "fontSize\t20" splits into ["fontSize",
                // "20"]. A matching key needs a tab after it, because temp[1] is read.
                String[] temp = line.split("\t");
                if(temp[0].equals("fontFamily")){
                    setFontFamily.setText(temp[1]);
                    // The saved name is the font file name without ".ttf", so "Serif" loads
                    // /system/fonts/Serif.ttf, matching how getFontList strips names.
                    Typeface tf = Typeface.createFromFile(new File("/system/fonts/"+ temp[1] + ".ttf"));
                    example.setTypeface(tf);
                }
                if(temp[0].equals("fontSize")){
                    setFontSize.setText(temp[1]);
                    // The value must be a plain integer, because parseInt throws
                    // NumberFormatException and only IOException is caught here.
                    // TextView.setTextSize interprets the number as sp.
                    example.setTextSize(Integer.parseInt(temp[1]));
                }
            }
            fr.close();
        } catch (IOException e) {
        }
    }

    /**
     * Loads cn.txt or en.txt through readlang according to StaticConfig.lauguage, then reads every
     * label from StaticConfig.langMap. It runs again after a language pick so the labels follow
     * the new language.
     */
    private void initButtonText(){
        if(StaticConfig.lauguage.equals("ZH")){
            ProjectTryUseUtil.readlang("cn.txt", this);
            setLanguage.setText("中文");
        }else{
            ProjectTryUseUtil.readlang("en.txt", this);
            setLanguage.setText("English");
        }
        settingTitle.setText(StaticConfig.langMap.get("a235"));
        saveBtn.setText(StaticConfig.langMap.get("a161"));
        // A full-width colon is appended to the three row labels.
        languageText.setText(StaticConfig.langMap.get("a237")+"：");
        fontFamilyText.setText(StaticConfig.langMap.get("a238")+"：");
        fontSizeText.setText(StaticConfig.langMap.get("a239")+"：");
        example.setText(StaticConfig.langMap.get("a240"));
    }
    /**
     * 获取手机字体的目录:/system/fonts/
     */

    private ArrayList getFontList(){
        // Lists /system/fonts/ and keeps only names ending in ".ttf", so ".otf" and other files
        // are skipped. listFiles returns null when the directory cannot be listed, and the loop
        // needs a non-null array.
        ArrayList fontlist = new ArrayList();
        File fileFontDirectory = new File("/system/fonts/");
        File[] files = fileFontDirectory.listFiles();
        for (File file : files){
            String fontName = file.getName();
            if (fontName.endsWith(".ttf")){
                // Cutting at the last ".ttf" removes only the final suffix: "Serif.ttf" becomes
                // "Serif" and "A.ttf.ttf" becomes "A.ttf".
                fontlist.add(fontName.subSequence(0,fontName.lastIndexOf(".ttf")).toString());
            }
        }
        Log.d("fontNames",fontlist.toString());
        return fontlist;
    }



    /**
     * Shows the items in a custom list dialog, and type ("language", "fontFamily" or "fontSize")
     * chooses how a tapped item is applied. Items are shown through ArrayAdapter, which displays
     * each one with toString, so Integer sizes and String names both work.
     */
    public void showDialog(Context context, ArrayList user, String title, String type) {
        AlertDialog alertdialog = new AlertDialog.Builder(context).create();
        alertdialog.setCancelable(true);
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own content when first shown and that would cover a layout set earlier.
        alertdialog.show();
        Window window = alertdialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.usertabledialog);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // The window is sized from the screen; on a 1080 x 2340 display it becomes 830 x 1170
            // pixels, and the title height is 2340 / 15 = 156 pixels.
            window.setLayout((int) (width / 1.3), height / 2);
            TextView selectusertitle = window.findViewById(R.id.selectusertitle);
            selectusertitle.setHeight(height / 15);
            ListView selectuserlist = window.findViewById(R.id.selectuserlist);
            selectusertitle.setText(title);
            ArrayAdapter usertableadapter = new ArrayAdapter(context, R.layout.usertablilistview, R.id.usertableText, user);
            selectuserlist.setAdapter(usertableadapter);
            selectuserlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Only the exact strings offered by changeLanguage are matched.
                    // StaticConfig.lauguage is updated before initButtonText runs, so the labels
                    // reload in the new language.
                    if(type.equals("language")){
                        if(user.get(position).equals("中文")){
                            setLanguage.setText("中文");
                            StaticConfig.lauguage = "ZH";
                            selectLanguage.selectLA("ZH");
                        }else if(user.get(position).equals("English")){
                            setLanguage.setText("English");
                            StaticConfig.lauguage = "EN";
                            selectLanguage.selectLA("EN");
                        }
                        initButtonText();
                    }else {
                        //读土字体和尺寸
                        String areaname = StaticConfig.areaVerson;
                        String spkuid = StaticConfig.speakeruid;
                        File settingDir = new File(fileDir.CONFIGDIR + "setting" + '_' + areaname + '_' + spkuid +".txt");//建立一下存放每次设置内容的文件
                        // The existing file is first loaded into this map so keys other than the
                        // one being changed are written back. HashMap order can reorder the lines
                        // in the file.
                        Map setting = new HashMap();
                        if(type.equals("fontFamily")){
                            setFontFamily.setText(user.get(position).toString());
                            Typeface tf = Typeface.createFromFile(new File("/system/fonts/"+ user.get(position) + ".ttf"));
                            example.setTypeface(tf);
                            // Read errors, including a missing file, are swallowed. The map then
                            // stays empty and the file is rewritten with only the new entry.
                            try {
                                FileReader fr = new FileReader(settingDir);
                                BufferedReader br = new BufferedReader(fr);
                                String line;
                                while ((line = br.readLine()) != null) {
                                    line = line.trim();
                                    String[] temp = line.split("\t");
                                    setting.put(temp[0],temp[1]);
                                }
                                fr.close();
                            } catch (Exception e) {
                            }
                            try {
                                FileWriter settingfr;
                                setting.put("fontFamily",user.get(position).toString());
                                // Overwrite mode replaces the whole file with the merged map, so
                                // each key appears once.
                                settingfr = new FileWriter(settingDir, false);
                                Set set = setting.keySet();
                                Iterator it = set.iterator();
                                while(it.hasNext()){
                                    Object obj = it.next();
                                    Object valueObj = setting.get(obj);
                                    if(obj.equals("fontFamily")){
                                        settingfr.write("fontFamily\t"+user.get(position).toString() + "\n");
                                    }else{
                                        settingfr.write(obj+"\t"+valueObj+ "\n");
                                    }
                                }
                                settingfr.close();
                            } catch (IOException e) {

                            }
                        }else if(type.equals("fontSize")){
                            setFontSize.setText(user.get(position).toString());
                            // Size items come from changeFontSize as Integer objects; the cast
                            // unboxes them, so this branch needs Integer items rather than the
                            // Strings used for fonts.
                            example.setTextSize((int)user.get(position));
                            try {
                                FileReader fr = new FileReader(settingDir);
                                BufferedReader br = new BufferedReader(fr);
                                String line;
                                while ((line = br.readLine()) != null) {
                                    line = line.trim();
                                    String[] temp = line.split("\t");
                                    setting.put(temp[0],temp[1]);
                                }
                                fr.close();
                            } catch (Exception e) {
                            }
                            try {
                                FileWriter settingfr;
                                // The size is stored as text, for example "20", which setupView
                                // later turns back into an int with parseInt.
                                setting.put("fontSize",user.get(position).toString());
                                settingfr = new FileWriter(settingDir, false);
                                Set set = setting.keySet();
                                Iterator it = set.iterator();
                                while(it.hasNext()){
                                    Object obj = it.next();
                                    Object valueObj = setting.get(obj);//根据key可以得到value的值，当然这是任意的object需要转换
                                    if(obj.equals("fontSize")){
                                        settingfr.write("fontSize\t"+user.get(position).toString() + "\n");
                                    }else{
                                        settingfr.write(obj+"\t"+valueObj+ "\n");
                                    }
                                }
                                settingfr.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    // The dialog closes after any tap, including a language item that matched
                    // neither string.
                    alertdialog.dismiss();
                }
            });
        }
    }

    public void changeLanguage(View view) {
        Log.d("changeLanguage", "---语言");
        errorlog.writelog("changeLanguage---语言");
        ArrayList user = new ArrayList();
        user.add("中文");
        user.add("English");
        // The two display names match the strings that showDialog's language branch compares
        // against.
        showDialog(setting.this, user, StaticConfig.langMap.get("a237"),"language");
    }

    public void changeFontFamily(View view) {
        Log.d("changeFontFamily", "---字体样式");
        errorlog.writelog("changeFontFamily---字体样式");
        ArrayList user = new ArrayList();
        // Font names come from the system font directory in listing order.
        user = getFontList();
        showDialog(setting.this, user, StaticConfig.langMap.get("a238"),"fontFamily");
    }

    public void changeFontSize(View view) {
        Log.d("changeFontSize", "---字体大小");
        errorlog.writelog("changeFontSize---字体大小");
        ArrayList user = new ArrayList();
        // Builds 26 even sizes from 12 to 62, since the last entry is 12 + 25 * 2 = 62.
        for (int x=0;x<26;x++){
            user.add(12+x*2);
        }
        showDialog(setting.this, user, StaticConfig.langMap.get("a239"),"fontSize");
    }

    /**
     * Nothing is written here, because every choice is saved when it is picked in the dialog.
     */
    public void saveBtnClick(View view) {
        Log.d("saveBtn", "---保存");
        errorlog.writelog("saveBtn---保存");
        this.finish();
    }

}
