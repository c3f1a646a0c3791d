/*
 * Runs a login web page in a WebView and reports success to the calling activity. Before loading,
 * it wipes cookies, WebView databases and cache, then builds the URL from StaticConfig plus a
 * language flag. While pages load it drives the shared loading dialog, connect timer and load-fail
 * dialog kept as static state in ProjectTryUseUtil. When a finished page URL matches the success
 * pattern, it deletes the photo folder, sets result 234 and finishes. Upload requests from the
 * page go through a camera-or-album dialog, and onActivityResult hands the picked Uri to whichever
 * pending callback the WebView supplied, then clears it.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class login extends Activity {
    private WebView wv_produce;
    private String loadurlstr;
    /**
     * Only used to remove the photo folder under fileDir.DIR once the success URL is reached.
     */
    private DeleteFiles delE = new DeleteFiles();
    /**
     * Callback from the single-Uri openFileChooser variants; it is completed and set to null in
     * onActivityResult or ReOnCancelListener.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback from onShowFileChooser, which expects an array of Uris; completed and cleared in
     * onActivityResultAboveL or ReOnCancelListener.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Content Uri of the file the camera writes into; set in openCarcme and read back when
     * REQUEST_CAMERA returns.
     */
    private Uri cameraUri;
    /**
     * Request codes let onActivityResult tell a camera result from an album result.
     */
    private final static int REQUEST_CAMERA = 1;
    private final static int REQUEST_CHOOSE = 2;
    /**
     * Reset at each page start and on success, set true by onReceivedError.
     */
    private boolean isError = false;


    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }


    @SuppressLint("JavascriptInterface")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void setupView() {
        // Builds the shared loading dialog only if none exists; one second later its message is
        // replaced by the "a186" entry of StaticConfig.langMap.
        if (ProjectTryUseUtil.dialog == null) {
            ProjectTryUseUtil.reloadDialog(this);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                public void run() {
                    ProjectTryUseUtil.dialogMessage.setText(StaticConfig.langMap.get("a186"));
                }
            }, 1000);   //这里单位是毫秒
        }
        setContentView(R.layout.activity_login);
        errorlog.writelog("login load！");
        ActionBar actionBar = this.getActionBar();
        actionBar.hide();
        wv_produce = findViewById(R.id.wv_producelog);

        // Settings and both clients are in place before loadUrl, so the first page already runs
        // with cleared cookies and reaches these callbacks.
        setWebViewSettings();
        initWebClient();
        setWebClient();


        loadurlstr = StaticConfig.loginpageurl;

        // Only "EN" gives lang=en; every other value, including "ZH", gives lang=cn. The URL is
        // loginpageurl + logintype + "&authorize=no&lang=xx", with nothing inserted between the
        // first two parts.
        if (StaticConfig.lauguage.equals("EN")){
            loadurlstr = StaticConfig.loginpageurl + StaticConfig.logintype + "&authorize="+ "no" + "&lang=en";
        }else{
            loadurlstr = StaticConfig.loginpageurl + StaticConfig.logintype + "&authorize="+ "no" + "&lang=cn";
        }

        wv_produce.loadUrl(loadurlstr);

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void setWebViewSettings() {
        // Removing all cookies, the two WebView databases and the cache means the page starts with
        // no stored session from an earlier login.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager2 = CookieManager.getInstance();
        cookieManager2.removeAllCookie();
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
        wv_produce.clearCache(true);


        WebSettings setting = wv_produce.getSettings();

        // JavaScript and DOM storage are on for the page; file and content access are allowed, but
        // pages loaded from file URLs may not read other files or other origins.
        setting.setDomStorageEnabled(true);
        setting.setJavaScriptEnabled(true);
        setting.setDisplayZoomControls(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setAllowFileAccess(true);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowContentAccess(true);
        setting.setAllowUniversalAccessFromFileURLs(false);
        setting.setLoadsImagesAutomatically(true);
    }

    private void initWebClient() {
        // Every file-chooser entry point stores its callback and opens the same camera-or-album
        // dialog, so one result path serves all of them.
        wv_produce.setWebChromeClient(new WebChromeClient() {

            // Legacy file chooser callbacks used by older WebView versions
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            // The raw ValueCallback is stored in the typed field unchecked; it later receives a
            // single Uri or null.
            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });
    }

    private void setWebClient() {
        wv_produce.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("xxxx", "shouldOverrideUrlLoading: " + url);
                errorlog.writelog("shouldOverrideUrlLoading: " + url);
                view.loadUrl(url);
                return true;
            }
            // Title of the current history entry, or "" when the history has no current item.
            private String getWebTitle() {
                WebBackForwardList history = wv_produce.copyBackForwardList();
                WebHistoryItem item = history.getCurrentItem();
                if (item != null) {
                    return item.getTitle();
                }
                return "";
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isError = false;
                // The fail dialog is dismissed and forgotten only when it is showing, so a new
                // load hides an earlier failure.
                if (ProjectTryUseUtil.loadfaildialog != null){
                    if (ProjectTryUseUtil.loadfaildialog.isShowing()){
                        ProjectTryUseUtil.loadfaildialog.dismiss();
                        ProjectTryUseUtil.loadfaildialog = null;
                    }
                }
                // The connect timer is restarted for each page that starts.
                ProjectTryUseUtil.stopConnectTimer();
                ProjectTryUseUtil.startConnectTimer(view,login.this);
                super.onPageStarted(view, url,favicon);
                // A missing loading dialog is rebuilt; an existing one gets the "a187" message
                // after one second.
                if (ProjectTryUseUtil.dialog == null) {
                    ProjectTryUseUtil.reloadDialog(login.this);
                }else{
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable(){
                        public void run() {
                            ProjectTryUseUtil.dialogMessage.setText(StaticConfig.langMap.get("a187"));
                        }
                    }, 1000);   //这里单位是毫秒
                }
                Log.d("xxxx", "onPageStarted: " + url);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                isError = true;
                Log.d("onReceivedError", "onReceivedError");
                if (ProjectTryUseUtil.loadfaildialog == null){
                    ProjectTryUseUtil.loadfailDialog(login.this,view);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d("onReceivedHttpError", "onReceivedHttpError");
                // Only the page itself failing counts; an icon or other resource of it does not.
                if (request.isForMainFrame() && ProjectTryUseUtil.loadfaildialog == null){
                    ProjectTryUseUtil.loadfailDialog(login.this,view);
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = getWebTitle();
                // A finished page stops the timer and closes the loading dialog if it is showing.
                ProjectTryUseUtil.stopConnectTimer();
                if (ProjectTryUseUtil.dialog != null) {
                    if (ProjectTryUseUtil.dialog.isShowing()) {
                        ProjectTryUseUtil.dialog.dismiss();
                        ProjectTryUseUtil.dialog = null;
                    }
                }
                Log.d("xxxx", "onPageFinished: " + url);
                Log.d("xxxx", "getWebTitle: " + title);
                errorlog.writelog("onPageFinished: " + url);
                errorlog.writelog("getWebTitle: " + title);


                // Reaching this page means the login succeeded
                String urlRegex = "^.*?/h5/#/pages/test/test\\?appid=18$";
                // The whole URL must end exactly in the fragment shown:
                // "x/h5/#/pages/test/test?appid=18" matches, while "...appid=180" or
                // "...appid=18&y=1" do not.
                Pattern r = Pattern.compile(urlRegex);

                Matcher m = r.matcher(url);

                if (m.matches()) {
                    // Removes the Images folder that openCarcme fills with photos, then returns
                    // result code 234 to the caller and closes.
                    delE.deleteDirectory(fileDir.DIR + "Images");
                    errorlog.writelog("login ok");
                    Log.d("sadasd","aaaaa");
                    isError = false;
                    setResult(234);
                    finish();
                }
            }

        });
    }

    /**
     * On cancel of the selection dialog, each pending callback gets null and is cleared, releasing
     * the WebView's upload request.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    /**
     * Only delegates to selectImage.
     */
    private void openImageChooserActivity() {
        selectImage();
    }


    /**
     * Names the photo "<current milliseconds>.jpg" under fileDir.DIR + "Images/", creating the
     * folder if needed or deleting an old file of that name. The FileProvider authority is the
     * package name plus ".fileprovider", which must match the provider the app declares.
     */
    private void openCarcme() {
        File file = null;
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
        String path1 = fileDir.DIR + "Images/" + filename;
        file = new File(path1);
        // The else branch runs only when the file exists, so the inner check always holds.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
        cameraUri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", file);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(captureIntent, REQUEST_CAMERA);
    }

    private void chosePicture() {
        Intent choseIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        choseIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(choseIntent, null), REQUEST_CHOOSE);
    }



    /**
     * Only paths ending in .png/.PNG/.jpg/.JPG, or content of type png or jpeg, are accepted.
     * Anything else shows a language-specific toast and returns null, which the caller passes on
     * to release the chooser.
     */
    private Uri afterChosePic(Intent data) {
        if (data != null) {
            String chosepath = data.getData().getPath();
            String type = getContentResolver().getType(data.getData());
            // By precedence this reads (path not null and has a listed suffix) or type is png or
            // jpeg: a path with no suffix but type "image/jpeg" passes, while ".gif" with
            // "image/gif" fails.
            if (chosepath != null && (chosepath.endsWith(".png") || chosepath.endsWith(".PNG") || chosepath.endsWith(".jpg") || chosepath.endsWith(".JPG"))
                    || "image/png".equals(type) || "image/jpeg".equals(type)) {
                return data.getData();
            }else{
                // Chinese text only for "ZH"; any other language gets English.
                if (StaticConfig.lauguage.equals("ZH")){
                    Toast.makeText(login.this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(login.this, "The uploaded image only supports PNG or JPG format", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return null;
    }


    private void selectImage() {
        String[] items;
        // Index 0 is always the camera and 1 the album, matching the switch below.
        if (StaticConfig.lauguage.equals("ZH")) {
            items = new String[]{"拍照", "图库"};
        }else{
            items = new String[]{"Take Picture", "The Album"};
        }
        new AlertDialog.Builder(this)
                .setOnCancelListener(new ReOnCancelListener())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openCarcme();
                                break;
                            case 1:
                                chosePicture();
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The array callback is answered first; the single-Uri callback is then handled on its
        // own.
        if(uploadMessageAboveL != null){
            onActivityResultAboveL(requestCode,resultCode,data);
        }
        if (uploadMessage == null) {
            return;
        }
        Uri result = null;

        // With a non-OK result, result stays null, so a cancelled camera or album answers the
        // callback with null.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            result = cameraUri;
            Log.e("onActivityResult: ",result.toString());
        }

        if (requestCode == REQUEST_CHOOSE && resultCode == RESULT_OK) {
            // Only this legacy path filters by format; a rejected file sends null.
            result = afterChosePic(data);
        }

        // The callback is answered once and cleared so the next request starts fresh.
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Camera OK gives an array holding cameraUri; album OK gives the parsed data string with no
     * format check; anything else, or a missing data string, gives null.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        Uri[] result = null;

        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            result = new Uri[]{cameraUri};
        }

        if (requestCode == REQUEST_CHOOSE && resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    result = new Uri[]{Uri.parse(dataString)};
                }

            }
        }
        uploadMessageAboveL.onReceiveValue(result);
        uploadMessageAboveL = null;
    }

    @Override
    protected void onDestroy() {
        // The loading dialog reference is static and shared, so it is dismissed and cleared here
        // if still showing.
        if (ProjectTryUseUtil.dialog != null) {
            if (ProjectTryUseUtil.dialog.isShowing()) {
                ProjectTryUseUtil.dialog.dismiss();
                ProjectTryUseUtil.dialog = null;
            }
        }
        super.onDestroy();

    }
}
