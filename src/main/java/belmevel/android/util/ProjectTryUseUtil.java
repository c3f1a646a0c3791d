/*
 * Loads per-speaker recording settings from a JSON settings file, lets the user pick a channel
 * when there are several sessions, and writes the chosen channel's values both to initconfig.xml
 * and to StaticConfig fields. It also keeps tab-separated key/value list files for finished
 * projects and service areas, and reads a language table from assets into StaticConfig.langMap. It
 * checks the store listing for a newer app version. It runs two timers: one renews the sign-in
 * token and one shows a retry dialog when a WebView page takes too long. All members are static,
 * so dialogs, timers and the parsed channel map are shared state for the whole process, and
 * setProConfig or setReProConfig must fill selectchannelsmap before setChannelConfig reads it.
 */
package belmevel.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import belmevel.android.ConfigUtility;
import belmevel.android.R;
import belmevel.android.StaticConfig;
import belmevel.android.common.fileDir;
import belmevel.android.errorlog;
import belmevel.android.get_network;
import belmevel.android.signin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProjectTryUseUtil {

    /**
     * Written by the channel dialog's click handler and returned by setProConfig after the nested
     * message loop ends, so it must be set before the handler message is sent.
     */
    private static boolean issaveconfigok;
	/**
	 * Bound to the looper of the thread that ran createcheckChAlert; a message posted to it ends
	 * that thread's nested Looper.loop().
	 */
	private static Handler mHandler = null;

    /**
     * Set by reloadDialog and kept public so other code can dismiss it later; dialogMessage holds
     * its text view.
     */
    public static AlertDialog dialog;
    /**
     * Non-null while the load-failure dialog is in use; startConnectTimer shows a new one only
     * when this is null, and the retry button resets it to null.
     */
    public static AlertDialog loadfaildialog;
    /**
     * The connect-timeout timer and its task are both nulled by stopConnectTimer so the next start
     * builds fresh ones, because a cancelled java.util.Timer cannot schedule again.
     */
    private static Timer connectTimer;
    private static TimerTask connectTimertask;
    public static TextView dialogMessage;
    /**
     * Parsed sessions keyed "Channel" plus the session's channelnum, e.g. "Channel0"; each value
     * maps that session's keys to string values. Rebuilt on every setProConfig or setReProConfig
     * call and read by setChannelConfig.
     */
    private static Map<String, Object> selectchannelsmap;
    public static AlertDialog testgetversiondialog;

	/**
	 * CanWriteFile keeps upload names starting with this prefix out of the finish, failure and
	 * upload logs.
	 */
	public static final String CX000001_CS001 = "CX000001_CS001";
	public static final String CS001 = "CS001";
	public static final String ServerAddress = "/ASR/project/CX000001/scripts";



	public static boolean setProConfig(String speakeruid, Context context) {
		selectchannelsmap = new HashMap<>();
		// Two candidate files: one named by the speakeruid argument, and one named by
		// StaticConfig.speakeruid plus the project number.
		File File = new File(fileDir.SETTING_DIR +speakeruid+ "_setting.json");
		File File1 = new File(fileDir.SETTING_DIR +StaticConfig.speakeruid+ "_" + StaticConfig.ProjectNUM + "_setting.json");
		if (!File.exists() && !File1.exists()) {
			Log.d("setProConfig", "setting不存在");
			errorlog.writelog("setProConfig: setting不存在");
			return false;
		}
		try {
			BufferedReader br = null;
			String str = "";
			if (File.exists()) {
			br = new BufferedReader(new FileReader(File.toString()));
			}
			// When both files exist, this project-specific one is opened last and is the one
			// actually read.
			if (File1.exists()) {
			br = new BufferedReader(new FileReader(File1.toString()));
			}
			String lin;
			while ((lin = br.readLine()) != null) {
				str = str + lin;
			}
			br.close();
			// Every session object needs a channelnum; getString turns each value, numbers
			// included, into a string, so setChannelConfig parses them back later.
			JSONArray jsonArray=new JSONObject(str).getJSONArray("session");
			for(int i=0;i<jsonArray.length();i++) {
				String channelnum = jsonArray.getJSONObject(i).get("channelnum").toString();
				Iterator<String> it = jsonArray.getJSONObject(i).keys();

				Map<String, Object> map = new HashMap<>();
				while (it.hasNext()) {// 遍历JSONObject
					errorlog.writelog("key==================" + channelnum);
					Log.d("key==================", channelnum);
					String key = it.next();
					String value = jsonArray.getJSONObject(i).getString(key);
					map.put(key, value);
				}
				selectchannelsmap.put("Channel" + channelnum, map);
			}
		// A single session is applied as channel "0", which looks up the Channel0 entry; if that
		// session has another channelnum the lookup gives null and the exception is caught below,
		// returning false.
		if (jsonArray.length() == 1) {
				final boolean resultflg = setChannelConfig("0");
				if (resultflg) {
					Log.d("setChannelConfig", "setChannelConfig成功");
					errorlog.writelog("setChannelConfig--setChannelConfig成功");
					return true;
				} else {
					return false;
				}
			} else {
				// Blocks here until a channel is picked; by the time it returns, the click handler
				// has already stored the outcome in issaveconfigok.
				createcheckChAlert(context, jsonArray.length());
				Log.d("通道", "选择了: " + StaticConfig.CHANNEL_NUM);
			}
				return issaveconfigok;
			} catch (Exception e) {
				Log.d("setProConfig", "setProConfig: " + e);
				errorlog.writelog("setProConfig: " + e);
		}
		return false;
	}

	/**
	 * Builds labels "0" to Length-1, e.g. Length 3 gives {"0","1","2"}; a label is passed
	 * unchanged to setChannelConfig as the channel number.
	 */
	private static void createcheckChAlert(Context context, int Length) {
		final String[]  channels = new String[Length];
			for(int i = 0; i < Length; i++) {
				channels[i] = String.valueOf(i);
			}
		// Looper.loop needs a prepared looper; a thread that already has one, such as the main
		// thread, reuses it and the loop runs nested inside it.
		if (Looper.myLooper() == null)
		{
			Looper.prepare();
		}
			mHandler = new MyHandler();

		showChannelSelectDialog(context, channels);
		// Processes messages until MyHandler throws after a selection; the empty catch swallows
		// that exception so this method returns to setProConfig.
		try{Looper.loop();}
		catch(Exception e)
		{}
	}

    /**
     * Non-cancelable, so the nested loop can end only through a list choice. The window is
     * width/1.3 by height/3, e.g. 830 by 640 pixels on a 1080 by 1920 screen, with a 128-pixel
     * title.
     */
    private static void showChannelSelectDialog(Context context, final String[] channels) {
    	final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();

        if (window != null) {
            window.setContentView(R.layout.usertabledialog);

            DisplayMetrics d = context.getResources().getDisplayMetrics();
            int width = d.widthPixels;
            int height=d.heightPixels;
            window.setLayout((int) (width / 1.3), height /
                    3);
            TextView title = window.findViewById(R.id.selectusertitle);
            title.setHeight(height /15);
            ListView ch_list = window.findViewById(R.id.selectuserlist);
            title.setText(StaticConfig.langMap.get("a009"));

            ArrayAdapter chadapter = new ArrayAdapter(context, R.layout.usertablilistview,R.id.usertableText,channels);
            ch_list.setAdapter(chadapter);
            ch_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//检查已有任务文件中记录的通道是否与所选通道一致
					boolean flg=checkoldchannel(channels[position]);
					// Each click checks the existing task file, applies the config, sets
					// issaveconfigok and only then sends the message, because the message ends the
					// loop and setProConfig reads the flag right after; a channel that differs
					// from the task file stores false without touching the config.
					if(flg) {
						boolean resultflg = setChannelConfig(channels[position]);
						if (resultflg) {
							issaveconfigok=true;
							Message message = mHandler.obtainMessage();
							mHandler.sendMessage(message);
						} else {
							issaveconfigok=false;
							Message message = mHandler.obtainMessage();
							mHandler.sendMessage(message);
						}
					}else{
						issaveconfigok=false;
						Message message = mHandler.obtainMessage();
						mHandler.sendMessage(message);
					}
					// Runs before the queued message is handled, since sendMessage only enqueues
					// it.
					dialog.dismiss();
				}
			});
        }

	}

	/**
	 * Throwing is how the nested loop is stopped: the exception escapes Looper.loop and is caught
	 * in createcheckChAlert.
	 */
	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg)
		{throw new RuntimeException(); }
	}

	/**
	 * Reads the first existing task file among start, end and uploaded; the second tab field of
	 * each line is a channel, and any line that differs from the selection makes the result false.
	 * With no task file, or on IOException, it returns true.
	 */
	private static boolean checkoldchannel(String selectchannel) {
		File Start_Task = new File(fileDir.USERTASK_DIR+"/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_start.txt");
		File End_Task = new File(fileDir.USERTASK_DIR+"/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_end.txt");
		File Upload_Task = new File(fileDir.USERTASK_DIR+"/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_uploaded.txt");
		String FileName = checkuasetaskfile(Start_Task, End_Task, Upload_Task);
		boolean flg=true;
		try {
			if(!FileName.equals("")) {
				File scriptRead = new File(FileName);
				FileReader fr = new FileReader(scriptRead);
				BufferedReader br = new BufferedReader(fr);              //记录文件读入到缓冲区
				String line;
				while ((line = br.readLine()) != null) {
					String ch = line.trim().split("\t")[1];
					if(!ch.trim().equals(selectchannel)){
						flg=false;
						break;
					}
				}
					return flg;
			}
		} catch (IOException e) {}
			return true;
    }

    /**
     * Checks in the order file1, file2, file3 and returns the first existing path, or "" when none
     * exists.
     */
    public static String checkuasetaskfile(File file1, File file2, File file3) {
        String FileName = "";
        try {
            if (file1.exists()) {
                FileName = file1.toString();
            } else if (file2.exists()) {
                FileName = file2.toString();
            } else if (file3.exists()) {
                FileName = file3.toString();
            } 
        } catch (Exception e) {
            Log.v("checkuasetaskfile", e.toString());
        }
        return FileName;
    }
  
    /**
     * Parses the same way as setProConfig but applies the given channel with no dialog and no
     * failure logging; any exception, including a channel with no entry, returns false.
     */
    public static boolean setReProConfig(String speakeruid,String channel) {
  		selectchannelsmap = new HashMap<>();
		File File = new File(fileDir.SETTING_DIR +speakeruid+ "_setting.json");
		File File1 = new File(fileDir.SETTING_DIR +StaticConfig.speakeruid+ "_" + StaticConfig.ProjectNUM + "_setting.json");
		if (!File.exists() && !File1.exists()) {
  			return false;
  		}
  		try {
  			BufferedReader br = null;
  			String str = "";
			if (File.exists()) {
				br = new BufferedReader(new FileReader(File.toString()));
			}
			if (File1.exists()) {
				br = new BufferedReader(new FileReader(File1.toString()));
			}
  			String lin;
  			while ((lin = br.readLine()) != null) {
  				str = str + lin;
  			}
  			br.close();
  			JSONArray jsonArray=new JSONObject(str).getJSONArray("session");
  			for(int i=0;i<jsonArray.length();i++) {
  				String channelnum = jsonArray.getJSONObject(i).get("channelnum").toString();
  				  Iterator<String> it = jsonArray.getJSONObject(i).keys();

  				  Map<String, Object> map = new HashMap<>();
                    while (it.hasNext()) {// 遍历JSONObject
            			errorlog.writelog("key==================" + channelnum);
						Log.d("key==================", channelnum);
                        String key = it.next();
                        String value = jsonArray.getJSONObject(i).getString(key);
                        map.put(key, value);
                    }
  					selectchannelsmap.put("Channel" + channelnum, map);	
  			} 
  			
  			    final boolean resultflg = setChannelConfig(channel);
  	  			if (resultflg) {
                    return true;
  	  			} else {
                    return false;
  				} 
  			} catch (Exception e) {
  		}
            return false;
  	}

/**
 * True only when initconfig.xml exists and reads back as a non-empty map; setChannelConfig uses it
 * to confirm its write.
 */
private static boolean checkintconfigfile() {
    File initfile=new File(fileDir.DIR + "initconfig.xml");
    Map<String, String> initcfgmap = initfile.exists()?
			ConfigUtility.readConfig(initfile):null;
		return initfile.exists() && initcfgmap.size()>0;
	}

	/**
	 * Every listed key, stopbutton included, must exist in the chosen channel's map, or toString
	 * on null throws to the caller.
	 */
	private static boolean setChannelConfig(String channel) {
		
		Map<String, Object> map =(Map<String, Object>) selectchannelsmap.get("Channel"+channel);
		String sampleRate=map.get("samplerate").toString();
		String recmode=map.get("recmode").toString();
		String minsegment=map.get("minspeechsegment").toString();
		String audiosource=map.get("audiosource").toString();
		String allowskip=map.get("allowskip").toString();
		String channels=map.get("channels").toString();
		String cliprate=map.get("check_cliprate").toString();
		String checksnr=map.get("check_snr").toString();
		String snr=map.get("snr").toString();
		String headtail=map.get("check_head_tail").toString();
		String headsilence=map.get("headsilence").toString();
		String testsilence=map.get("tailsilence").toString();
		// Assigned before the file is written, so it changes even when the read-back check below
		// fails.
		StaticConfig.STOP_BOTTON=map.get("stopbutton").toString();

		File initfile=new File(fileDir.DIR + "initconfig.xml");
		// LinkedHashMap keeps this insertion order in the written file.
		Map<String, String> initcfgmap =new LinkedHashMap<String, String>();
		initcfgmap.put("channelnum",channel);
		initcfgmap.put("recmode",recmode);
		initcfgmap.put("audiosource",audiosource);
		//蓝牙状态强制8000Hz，
		initcfgmap.put("samplerate",audiosource.equalsIgnoreCase("bt")?"8000":sampleRate);
		initcfgmap.put("channels",channels);
		initcfgmap.put("headsilence",headsilence);
		initcfgmap.put("tailsilence",testsilence);
		initcfgmap.put("minspeechsegment",minsegment);
		initcfgmap.put("snr",snr);
		initcfgmap.put("allowskip",allowskip);
		initcfgmap.put("check_cliprate",cliprate);
		initcfgmap.put("check_snr",checksnr);
		initcfgmap.put("check_head_tail",headtail);

		ConfigUtility.writeConfig(initfile, initcfgmap);
		initcfgmap.clear();

		// StaticConfig changes only after initconfig.xml reads back non-empty. A non-numeric
		// samplerate, channels, silence, segment or snr value throws NumberFormatException out of
		// this method. Example: audiosource "BT" with samplerate "16000" stores 8000 in both
		// places, while the log lines below print 16000.
		if(checkintconfigfile()) {

			StaticConfig.CHANNEL_NUM = channel;
			StaticConfig.REC_MODE = recmode;
			StaticConfig.AUDIO_SOURCE = audiosource;
			//蓝牙状态强制8000Hz，
			StaticConfig.SAMPLE_RATE = audiosource.equalsIgnoreCase("bt") ? 8000 : Integer.parseInt(sampleRate);
			StaticConfig.CHANNELS_NUMBER = Integer.parseInt(channels);
			StaticConfig.HEAD_SILENCE = Integer.parseInt(headsilence);
			StaticConfig.TAIL_SILENCE = Integer.parseInt(testsilence);
			StaticConfig.MIN_SPEECH_SEGMENT = Integer.parseInt(minsegment);
			StaticConfig.SNR = Double.valueOf(snr);
			StaticConfig.ALLOW_SKIP = allowskip;
			StaticConfig.CHECK_CLIPRATE = cliprate;
			StaticConfig.CHECK_SNR = checksnr;
			StaticConfig.CHECK_HEAD_TAIL = headtail;

			errorlog.writelog("StaticCHANNEL_NUM===" + StaticConfig.CHANNEL_NUM);
			errorlog.writelog("initrect============" + sampleRate);
			Log.d("StaticCHANNEL_NUM===", StaticConfig.CHANNEL_NUM);
			Log.d("initrect============", sampleRate);
			return true;
		}else{
			return false;
		}
  	}

	//测试用户判定
	public static boolean IsTestModel(String Username) {
		// Null means not a test user; otherwise the name is trimmed and compared
		// case-insensitively, so " CS001 " counts.
		if(Username == null) return false;
		return "cs001".equals(Username.trim().toLowerCase());
	}

	/**
	 * Returns false only for the log names handled below when the upload name has the
	 * CX000001_CS001 prefix; a null or empty path, and every other file name, give true.
	 */
	public static boolean CanWriteFile(String File_Name,String UploadPath) {
		if (UploadPath == null || UploadPath.equals("")) return true;
		File f = new File(UploadPath);
		boolean canwrite = true;
		switch (File_Name) {
			case "log.txt":
				break;
			case "compressfinish.txt":
			case "recorderfinish.txt":
			case "Verifyintegrityfailure.txt":
				//CX000001_CS001 开头的上传文件，不记录
				String filenamestart = UploadPath.toUpperCase().startsWith(CX000001_CS001) ? CX000001_CS001 : "";
				canwrite = !filenamestart.equals(CX000001_CS001);
				break;
//				CX000001_CS001 上传日志信息，不记录
			case "uploadlog.txt":
				// Unlike the case above, only the final path segment is tested, so
				// "dir/cx000001_cs001_a.zip" also gives false.
				String Flg = f.getName().toUpperCase().startsWith(CX000001_CS001) ? CX000001_CS001 : "";
				canwrite = !Flg.startsWith(CX000001_CS001);
				break;
			case "first.txt":
			case "area.txt":
			case "setting.json":
			case "language.txt":
			case "initconfig.xml":
			default:
				//不做处理
		}
		return canwrite;
	}

	/**
	 * Updates or adds one key in a file of key-tab-value lines by reading every pair into a
	 * HashMap and rewriting the whole file. A new key is written first; otherwise lines come out
	 * in HashMap order, not file order. Lines without a tab are dropped, a repeated key keeps its
	 * last value, and a missing file is created with the single pair. IOException is only logged.
	 */
	private static void savelistfile(String key, String value, File configfile) {
		try {
			if (configfile.exists()) {
				FileReader fr = new FileReader(configfile.toString());
				BufferedReader br = new BufferedReader(fr);              //记录文件读入到缓冲区
				String lin;
				Map<String, String> map = new HashMap<String, String>();
				while ((lin = br.readLine()) != null) {
					String[] linstr = lin.trim().split("\t");
					if (linstr.length > 1) {
						map.put(linstr[0], linstr[1]);
					}
				}
				FileWriter dirfw = new FileWriter(configfile.toString(), false);
				if (map.size() > 0) {
					if (!map.containsKey(key)) {
						dirfw.write(key + "\t" + value + "\n");
						for (String keys : map.keySet()) {
							dirfw.write(keys + "\t" + map.get(keys) + "\n");
						}
					} else {
						for (String keys : map.keySet()) {
							if (keys.equals(key)) {
								dirfw.write(keys + "\t" + value + "\n");
							} else {
								dirfw.write(keys + "\t" + map.get(keys) + "\n");
							}
						}
					}
				} else {
					dirfw.write(key + "\t" + value + "\n");
				}
				dirfw.close();
			} else {
				FileWriter dirfw = new FileWriter(configfile.toString(), false);
				dirfw.write(key + "\t" + value + "\n");
				dirfw.close();
			}
		} catch (IOException e) {
			System.out.println("IOExceptionsetprojectServiceUrl-----" + e);
			errorlog.writelog("setprojectServiceUrl---" + e);
		}
	}

	/**
	 * Stores the pair in the per-user list CONFIGDIR plus uid plus "_FinishProjectNO.txt", which
	 * getfinishlist reads.
	 */
	public static void savefinishprojectNO(String key, String value, String use_uid) {
		String finishprojectpath = fileDir.CONFIGDIR + use_uid + "_" + "FinishProjectNO.txt";
		File configfile = new File(finishprojectpath);
		savelistfile(key, value,configfile);
	}

	/**
	 * Maps a project key to a service area in the shared ServiceArea.txt that getUploadUrl reads.
	 */
	public static void setprojectServiceUrl(String key, String value) {
		String finishprojectpath = fileDir.CONFIGDIR+ "ServiceArea.txt";
		File configfile = new File(finishprojectpath);
		savelistfile(key, value, configfile);
	}

    /**
     * Parses the same way as savelistfile; a missing or unreadable file gives an empty map.
     */
    public static Map<String, String> getfinishlist(String use_uid) {
        Map<String, String> map = new HashMap<String, String>();
        File configfile = new File(fileDir.CONFIGDIR+use_uid+"_FinishProjectNO.txt");
        try {
            if (configfile.exists()) {
                FileReader fr = new FileReader(configfile.toString());
                BufferedReader br = new BufferedReader(fr);
                String lin;
                while ((lin = br.readLine()) != null) {
                    String[] linstr = lin.trim().split("\t");
                    System.out.println("linstr.length-----" + linstr.length);
                    if (linstr.length > 1) {
                        map.put(linstr[0], linstr[1]);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("IOExceptionsetisfinishlist-----" + e);
            errorlog.writelog("isfinishlist---" + e);
        }
        return map;
    }

    public static boolean getUploadUrl(String projectnum) {
		// Cleared first so a miss leaves it empty. On a hit, the project number maps to an area
		// value, which is then looked up in SeveviceMap; the result is true whenever the project
		// key is found, even if SeveviceMap has no entry for that area.
		StaticConfig.verurl = "";
		File configfile = new File(fileDir.CONFIGDIR + "ServiceArea.txt");
		boolean isserviceOK = false;
		try {
			if (configfile.exists()) {
				FileReader fr = new FileReader(configfile.toString());
				BufferedReader br = new BufferedReader(fr);              //记录文件读入到缓冲区
				String lin;
				Map<String, String> map = new HashMap<String, String>();
				while ((lin = br.readLine()) != null) {
					String[] linstr = lin.trim().split("\t");
					System.out.println("linstr.length-----" + linstr.length);
					if (linstr.length > 1) {
						map.put(linstr[0], linstr[1]);
					}
				}
				if (map.size() > 0 && map.containsKey(projectnum)) {
						StaticConfig.verurl = StaticConfig.SeveviceMap.get(map.get(projectnum));
						isserviceOK = true;
				}
			}
		} catch (IOException e) {
			System.out.println("IOExceptionsetprojectServiceUrl-----" + e);
			errorlog.writelog("setprojectServiceUrl---" + e);
		}
		return isserviceOK;
	}

	public static void readlang(String languagefilepath, Context context) {
		// Replaced before reading, so an IOException leaves it empty or partly filled. Each asset
		// line has the form "key=>value".
		StaticConfig.langMap =new HashMap<String, String>();
		try {
			AssetManager assetManager=context.getAssets();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(assetManager.open(languagefilepath)));
			String lin;
			while ((lin = br.readLine()) != null) {
				String[] linstr = lin.split("=>");
				StaticConfig.langMap .put(linstr[0], linstr[1]);
			}
		} catch (IOException e) {
			System.out.println("IOExceptionreadlang-----" + e);
			errorlog.writelog("readlang---" + e);
		}
	}

	/**
	 * Non-cancelable waiting dialog kept in testgetversiondialog so the version-check thread can
	 * dismiss it; it is sized width/1.4 by height/6.
	 */
	private static void testGetVersionDialog(Activity act) {
		testgetversiondialog = new AlertDialog.Builder(act).create();
		testgetversiondialog.show();
		testgetversiondialog.setCancelable(false);
		Window window = testgetversiondialog.getWindow();

		if (window != null) {
			window.setContentView(R.layout.reloaddialog);

			DisplayMetrics d = act.getResources().getDisplayMetrics();
			int width = d.widthPixels;
			int height = d.heightPixels;
			window.setLayout((int) (width / 1.4), height / 6);

			TextView Message = window.findViewById(R.id.reloadText);
			Message.setText(StaticConfig.langMap.get("a158"));
		}
	}

	/**
	 * Reuses testgetversiondialog, but this one is cancelable and its retry button restarts the
	 * whole check through tryGetLatestVersion.
	 */
	private static void testGetVersionfailDialog(final Activity act,final Context context) {
		testgetversiondialog = new AlertDialog.Builder(act).create();
		testgetversiondialog.show();
		testgetversiondialog.setCancelable(true);
		Window window = testgetversiondialog.getWindow();

		if (window != null) {
			window.setContentView(R.layout.loadfaildialog);

			DisplayMetrics d = act.getResources().getDisplayMetrics();
			int width = d.widthPixels;
			int height = d.heightPixels;
			window.setLayout((int) (width / 1.4), height / 5);

			TextView Message = window.findViewById(R.id.loadfailText);
			Message.setText(StaticConfig.langMap.get("a159"));

			Button retryBtn = window.findViewById(R.id.loadfailBtn);
			retryBtn.setText(StaticConfig.langMap.get("a074"));
			retryBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					testgetversiondialog.dismiss();
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
			tryGetLatestVersion(act,context);
							}
					  });
				}
			});
		}
	}

	/**
	 * Shows the waiting dialog on the UI thread, then fetches the listed version on a background
	 * thread. A newer version opens the update dialog; an equal or older one messages
	 * signin.mHandler; an empty result shows the failure dialog and also messages signin.mHandler.
	 */
	public static void tryGetLatestVersion(final Activity act, final Context context) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				testGetVersionDialog(act);
			}
		});
		new Thread() {
			@Override
			public void run() {
				String newVersion = getVersionUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName());
				newVersion = newVersion.trim();
				testgetversiondialog.dismiss();
				// The versions are compared part by part, so "1.10" is newer than "1.9". The null
				// checks come after trim() and never fire.
				if (newVersion != null && !newVersion.equals("") &&
						compareVersions(newVersion, StaticConfig.packageVERSION.trim()) > 0) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showUpdateDialog(act, context);
						}
					});
				} else if (newVersion != null && !newVersion.equals("")) {
					// The failure branch below sends the same empty message, so signin's handler
					// gets one message whenever no update dialog is shown.
					Message msg = signin.mHandler.obtainMessage();
					signin.mHandler.sendMessage(msg);
				} else {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							testGetVersionfailDialog(act, context);
						}
					});
					Message msg = signin.mHandler.obtainMessage();
					signin.mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

 	/**
 	 * Only the update button stays visible and the dialog is not cancelable, so it closes only by
 	 * opening the store. It is width/1.2 by height/2, e.g. 900 by 960 on a 1080 by 1920 screen.
 	 */
 	private static void showUpdateDialog(Activity act,
										   final Context context) {
		final AlertDialog updateDialog = new AlertDialog.Builder(act).create();
		updateDialog.show();
		updateDialog.setCancelable(false);
		Window window = updateDialog.getWindow();

		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setContentView(R.layout.view_update_dialog_custom);

			DisplayMetrics d = act.getResources().getDisplayMetrics();
			int width = d.widthPixels;
			int height = d.heightPixels;
			window.setLayout((int) (width / 1.2), height / 2);

			TextView updateTextView = window.findViewById(R.id.tv_update_content);
			updateTextView.setText(StaticConfig.langMap.get("a274"));

			TextView updateSureTv = window.findViewById(R.id.btn_update_sure);
			TextView update_version_name = window.findViewById(R.id.tv_version_name);
			ImageView update_cancel = window.findViewById(R.id.btn_update_cancel);
			update_version_name.setVisibility(View.GONE);
			update_cancel.setVisibility(View.GONE);

			updateSureTv.setText(StaticConfig.langMap.get("a275"));
			updateSureTv.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					updateApp(context);
					updateDialog.dismiss();
				}
			});

		}
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers; a missing
	 * part counts as 0.
	 */
	private static int compareVersions(String a, String b) {
		// Example: "1.10" against "1.9" compares 10 with 9 and is positive; "2.0" against "2"
		// gives 0; "1.0a" against "1.0" falls back to the string order of "0a" and "0" and is
		// positive.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int d = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static String getVersionUrl(String urlPlayStore)
	{
		// On IOException, including the 30-second timeout, doc stays null and "" is returned,
		// which tryGetLatestVersion treats as failure.
		Document doc = null;
		try {
			doc = Jsoup.connect(
					"https://play.google.com/store/apps/details?id=belmevel.android&hl=en")
					.timeout(30000)
					.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					.referrer("http://www.google.com").get();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String newVersion = "";

		if (doc != null) {
			// Keeps the text of the last sibling of the last element whose own text contains
			// "Current Version"; with no match the result stays "".
			Elements elements = doc.getElementsContainingOwnText("Current Version");
			for (Element ele : elements) {
				Elements elementVersion = ele.siblingElements();
				if(elementVersion != null) {
					for (Element ele1 : elementVersion ) {
						newVersion = ele1.text();
					}
				}
			}
		}

		return newVersion;
	}

	private static void updateApp(Context context_param) {
		String packageName = context_param.getPackageName();
		Intent intent_updateapp = new Intent(Intent.ACTION_VIEW);
		intent_updateapp.setData(Uri.parse("market://details?id=" + packageName));
		context_param.startActivity(intent_updateapp);
	}


	/**
	 * Acts only while signed in. The task runs once, 480000 ms (8 minutes) later, and updateToken
	 * restarts the timer after each run, so renewal repeats about every 8 minutes plus request
	 * time. A second call while a task is pending schedules nothing, and any exception is
	 * swallowed.
	 */
	public static void startTimer() {
try{
		if (StaticConfig.isSignin) {
			if (StaticConfig.loginTimer == null) {
				StaticConfig.loginTimer = new Timer();
			}

			if (StaticConfig.loginTimertask == null) {
				StaticConfig.loginTimertask = new TimerTask() {
					public void run() {
						Log.d("SigninstartTimer", "TimerTask");
						updateToken();
					}
				};
				StaticConfig.loginTimer.schedule(StaticConfig.loginTimertask, 480000);
			}
		}
		}catch(Exception e)
		{

		}
	}

	/**
	 * Both fields are nulled because a cancelled Timer or TimerTask cannot be scheduled again;
	 * startTimer then builds new ones.
	 */
	public static void stopTimer() {
		if (StaticConfig.loginTimertask != null) {
			StaticConfig.loginTimertask.cancel();
			StaticConfig.loginTimertask = null;
		}

		if (StaticConfig.loginTimer != null) {
			StaticConfig.loginTimer.purge();
			StaticConfig.loginTimer.cancel();
			StaticConfig.loginTimer = null;
		}
	}

	public static void updateToken() {

		// In offline mode it returns without restarting the timer, so renewal stops until
		// startTimer is called again.
		if (StaticConfig.isOfflineStatus) {
			return;
		}

		if (StaticConfig.isSignin) {

			// Signs in again with the stored credentials and, only on code 200, replaces signtoken
			// with data.token.
			new Thread() {
				public void run() {
					try {
						// 再次提交登陆以更新token
						new get_network();
						String msg = get_network.signinpage(
								StaticConfig.usernametemp, StaticConfig.passwordtemp,
								StaticConfig.speakeruid);
						JSONObject signinreJsonObject = new JSONObject(msg);
						Log.d("updateToken---",
								"code: " + signinreJsonObject.getInt("code"));
						if (signinreJsonObject.getInt("code") == 200) {
							Log.d("updateToken---", "code:OK");
							JSONObject signinJSONObject1 = signinreJsonObject
									.getJSONObject("data");
							StaticConfig.signtoken = signinJSONObject1
									.getString("token");
							Log.d("updateToken---",
									"signtoken updated");
						}
					} catch (Exception e) {
						errorlog.writelog("signtomain---登录失败：请检查网络环境");
					}
					// The timer restarts whether the sign-in succeeded, failed or threw, so a
					// network failure only delays the next attempt by one interval.
					stopTimer();
					startTimer();
				}
			}.start();
		}
	}

	/**
	 * Non-cancelable; kept in dialog, with its text view in dialogMessage, so callers can change
	 * the text or dismiss it.
	 */
	public static void reloadDialog(Activity act) {
		dialog = new AlertDialog.Builder(act).create();
		dialog.show();
		dialog.setCancelable(false);
		Window window = dialog.getWindow();

		if (window != null) {
			window.setContentView(R.layout.reloaddialog);

			DisplayMetrics d = act.getResources().getDisplayMetrics();
			int width = d.widthPixels;
			int height = d.heightPixels;
			window.setLayout((int) (width / 1.4), height / 6);

			dialogMessage = window.findViewById(R.id.reloadText);
			dialogMessage.setText(StaticConfig.langMap.get("a185"));
		}
	}

	/**
	 * Retry reloads the page, cancels any pending timeout and nulls loadfaildialog so a later
	 * timeout can show the dialog again; Back dismisses it and calls the activity's onBackPressed.
	 */
	public static void loadfailDialog(final Activity act, final WebView webView) {
		loadfaildialog = new AlertDialog.Builder(act).create();
		loadfaildialog.show();
		loadfaildialog.setCancelable(false);
		Window window = loadfaildialog.getWindow();

		if (window != null) {
			window.setContentView(R.layout.retrydialog);

			DisplayMetrics d = act.getResources().getDisplayMetrics();
			int width = d.widthPixels;
			int height = d.heightPixels;
			window.setLayout((int) (width / 1.4), height / 6);

			TextView Message = window.findViewById(R.id.retryText);
			Message.setText(StaticConfig.langMap.get("a189"));

			final Button retryBtn = window.findViewById(R.id.retryBtn);
			final Button backBtn = window.findViewById(R.id.backBtn);
			retryBtn.setText(StaticConfig.langMap.get("a074"));
			backBtn.setText(StaticConfig.langMap.get("a161"));
			retryBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					webView.reload();
					
					stopConnectTimer();

					loadfaildialog.dismiss();
					loadfaildialog = null;
				}
			});

			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadfaildialog.dismiss();
					act.onBackPressed();
				}
			});
		}
	}

	/**
	 * Schedules one 120000 ms (2-minute) timeout; a call while one is pending does nothing, and
	 * stopConnectTimer before it fires cancels it.
	 */
	public static void startConnectTimer(final WebView webView,final Activity act) {
		if (connectTimer == null) {
			connectTimer = new Timer();
		}

		if (connectTimertask == null) {

			connectTimertask = new TimerTask() {
				public void run() {
					Log.d("onPause", "TimerTask");
					// Tears the timer down first so the next startConnectTimer builds new objects;
					// the dialog work is posted to the UI thread because a TimerTask runs on the
					// timer's own thread.
					stopConnectTimer();
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("onPause", "init-startConnectTimer----");
							// Skipped when a failure dialog is already up, so repeated timeouts do
							// not stack dialogs.
							if (loadfaildialog == null) {
								loadfailDialog(act,webView);
								webView.stopLoading();
							}
						}
					});
				}
			};
			connectTimer.schedule(connectTimertask, 120000);
		}
	}

	/**
	 * Same teardown as stopTimer, for the connect timeout; it does nothing when no timeout is
	 * pending.
	 */
	public static void stopConnectTimer() {
		if (connectTimertask != null) {
			connectTimertask.cancel();
			connectTimertask = null;
		}

		if (connectTimer != null) {
			connectTimer.purge();
			connectTimer.cancel();
			connectTimer = null;
		}
	}

}
