/*
 * Activity that shows a web login page in a WebView and closes with result code 44 once the page
 * navigates to the test page URL, after deleting the Images directory. It wipes cookies and
 * WebView caches before loading, and drives a shared loading dialog, a load-failure dialog and a
 * connect timer from ProjectTryUseUtil through the page callbacks. When the page asks for a file,
 * a dialog offers camera or gallery, and the chosen image URI goes back through whichever WebView
 * callback made the request. uploadMessage, uploadMessageAboveL and cameraUri carry that request
 * across the activity-result round trip. istobacksign makes sure the login result is delivered
 * once even though two callbacks check for it.
 */
package belmevel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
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

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class authorize extends Activity {

	/**
	 * Stays true until the login URL is seen; both onPageStarted and onPageFinished check it, so
	 * clearing it stops a second setResult and finish.
	 */
	private Boolean istobacksign;
	private String loadurlstr ;
	private DeleteFiles delE = new DeleteFiles();
	/**
	 * Set by onReceivedError and cleared when a page starts or login completes.
	 */
	private boolean isError = false;
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_CHOOSE = 2;

	/**
	 * File URI given to the camera as its output location; read back when the camera result
	 * arrives.
	 */
	private Uri cameraUri;
	/**
	 * Callback from the older openFileChooser path, which takes a single Uri. It is nulled after
	 * one value is delivered.
	 */
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Callback from onShowFileChooser, which takes an array of Uris. It is handled like
	 * uploadMessage.
	 */
	private ValueCallback<Uri[]> uploadMessageAboveL;
	private WebView wv_produce;


	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
	}


	@SuppressLint("JavascriptInterface")
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private void setupView() {
		// Creates the loading dialog only if none exists, then sets its text to the "a186" entry
		// of langMap one second later.
		if (ProjectTryUseUtil.dialog == null) {
			ProjectTryUseUtil.reloadDialog(authorize.this);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					ProjectTryUseUtil.dialogMessage.setText(StaticConfig.langMap.get("a186"));
				}
			}, 1000L);
		}
		errorlog.writelog("authorize load！");
		istobacksign = true;
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			builder.detectFileUriExposure();
		}

		// The content view must be set before the WebView is looked up below.
		setContentView(R.layout.activity_login);
		getActionBar().hide();

		wv_produce = findViewById(R.id.wv_producelog);
		setWebViewSettings();
		initWebClient();
		setWebClient();

		//加载登录页
		loadurlstr = StaticConfig.loginpageurl;
		// Only "EN" gives lang=en; any other language value, such as "ZH", gives lang=cn. Both
		// forms append logintype to the login page URL.
		if(StaticConfig.lauguage.equals("EN")){
			loadurlstr	= 	StaticConfig.loginpageurl+StaticConfig.logintype+"&lang=en";
		}else{
			loadurlstr 	=	StaticConfig.loginpageurl+StaticConfig.logintype+"&lang=cn";
		}
		wv_produce.loadUrl(loadurlstr);

	}

	/*******************WebView************************************************************************************
	 * Desc:WebView	web:文件上传加相机适配
	 **********************************************************************************************************************/

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private void setWebViewSettings() {
		// Removes cookies, the WebView databases and the cache, so each login starts without a
		// previous session.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();


		CookieSyncManager.createInstance(authorize.this);
		CookieManager.getInstance().removeAllCookie();
		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");
		wv_produce.clearCache(true);

		WebSettings webSettings = wv_produce.getSettings();
		//设置使用dom storage
		webSettings.setDomStorageEnabled(true);

		//支持js
		webSettings.setJavaScriptEnabled(true);


		//支持缩放
		webSettings.setDisplayZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// File and content URLs can load, but scripts in file URLs cannot read other files or
		// other origins.
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		webSettings.setLoadsImagesAutomatically(true);//图片是否加载
	}

	private void initWebClient() {

		// Older WebViews call the openFileChooser overloads by name; newer ones call
		// onShowFileChooser. All of them store their callback and open the same chooser dialog.
		wv_produce.setWebChromeClient(new WebChromeClient(){
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				uploadMessage = uploadMsg;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				uploadMessage = uploadMsg;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
										String acceptType, String capture) {
				uploadMessage = uploadMsg;
				openImageChooserActivity();

			}

			@Override
			public boolean onShowFileChooser(WebView webView,
											 ValueCallback<Uri[]> filePathCallbacks,
											 WebChromeClient.FileChooserParams fileChooserParams) {
				uploadMessageAboveL = filePathCallbacks;
				openImageChooserActivity();
				// Returning true means this code now owns filePathCallbacks and must invoke it
				// later, with null if nothing is picked.
				return true;
			}
		});
	}
	private	void setWebClient(){
		wv_produce.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("xxxx", "shouldOverrideUrlLoading: " + url);
				errorlog.writelog("shouldOverrideUrlLoading: " + url);
				view.loadUrl(url);
				return true;
			}

			private String getWebTitle() {
				WebBackForwardList webBackForwardList = wv_produce.copyBackForwardList();
				WebHistoryItem webHistoryItem = webBackForwardList.getCurrentItem();
				return webHistoryItem != null ? webHistoryItem.getTitle() : "";
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A new load clears the error flag, closes any failure dialog and restarts the
				// connect timer.
				isError = false;
				if(ProjectTryUseUtil.loadfaildialog != null && ProjectTryUseUtil.loadfaildialog.isShowing()){
					ProjectTryUseUtil.loadfaildialog.dismiss();
					ProjectTryUseUtil.loadfaildialog = null;
				}
				//record net send time
				ProjectTryUseUtil.stopConnectTimer();
				ProjectTryUseUtil.startConnectTimer(view,authorize.this);
				super.onPageStarted(view, url, favicon);
				// If the loading dialog was dismissed by an earlier onPageFinished, a new one is
				// created; otherwise its text changes to "a187" after one second.
				if (ProjectTryUseUtil.dialog == null)
					ProjectTryUseUtil.reloadDialog(authorize.this);
				else {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							ProjectTryUseUtil.dialogMessage.setText(StaticConfig.langMap.get("a187"));
						}
					}, 1000L);
				}
				Log.d("xxxx", "onPageStarted: " + url);

				if (istobacksign){
					// The pattern must match the whole URL: a URL ending in
					// ".../h5/#/pages/test/test?appid=18" matches, but the same URL with "&x=1"
					// appended does not.
					String patten = "^.*?/h5/#/pages/test/test\\?appid=18$";
					Pattern pattern = Pattern.compile(patten);//定义一个模式
					Matcher matcher = pattern.matcher(url);//给你的String字符串定义一个匹配器
					boolean result = matcher.matches();//进行字符串的匹配
					if(result){
						delE.deleteDirectory(fileDir.DIR+"Images");
						errorlog.writelog("login ok");
						istobacksign = false;
						setResult(44);
						finish();
					}
				}
			}

			@Override
			public void onReceivedError(
					WebView view,
					WebResourceRequest request,
					WebResourceError error) {
				// Stops the connect timer and shows the failure dialog only if one is not already
				// showing.
				ProjectTryUseUtil.stopConnectTimer();
				super.onReceivedError(view, request, error);
				isError = true;
				if (ProjectTryUseUtil.loadfaildialog == null)
					ProjectTryUseUtil.loadfailDialog(authorize.this,view);
			}

			@Override
			public void onReceivedHttpError(
					WebView view,
					WebResourceRequest request,
					WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				Log.d("onReceivedHttpError", "onReceivedHttpError");
				// Only the page itself failing counts; an icon or other resource of it does not.
				if (request.isForMainFrame() && ProjectTryUseUtil.loadfaildialog == null)
					ProjectTryUseUtil.loadfailDialog(authorize.this,view);
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				ProjectTryUseUtil.stopConnectTimer();
				super.onPageFinished(view, url);
				String getWebTitle = getWebTitle();
				ProjectTryUseUtil.stopConnectTimer();
				// The dialog is nulled after dismissal, so the next onPageStarted builds a new
				// one.
				if (ProjectTryUseUtil.dialog != null && ProjectTryUseUtil.dialog.isShowing()) {
					ProjectTryUseUtil.dialog.dismiss();
					ProjectTryUseUtil.dialog = null;
				}
				Log.d("xxxx", "onPageFinished: " + url);
				Log.d("xxxx", "getWebTitle: " + getWebTitle);
				errorlog.writelog("onPageFinished: " + url);
				errorlog.writelog("getWebTitle: " + getWebTitle);

				// Same login check as in onPageStarted; whichever callback sees the URL first
				// clears istobacksign.
				if (istobacksign) {
					String patten = "^.*?/h5/#/pages/test/test\\?appid=18$";
					Pattern pattern = Pattern.compile(patten);//定义一个模式
					Matcher matcher = pattern.matcher(url);//给你的String字符串定义一个匹配器
					boolean result = matcher.matches();//进行字符串的匹配
					if (result) {
						delE.deleteDirectory(fileDir.DIR + "Images");
						errorlog.writelog("login ok");
						istobacksign = false;
						isError = false;
						setResult(44);
						finish();
					}
				}
			}
		});
	}
	/**
	 * Runs when the camera or gallery dialog is dismissed without a choice. It sends null to
	 * whichever callback is pending, so the page's request ends and a later upload can start.
	 */
	private class ReOnCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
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
	private void openImageChooserActivity() {
		selectImage();
	}
	private void openCarcme() {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The timestamped name keeps each photo separate under Images, the directory deleted on
		// login.
		String picName = System.currentTimeMillis()+".jpg";

		String pahname = fileDir.DIR+"Images/"+picName;
		File cameraFile = new File(pahname);
		if (!cameraFile.exists()) {
			cameraFile.getParentFile().mkdirs();
		}else{
			if (cameraFile.exists()) {
				cameraFile.delete();
			}
		}
		cameraUri = Uri.fromFile(cameraFile);
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		// 启动相机程序
		startActivityForResult(intentFromCapture, REQUEST_CAMERA);
	}

	private void chosePicture() {
		Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// 设置文件类型
		intentPick.setType("image/*");
		startActivityForResult(Intent.createChooser(intentPick, null), REQUEST_CHOOSE);
	}
	private Uri afterChosePic(Intent data) {
		if(data!=null){
			// The path check and the type check are alternatives. For example, a content URI whose
			// path has no extension still passes if the resolver reports image/jpeg.
			String sfile =data.getData().getPath();
			String type = getContentResolver().getType(data.getData());
			// Only png or jpg images are accepted: a path ending in .png or .jpg (either case), or
			// content of that type. Anything else shows a toast and returns null.
			if(sfile!=null && (sfile.endsWith(".png") || sfile.endsWith(".PNG") || sfile.endsWith(".jpg") || sfile.endsWith(".JPG"))
					|| "image/png".equals(type) || "image/jpeg".equals(type)){
				return data.getData();
			}
			if(StaticConfig.lauguage.equals("ZH"))
				Toast.makeText(this,"上传的图片仅支持png或jpg格式",Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this,"The uploaded image only supports PNG or JPG format",Toast.LENGTH_SHORT).show();
		}

		return null;
	}
	private void selectImage() {
		String[] selectPicTypeStr ;
		if(StaticConfig.lauguage.equals("ZH"))
			selectPicTypeStr = new String[]{
					"拍照", "图库"};
		else
			selectPicTypeStr = new String[]{
					"Take Picture", "The Album"};
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(authorize.this);
		// Backing out of the dialog goes to ReOnCancelListener; index 0 opens the camera and index
		// 1 the gallery.
		builder.setOnCancelListener(new ReOnCancelListener());
		builder.setItems(selectPicTypeStr,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						switch (which) {
							case 0:
								openCarcme();
								break;
							case 1:
								chosePicture();
								break;
							default:
								break;
						}
					}
				}).show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The array callback is answered first. The single-Uri path below only continues if
		// uploadMessage is set.
		if (uploadMessageAboveL != null) {
			onActivityResultAboveL(requestCode, resultCode, intent);
		}

		if (uploadMessage == null) {
			return;
		}
		Uri result = null;
		// 拍照
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			result = cameraUri;
			Log.e("onActivityResult: ",result.toString());
		}
		// 图库
		if (requestCode == REQUEST_CHOOSE && resultCode == RESULT_OK) {
			result = afterChosePic(intent);
		}

		uploadMessage.onReceiveValue(result);
		uploadMessage = null;

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Builds a one-element array from cameraUri or from the gallery intent's data string. A
	 * cancelled result or missing data delivers null.
	 */
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		Uri[] results = null;
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			results = new Uri[]{cameraUri};
		}
		if (requestCode == REQUEST_CHOOSE && resultCode == RESULT_OK && null != intent) {
			String dataString = intent.getDataString();
			if (dataString != null) {
				results = new Uri[]{Uri.parse(dataString)};
			}
		}
		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

}
