/*
 * Sets StaticConfig.verurl from where the device is. getGPS starts a location client that asks for
 * address data and repeats every 2000 ms, and MyLocationListener handles each fix. A domestic fix
 * picks the URL by province and stops the client. Any other result stops the client and runs
 * testIP, which pings three hosts on a new thread and picks by comparing their round-trip times.
 * The client and the GPSsign callback counter are static, so they are shared by every call to
 * getGPS.
 */
package belmevel.android;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaidGPS {
    private static MyLocationListener myListener = new MyLocationListener();
    private static LocationClient mLocationClient;
    private static int GPSsign;
    private static LocationClientOption option = null;

    // 获取手机定位信息
    public static void getGPS(Context context) {
        mLocationClient = new LocationClient(context);
        option = new LocationClientOption();
        option.setIsNeedAddress(true);
        // Sets the interval in milliseconds between repeated location requests.
        option.setScanSpan(2000);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(myListener);
        mLocationClient.start();
    }

    private static void testIP() {
        final Thread getpingthread = new Thread(new Runnable() {

            @Override
            public void run() {
                System.out.println("testIP --- > testIP");
                // getping returns "" on any failure, so that host's time stays 0 below.
                String hkutcping = getping("203.0.113.10", "cn");
                String kengpselacommping = getping("203.0.113.20", "fra");
                String hkalacommping = getping("203.0.113.30", "hk");
                double hkutcping1 = 0;
                double kengpselacommping1 = 0;
                double hkalacommping1 = 0;
                if (!hkutcping.equals("")) {
                    hkutcping1 = Double.parseDouble(hkutcping);
                }
                if (!kengpselacommping.equals("")) {
                    kengpselacommping1 = Double.parseDouble(kengpselacommping);
                }
                if (!hkalacommping.equals("")) {
                    hkalacommping1 = Double.parseDouble(hkalacommping);
                }
                Log.d("getping", "cn" + hkutcping1);
                Log.d("getping", "fra" + kengpselacommping1);
                Log.d("getping", "hk" + hkalacommping1);

                // Only > is used, so ties fall to the else branches: with all three times at 0,
                // neither test holds and the last branch runs.
                if (hkutcping1 > kengpselacommping1) {
                    if (kengpselacommping1 > hkalacommping1) {
                        StaticConfig.verurl = "https://voice-service.example:32200/";
                        Log.d("getping", "fra");
                    } else {
                        StaticConfig.verurl = "https://voice-service.example:32200/";
                        Log.d("getping", "hk");
                    }
                } else {
                    if (hkutcping1 > hkalacommping1) {
                        StaticConfig.verurl = "https://voice-service.example:32200/";
                        Log.d("getping", "hk");
                    } else {
                        StaticConfig.verurl = "https://voice-service.example:32200/";
                        Log.d("getping", "cn");
                    }
                }

            }
        });
        // The pings block for up to about a second each, so they run on this thread and not on the
        // caller's.
        getpingthread.start();
    }


    private static String getping(String IP, String contryname) {
        String line = null;
        String short1 = "";
        InputStreamReader r = null;
        Process p = null;
        try {
            // Sends one echo request (-c 1) with a one-second deadline (-w 1).
            p = Runtime.getRuntime().exec("ping -c 1 -w 1 " + IP);
        } catch (IOException e) {
            Log.d("getping", "IOException: " + e);
        }
        r = new InputStreamReader(p.getInputStream());
        LineNumberReader returnData = new LineNumberReader(r);
        // Reads at most two lines: the first is ping's header and the second carries the reply
        // time. If output ends early, "" is returned.
        for (int index = 0; index < 2; index++) {
            try {
                line = returnData.readLine();
                if (line == null) {
                    Log.d("getpingwhile---", contryname + "	" + IP + "--" + "fail");
                    return short1;
                }
            } catch (IOException e) {
                Log.d("getpingwhile", "IOException: " + e);
            }
            // 第二行输出中截取 "time=" 之后、"ms" 之前的延迟值
            if (index == 1) {
                Log.d("getping", ": 	" + contryname + "	" + line);
                // Strips everything up to "time=" and a trailing "ms"; "... time=23.4 ms" becomes
                // "23.4". A line without "time=" has no reply time and gives "", as a failure does.
                if (!line.contains("time=")) {
                    return short1;
                }
                String p1 = "^.*?time=";
                String p2 = "ms$";
                Pattern pattern1 = Pattern.compile(p1);
                Pattern pattern2 = Pattern.compile(p2);
                // The non-greedy .*? stops at the first "time=" in the trimmed line.
                Matcher matcher1 = pattern1.matcher(line.trim());
                String str1 = matcher1.replaceAll("");
                Matcher matcher2 = pattern2.matcher(str1.trim());
                short1 = matcher2.replaceAll("").trim();
                Log.d("getping", ": 	" + contryname + "	" + short1);
            }

        }
        return short1;
    }

    public static class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // GPSsign is never reset, so it counts callbacks across the life of the process. From
            // the eleventh callback on, each fix only stops the client and runs testIP.
            if (GPSsign < 10) {
                GPSsign++;
                // 1: 国内
                if (bdLocation.getLocationWhere() == 1) {
                    Log.d("百度地图定位", "onReceiveLocation: " + "国内");
                    String nation = bdLocation.getCountry();  //国家信息
                    String province = bdLocation.getProvince();   //获取省份信息
                    String city = bdLocation.getCity();   //城市信息
                    Log.d("国家", "onReceiveLocation: " + nation);
                    Log.d("省份", "onReceiveLocation: " + province);
                    Log.d("城市", "onReceiveLocation: " + city);

                    // equals is called on the literal, so a null province takes the else branch
                    // rather than throwing.
                    if ("香港".equals(province)) {
                        StaticConfig.verurl = "https://voice-service.example:32200/";
                        mLocationClient.stop();
                    } else {
                        StaticConfig.verurl = "https://voice-service.example:32200/";
                        mLocationClient.stop();
                    }

                // 0: 国外
                } else if (bdLocation.getLocationWhere() == 0) {
                    Log.d("百度地图定位", "onReceiveLocation: " + "国外");
                    // Location updates are stopped before the ping test so that repeated fixes do
                    // not start further tests.
                    mLocationClient.stop();
                    testIP();
                } else {
                    Log.d("百度地图定位", "onReceiveLocation: " + "失败");
                    mLocationClient.stop();
                    testIP();
                }
            } else {
                mLocationClient.stop();
                testIP();
            }
        }
    }

}
