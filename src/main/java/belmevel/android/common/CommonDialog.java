/*
 * Keeps one shared loading dialog and one load-failure dialog in static fields, and lets code on
 * any thread drive the loading dialog by sending message codes 1 to 5 to refreshLoadDialogHandler.
 * Some codes change the dialog's text, some schedule a hide one second later through
 * delaydissDialog, and 5 closes it at once. Each showLoadDialog call replaces the shared dialog
 * and its text view, so every later message acts on the newest dialog. Both dialogs size
 * themselves from the screen's pixel size and take their texts from StaticConfig.langMap.
 */
package belmevel.android.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import belmevel.android.R;
import belmevel.android.StaticConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonDialog {

    private static AlertDialog chooseDialog;
    private static AlertDialog failDialog;      //文件加载失败
    private static AlertDialog itemDialog;

    public static AlertDialog loadingDialog;
    public static TextView loadingDialogMessage;

    /**
     * Built with the no-argument constructor, so messages run on the Looper of the thread that
     * first loads this class, and the dialog calls below happen there.
     */
    @SuppressLint("HandlerLeak")
    public static Handler refreshLoadDialogHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Codes: 1 shows the langMap text under a188 and hides a second later, 2 shows msg.obj
            // as text, 3 shows msg.obj and hides a second later, 4 reopens the dialog with msg.obj
            // as its Context, and 5 hides at once. Codes 1 to 3 are dropped once the dialog is
            // closed.
            switch (msg.what){
                case 1:
                    if (loadingDialog != null&&loadingDialog.isShowing()) {
                        loadingDialogMessage.setText(StaticConfig.langMap.get("a188"));
                        delaydissDialog();
                    }
                    break;
                case 2:
                    if (loadingDialog != null&&loadingDialog.isShowing()) {
                        loadingDialogMessage.setText(String.valueOf(msg.obj));
                    }
                    break;
                case 3:
                    if (loadingDialog != null&&loadingDialog.isShowing()) {
                        loadingDialogMessage.setText(String.valueOf(msg.obj));
                        delaydissDialog();
                    }
                    break;
                case 4:
                    // Only reopens a dialog that exists but is closed; before the first
                    // showLoadDialog call, code 4 does nothing.
                    if (loadingDialog != null&&!loadingDialog.isShowing()) CommonDialog.showLoadDialog((Context) msg.obj,StaticConfig.langMap.get("a077"));
                    break;
                case 5:
                    hideLoadDialog();
                    break;
            }

        }

    };

    /**
     * 显示loading框
     * @param tip 文件msg
     */
    public static void showLoadDialog(final Context context, String tip) {
        // Only one loading dialog is kept in the static field, so a visible one is closed before
        // the new one replaces it; a hide still queued for the old one is dropped.
        refreshLoadDialogHandler.removeMessages(5);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        try {
            loadingDialog = new AlertDialog.Builder(context).create();
            // show() comes before setContentView because AlertDialog builds its default content
            // when first shown, and that content would otherwise replace the custom layout.
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            Window window = loadingDialog.getWindow();
            if (window == null) return;
            window.setContentView(R.layout.reloaddialog);
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
            int width = d.widthPixels;
            int height = d.heightPixels;
            try {
                // On a 1080 x 1920 screen this gives a window of 771 x 384 pixels, with the width
                // cut to an int after dividing by 1.4.
                window.setLayout((int) (width / 1.4), height / 5);
                loadingDialogMessage = window.findViewById(R.id.reloadText);
                loadingDialogMessage.setText(tip);
            } catch (Exception e) {
                Log.d("ee", e.toString());
            }
        } catch (Exception e) {
            Log.d("ee", e.toString());
        }
    }

    /**
     * Queues code 5 for one second later, so a final message stays readable before the dialog
     * closes; showLoadDialog drops this pending hide if a new dialog opens in the meantime.
     */
    private static void delaydissDialog(){
        Message msg = Message.obtain();
        msg.what = 5;
        refreshLoadDialogHandler.sendMessageDelayed(msg,1000);
    }


    /**
     * 隐藏loading框
     */
    public static void hideLoadDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 加载文件失败
     * @param context 弹窗窗口
     */
    public static void failDialog(final Context context, final String type, final Activity activity) {
        // Each call stores a new dialog in the static field, and the button reads that field only
        // when clicked, so it closes the most recently created fail dialog.
        failDialog = new AlertDialog.Builder(context).create();
        failDialog.show();
        // With type moveExtFile, Back and outside touches don't close the dialog, so only the
        // button does.
        if(!type.equals("moveExtFile"))
            failDialog.setCancelable(true);
        else
            failDialog.setCancelable(false);
        Window window = failDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.loadfaildialog);
            DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
            int width = d.widthPixels;
            int height = d.heightPixels;
            // Same width rule as the loading dialog, but a sixth of the screen height, e.g. 320
            // pixels on a screen 1920 pixels high.
            window.setLayout((int) (width / 1.4), height / 6);
            TextView txt = window.findViewById(R.id.loadfailText);
            txt.setText(StaticConfig.langMap.get("a159"));
            Button backBtn = window.findViewById(R.id.loadfailBtn);
            backBtn.setText(StaticConfig.langMap.get("a074"));
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failDialog.dismiss();
                }
            });
        }
    }


    //dialog中每个item的回调接口
    public interface itemDialogListener {
        /**
         * Implementers get the chosen item's JSON and a type string, and may throw JSONException
         * back to the caller.
         */
        void selectComplete(JSONObject jObj, String type) throws JSONException;
    }

    //dialog中submit按钮的简单回调接口
    public interface chooseDialogListener {
        /**
         * Gets the submitted text; any exception the implementer throws goes to whoever calls
         * submit.
         */
        void submit(String txt) throws Exception;
    }
}
