/*
 * Wraps the app's HTTP calls. One method compares the day in a server's Date header with a client
 * date. The others post a small JSON object, most of them to an endpoint under
 * StaticConfig.signurl, and return the raw response text for the caller to parse. Each post method
 * builds its own DefaultHttpClient with its own timeouts, sends the body as UTF-8
 * application/json, reads the whole response entity into a String, logs the URL, status line and
 * length, and on the normal path then shuts that client's connection manager down, so no
 * connection is shared between calls. Several endpoints take a lang value that is "en" when
 * StaticConfig.lauguage equals "EN" and "cn" for anything else.
 */
package belmevel.android;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields, so every call builds all of its state locally; the static and instance
 * methods differ only in how callers reach them.
 */
public class get_network {

    /**
     * 获取服务器日期，与传入日期相差的天数超过dayshowDialog时返回true
     * @param date 客户端日期，格式yyyyMMdd
     */
    public boolean getDatatimeVer(String url1, String date, String dayshowDialog) {
        // 客户端日期（如：20240513）
        String currentDateStr = date;

        // Only a 200 response reaches the day comparison. An IOException, including a
        // MalformedURLException or a timeout, and a ParseException of the Date header both end at
        // the final return false. Other exceptions are not caught here: a NumberFormatException
        // from a date shorter than 8 digits or a non-numeric dayshowDialog reaches the caller.
        try {

            URL url =new URL(url1);
            //打开一个Http链接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //设置请求属性
            conn.setRequestMethod("GET");

            // Connecting and reading each get 5 seconds; when either runs out, a
            // SocketTimeoutException, which is an IOException, makes the method return false.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            //连接服务器
            conn.connect();
            //判断服务器是否请求成功
            if (conn.getResponseCode() == 200){
                // 获取响应头中的Date信息
                String serverTimeStr = conn.getHeaderField("Date");

                // 解析服务器时间戳为yyyyMMdd格式
                SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                // The HTTP Date header is in English RFC 1123 form, for example "Mon, 13 May 2024
                // 08:00:00 GMT". Locale.US keeps the day and month names ("Sep", not the British
                // "Sept") parseable on devices with other locales. A missing header reaches parse
                // as null.
                Date serverTime = httpDateFormat.parse(serverTimeStr);
                // The instant is turned into a millisecond string and formatted by stampToDate in
                // the device's default time zone, so the day can differ from the GMT day in the
                // header; for example "Mon, 13 May 2024 20:00:00 GMT" on a device at UTC+8 gives
                // "20240514".
                long serverTimestamp = serverTime.getTime();
                String serverDateStr=stampToDate(String.valueOf(serverTimestamp));
                Log.d("请求成功",  serverDateStr);
                errorlog.writelog("请求成功"+serverDateStr);
                // 转换为GregorianCalendar对象
                Calendar currentCalendar = new GregorianCalendar(
                        Integer.parseInt(currentDateStr.substring(0, 4)), // 年
                        Integer.parseInt(currentDateStr.substring(4, 6)) - 1, // 月，注意月份从0开始
                        Integer.parseInt(currentDateStr.substring(6, 8)) // 日
                );

                // Both calendars stand at midnight of their day in the same default zone, so the
                // difference below is a whole number of days apart from daylight-saving shifts;
                // client "20240513" against server "20240520" gives 7.
                Calendar serverCalendar = new GregorianCalendar(
                        Integer.parseInt(serverDateStr.substring(0, 4)), // 年
                        Integer.parseInt(serverDateStr.substring(4, 6)) - 1, // 月，注意月份从0开始
                        Integer.parseInt(serverDateStr.substring(6, 8)) // 日
                );

                // 计算两者之间的毫秒数差
                long diffInMillis = serverCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();

                // 将毫秒数转换为天数
                long diffInDays = Math.round(diffInMillis / (1000.0 * 60 * 60 * 24));
                // Rounded, so a day made shorter or longer by a daylight-saving change still counts
                // as one. A server date earlier than the client date gives a negative count.
                errorlog.writelog("请求成功"+String.valueOf(diffInDays));
                Log.d("请求成功", String.valueOf(diffInDays));

                // The comparison is strict: with dayshowDialog "7", a 7-day gap returns false and
                // an 8-day gap returns true. Any negative gap is below every non-negative
                // threshold.
                return diffInDays > Integer.parseInt(dayshowDialog);

            } else {
                // Any status other than 200 is only logged and falls through to return false.
                errorlog.writelog("请求失败");
                Log.d("请求失败", "");

            }

        } catch (IOException | ParseException e) {

        }

        // Reached on a non-200 status or a caught exception, so false covers both "within the
        // limit" and "could not be checked".
        return false;
    }

    /*
     @param time,String 型时间戳

     @return 日期
    */
    private String stampToDate(String time){
        String res;
        // No zone or locale is given, so the day is the one in the JVM default time zone; for
        // years 1000 to 9999 the result is always 8 digits, such as "20240513", which the
        // substring calls above rely on.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        // The string must be a decimal long, or a NumberFormatException is thrown; the only caller
        // here passes String.valueOf of a long.
        long lt = new Long(time);
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }

    /**
     * Posts {"username": username} to /api/auth/account/check and returns the response body, or
     * null when the response has no entity. JSONException and IOException, including
     * ClientProtocolException and timeouts, are thrown to the caller.
     */
    public static String signincheckuser(String username) throws JSONException, IOException {

        String signincheckuserContent = null;
        // StaticConfig.lauguage must be non-null, since equals is called on it.
        String lauguageType = StaticConfig.lauguage.equals("EN") ? "en" : "cn";
        // 账号检查post接口
        String signurl = StaticConfig.signurl+"/api/auth/account/check?lang="+lauguageType;

        // 创建HttpParams以用来设置HTTP参数（这一部分不是必需的）
        HttpParams httpParams = new BasicHttpParams();
        // 设置连接超时和Socket超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 5*60*1000);
        // Both timeouts are 5*60*1000 ms, five minutes, compared with 5 seconds in getDatatimeVer.
        HttpConnectionParams.setSoTimeout(httpParams, 5*60*1000);
        // 创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // 创建一个请求并设置URI
        HttpPost httpPost = new HttpPost(signurl);

        JSONObject usermessobject = new JSONObject();
        // With org.json, putting a null value removes the key, so a null username sends {}.
        usermessobject.put("username", username);
        // The "utf-8" argument sets how the JSON text is encoded to bytes; the setContentEncoding
        // call below only sets a header.
        StringEntity entity = new StringEntity(usermessobject.toString(), "utf-8");
        //解决中文乱码问题
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);

        // 执行请求
        HttpResponse response = httpClient.execute(httpPost);

        // 获取响应实体
        HttpEntity resultentity = response.getEntity();
        // len stays 0 when there is no entity; getContentLength gives -1 when the server sends no
        // length, for example on a chunked response, so the logged length can be -1 while the body
        // is not empty.
        long len = 0;
        if (resultentity != null) {
            len = resultentity.getContentLength();
            // 获取响应内容
            signincheckuserContent = EntityUtils.toString(resultentity, "UTF-8");
            // Runs after toString has read the stream, so the entity is fully consumed before the
            // connection manager is shut down.
            resultentity.consumeContent();

        }


        // 打印请求结果
        System.out.println("signincheckuser请求地址: " + String.valueOf(httpPost.getURI()));
        System.out.println("signincheckuser响应状态: " + String.valueOf(response.getStatusLine()));
        System.out.println("signincheckuser响应长度: " + len);
        // The body is printed to stdout only; errorlog receives the URL, status line and length
        // but not the content.
        System.out.println("signincheckuser响应内容: " + signincheckuserContent);

        errorlog.writelog("signincheckuser请求地址: " + String.valueOf(httpPost.getURI()));
        errorlog.writelog("signincheckuser响应状态: " + String.valueOf(response.getStatusLine()));
        errorlog.writelog("signincheckuser响应长度: " + len);

        // 关闭HttpClient的连接池
        httpClient.getConnectionManager().shutdown();

        // Returned whatever the status code is, so callers must tell success from failure by the
        // content; it is null only when there was no entity.
        return signincheckuserContent;
    }

    /**
     * Posts username, password and uuid to /api/auth/login, with uuid under the key "uid", and
     * returns the body text, or null without an entity. Exceptions reach the caller as in
     * signincheckuser.
     */
    public static String signinpage(String username, String password, String uuid) throws JSONException, IOException {

        String logPageContent = null;

        String lauguageType = StaticConfig.lauguage.equals("EN") ? "en" : "cn";
        // 用户登录post接口

        String signurl = StaticConfig.signurl+"/api/auth/login?lang="+lauguageType;

        // 创建HttpParams以用来设置HTTP参数（这一部分不是必需的）
        HttpParams httpParams = new BasicHttpParams();
        // 设置连接超时和Socket超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 5*60*1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5*60*1000);
        // 创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // 创建一个请求并设置URI
        HttpPost httpPost = new HttpPost(signurl);

        JSONObject usermessobject = new JSONObject();
        usermessobject.put("username", username);
        usermessobject.put("password", password);
        // The value goes out under the key "uid", not "uuid".
        usermessobject.put("uid", uuid);
        StringEntity entity = new StringEntity(usermessobject.toString(), "utf-8");
        //解决中文乱码问题
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
        // 执行请求
        HttpResponse response = httpClient.execute(httpPost);
        // 获取响应实体
        HttpEntity resultentity = response.getEntity();
        long len = 0;
        if (resultentity != null) {
            len = resultentity.getContentLength();
            // 获取响应内容
            logPageContent = EntityUtils.toString(resultentity, "UTF-8");
            resultentity.consumeContent();

        }
        // 打印请求结果
        System.out.println("signlog请求地址: " + String.valueOf(httpPost.getURI()));
        System.out.println("signlog响应状态: " + String.valueOf(response.getStatusLine()));
        System.out.println("signlog响应长度: " + len);
        // errorlog, below, gets the URL, status and length but not this content.
        System.out.println("signlog响应内容: " + logPageContent);

        errorlog.writelog("signlog请求地址: " + String.valueOf(httpPost.getURI()));
        errorlog.writelog("signlog响应状态: " + String.valueOf(response.getStatusLine()));
        errorlog.writelog("signlog响应长度: " + len);


        // 关闭HttpClient的连接池
        httpClient.getConnectionManager().shutdown();

        return logPageContent;
    }

    /**
     * Posts uid and project_no to /api/user/project/isauthed and returns the body text. Unlike the
     * static posts, it catches its request and JSON exceptions, logs them to stdout and errorlog,
     * and returns whatever content was read before the failure, null if none.
     */
    public String verprojectpost(String uuid, String project) {
        String verprojectpostContent = null;

        String lauguageType = StaticConfig.lauguage.equals("EN") ? "en" : "cn";
        // 项目授权校验post接口
        String signurl = StaticConfig.signurl+"/api/user/project/isauthed?appid="+18+"&lang="+lauguageType;

        // 创建HttpParams以用来设置HTTP参数（这一部分不是必需的）
        HttpParams httpParams = new BasicHttpParams();
        // 设置连接超时和Socket超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 5*60*1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5*60*1000);
        // 创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // 创建一个请求并设置URI
        HttpPost httpPost = new HttpPost(signurl);

        // The finally block shuts the client down on every path, whether or not a clause below
        // caught something.
        try {
                JSONObject usermessobject = new JSONObject();
                usermessobject.put("uid", uuid);
                usermessobject.put("project_no", project);
                StringEntity entity = new StringEntity(usermessobject.toString(), "utf-8");
                //解决中文乱码问题
                entity.setContentEncoding("UTF-8");
                entity.setContentType("application/json");
                httpPost.setEntity(entity);


            // 执行请求
            HttpResponse response = httpClient.execute(httpPost);

            // 获取响应实体
            HttpEntity resultentity = response.getEntity();
            long len = 0;
            if (resultentity != null) {
                len = resultentity.getContentLength();
                // 获取响应内容
                verprojectpostContent = EntityUtils.toString(resultentity, "UTF-8");
                resultentity.consumeContent();

            }

            System.out.println("verprojectpostlog请求地址: " + String.valueOf(httpPost.getURI()));
            System.out.println("verprojectpostlog响应状态: " + String.valueOf(response.getStatusLine()));
            System.out.println("verprojectpostlog响应长度: " + len);
            System.out.println("verprojectpostlog响应内容: " + verprojectpostContent);

            errorlog.writelog("verprojectpostlog请求地址: " + String.valueOf(httpPost.getURI()));
            errorlog.writelog("verprojectpostlog响应状态: " + String.valueOf(response.getStatusLine()));
            errorlog.writelog("verprojectpostlog响应长度: " + len);



        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException and ClientProtocolException both extend IOException, so
            // their clauses must stay above the IOException one, or the compiler rejects them as
            // unreachable.
            System.out.println("verprojectpost_UnsupportedEncodingException!!" + e);
            errorlog.writelog("verprojectpost_UnsupportedEncodingException!!" + e);
        } catch (ClientProtocolException e) {
            System.out.println("verprojectpost_ClientProtocolException!!" + e);
            errorlog.writelog("verprojectpost_ClientProtocolException!!" + e);
        } catch (android.net.ParseException e) {
            System.out.println("verprojectpost_android.net.ParseException!!" + e);
            errorlog.writelog("verprojectpost_android.net.ParseException!!" + e);
        } catch (IOException e) {
            System.out.println("verprojectpost_IOException!!" + e);
            errorlog.writelog("verprojectpost_IOException!!" + e);
        } catch (JSONException e) {
            System.out.println("verprojectpost_JSONException!!" + e);
            errorlog.writelog("verprojectpost_JSONException!!" + e);
        }  finally {
            // 关闭HttpClient的连接池
            httpClient.getConnectionManager().shutdown();
        }
        // Null after a failure before the body was read, or when the response had no entity.
        return verprojectpostContent;

    }

    /**
     * Posts {"uid": uuid} to /api/user/projectinfo and returns the body text. Exceptions are
     * caught, logged and turned into a null or partial result, as in verprojectpost.
     */
    public String getUserProject(String uuid) {
        String getUserProject = null;
        String lauguageType = StaticConfig.lauguage.equals("EN") ? "en" : "cn";
        // 用户项目信息post接口

        String signurl = StaticConfig.signurl+"/api/user/projectinfo?&lang="+lauguageType;
        // Here the URL goes to stdout before the request; errorlog gets it afterwards, with the
        // status.
        System.out.println("getUserProject请求地址: "+signurl);
        // 创建HttpParams以用来设置HTTP参数（这一部分不是必需的）
        HttpParams httpParams = new BasicHttpParams();
        // 设置连接超时和Socket超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 5*60*1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5*60*1000);
        // 创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // 创建一个请求并设置URI
        HttpPost httpPost = new HttpPost(signurl);
        try {
            JSONObject usermessobject = new JSONObject();
            usermessobject.put("uid", uuid);




            StringEntity entity = new StringEntity(usermessobject.toString(), "utf-8");
            //解决中文乱码问题
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);


            // 执行请求
            HttpResponse response = httpClient.execute(httpPost);

            // 获取响应实体
            HttpEntity resultentity = response.getEntity();
            long len = 0;
            if (resultentity != null) {
                len = resultentity.getContentLength();
                // 获取响应内容
                getUserProject = EntityUtils.toString(resultentity, "UTF-8");
                resultentity.consumeContent();

            }

            System.out.println("getUserProject响应状态: " + String.valueOf(response.getStatusLine()));
            System.out.println("getUserProject响应长度: " + len);
            System.out.println("getUserProjects响应内容: " + getUserProject);

            errorlog.writelog("getUserProject请求地址: " + String.valueOf(httpPost.getURI()));
            errorlog.writelog("getUserProject响应状态: " + String.valueOf(response.getStatusLine()));
            errorlog.writelog("getUserProject响应长度: " + len);



        } catch (UnsupportedEncodingException e) {
            System.out.println("getUserProject_UnsupportedEncodingException!!" + e);
            errorlog.writelog("getUserProject_UnsupportedEncodingException!!" + e);
        } catch (ClientProtocolException e) {
            System.out.println("getUserProject_ClientProtocolException!!" + e);
            errorlog.writelog("getUserProject_ClientProtocolException!!" + e);
        } catch (android.net.ParseException e) {
            System.out.println("getUserProject_android.net.ParseException!!" + e);
            errorlog.writelog("getUserProject_android.net.ParseException!!" + e);
        } catch (IOException e) {
            System.out.println("getUserProject_IOException!!" + e);
            errorlog.writelog("getUserProject_IOException!!" + e);
        } catch (JSONException e) {
            System.out.println("getUserProject_JSONException!!" + e);
            errorlog.writelog("getUserProject_JSONException!!" + e);
        }  finally {
            // 关闭HttpClient的连接池
            httpClient.getConnectionManager().shutdown();
        }
        return getUserProject;

    }

    /**
     * @param usernameOrPhone
     * 根据用户输入的手机号（sms）或者邮箱（email）发送短信验证码或者邮箱验证码
     * @param checkType "sms" or "email"
     * @throws JSONException
     * @throws IOException
     */
    public static String getVerfidateCode(String usernameOrPhone, String checkType) throws JSONException, IOException {


        String verfidateCodeResp = null;

        // Here lang is used only in the email body; neither URL below carries it.
        String lauguageType = StaticConfig.lauguage.equals("EN") ? "en" : "cn";
        // 验证码post接口
        String signurl = "";

        // checkType must be non-null. Only "sms" and "email" choose an endpoint and add fields;
        // any other value leaves signurl as "" and the body as {}.
        if (checkType.equals("sms")) {
             signurl = StaticConfig.signurl+"/api/user/sms";
        } else if (checkType.equals("email")) {
             signurl = StaticConfig.signurl+"/api/user/email";
        }

        // 创建HttpParams以用来设置HTTP参数（这一部分不是必需的）
        HttpParams httpParams = new BasicHttpParams();
        // 设置连接超时和Socket超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 2*60*1000);
        // Two-minute timeouts are used here and in changePassword, five minutes in the other
        // posts.
        HttpConnectionParams.setSoTimeout(httpParams, 2*60*1000);
        // 创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // 创建一个请求并设置URI
        HttpPost httpPost = new HttpPost(signurl);

        JSONObject usermessobject = new JSONObject();
        // The sms body carries only mobile; the email body carries email, the fixed type
        // "forget_pwd" and lang.
        if (checkType.equals("sms")) {
            usermessobject.put("mobile", usernameOrPhone);
        } else if (checkType.equals("email")) {
            usermessobject.put("email", usernameOrPhone);
            usermessobject.put("type", "forget_pwd");
            usermessobject.put("lang", lauguageType);
        }
        StringEntity entity = new StringEntity(usermessobject.toString(), "utf-8");
        //解决中文乱码问题
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);


        // 执行请求
        HttpResponse response = httpClient.execute(httpPost);

        // 获取响应实体
        HttpEntity resultentity = response.getEntity();
        long len = 0;
        if (resultentity != null) {
            len = resultentity.getContentLength();
            // 获取响应内容
            verfidateCodeResp = EntityUtils.toString(resultentity, "UTF-8");
            resultentity.consumeContent();

        }

        // 打印请求结果
        System.out.println("signincheckuser请求地址: " + String.valueOf(httpPost.getURI()));
        System.out.println("signincheckuser响应状态: " + String.valueOf(response.getStatusLine()));
        System.out.println("signincheckuser响应长度: " + len);
        System.out.println("signincheckuser响应内容: " + verfidateCodeResp);

        errorlog.writelog("signincheckuser请求地址: " + String.valueOf(httpPost.getURI()));
        errorlog.writelog("signincheckuser响应状态: " + String.valueOf(response.getStatusLine()));
        errorlog.writelog("signincheckuser响应长度: " + len);

        // 关闭HttpClient的连接池
        httpClient.getConnectionManager().shutdown();

        // Body text or null without an entity; JSONException and IOException reach the caller.
        return verfidateCodeResp;
    }

    /**
     * 安卓忘记密码界面发送验证码修改密码的
     * @param username 前台输入的用户名
     * @param pwd_new  首次前台输入的新密码
     * @param pwd_new_confirm  再次前台输入的新密码
     * @param code   邮件或者短信验证码
     * @throws JSONException
     * @throws IOException
     */
    public static String changePassword(String username,String pwd_new,String pwd_new_confirm,String code) throws JSONException, IOException {


        // Posts the four fields to /api/user/pwd/forget with no lang value and returns the body
        // text; exceptions reach the caller as in the other static posts.
        String changePasswordResp = null;

        // 忘记密码post接口
        String signurl = StaticConfig.signurl+"/api/user/pwd/forget";

        // 创建HttpParams以用来设置HTTP参数（这一部分不是必需的）
        HttpParams httpParams = new BasicHttpParams();
        // 设置连接超时和Socket超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 2*60*1000);
        HttpConnectionParams.setSoTimeout(httpParams, 2*60*1000);
        // 创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // 创建一个请求并设置URI
        HttpPost httpPost = new HttpPost(signurl);

        JSONObject usermessobject = new JSONObject();
        usermessobject.put("username", username);
        usermessobject.put("pwd_new", pwd_new);
        // Both new passwords are sent as given; this method does not compare pwd_new with
        // pwd_new_confirm.
        usermessobject.put("pwd_new_confirm", pwd_new_confirm);
        usermessobject.put("code", code);

        StringEntity entity = new StringEntity(usermessobject.toString(), "utf-8");
        //解决中文乱码问题
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);


        // 执行请求
        HttpResponse response = httpClient.execute(httpPost);

        // 获取响应实体
        HttpEntity resultentity = response.getEntity();
        long len = 0;
        if (resultentity != null) {
            len = resultentity.getContentLength();
            // 获取响应内容
            changePasswordResp = EntityUtils.toString(resultentity, "UTF-8");
            resultentity.consumeContent();

        }

        // 打印请求结果
        System.out.println("signincheckuser请求地址: " + String.valueOf(httpPost.getURI()));
        System.out.println("signincheckuser响应状态: " + String.valueOf(response.getStatusLine()));
        System.out.println("signincheckuser响应长度: " + len);
        System.out.println("signincheckuser响应内容: " + changePasswordResp);

        // The signincheckuser label is reused here too, and the body goes to stdout only.
        errorlog.writelog("signincheckuser请求地址: " + String.valueOf(httpPost.getURI()));
        errorlog.writelog("signincheckuser响应状态: " + String.valueOf(response.getStatusLine()));
        errorlog.writelog("signincheckuser响应长度: " + len);

        // 关闭HttpClient的连接池
        httpClient.getConnectionManager().shutdown();

        return changePasswordResp;
    }


    /**
     * Posts params as JSON to any full url and returns the body text. url and params are used
     * before the try, so a null params throws to the caller. Everything thrown inside the try,
     * Errors included, is caught and leaves resultcontent null or partial, so the shutdown below
     * runs after the try on every path.
     */
    public static String postUrl(String url, JSONObject params)  {
        String resultcontent = null;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5*60*1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5*60*1000);
        // 创建一个HttpClient实例
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        // 创建一个请求并设置URI
        HttpPost httpPost = new HttpPost(url);
        // The request url and params go to errorlog; the response details go to stdout only.
        errorlog.writelog("NetWork-----post()-----url="+url);
        errorlog.writelog("NetWork-----post()-----params="+params.toString());
        try {
            StringEntity entity = new StringEntity(params.toString(), "utf-8");
            //解决中文乱码问题
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);


            // 执行请求
            HttpResponse response = httpClient.execute(httpPost);

            // 获取响应实体
            HttpEntity resultentity = response.getEntity();
            long len = 0;
            if (resultentity != null) {
                len = resultentity.getContentLength();
                // 获取响应内容
                resultcontent = EntityUtils.toString(resultentity, "UTF-8");
                resultentity.consumeContent();

            }
            System.out.println("请求地址: " + String.valueOf(httpPost.getURI()));
            System.out.println("响应状态: " + String.valueOf(response.getStatusLine()));
            System.out.println("响应长度: " + len);
            System.out.println("响应内容: " + resultcontent);

        } catch (UnsupportedEncodingException e) {
            System.out.println("UnsupportedEncodingException!!" + e);
        } catch (ClientProtocolException e) {
            System.out.println("ClientProtocolException!!" + e);
        } catch (android.net.ParseException e) {
            System.out.println("ParseException!!" + e);
        } catch (IOException e) {
            System.out.println("IOException!!" + e);
        } catch (Exception e) {
            // Catches runtime exceptions not matched above; the Throwable clause after it catches
            // Errors and logs nothing.
            System.out.println("Exception!!" + e);
        } catch (Throwable e) {
        }
        // 关闭HttpClient的连接池
        httpClient.getConnectionManager().shutdown();
        // Null when the request failed or the response had no entity.
        return resultcontent;
    }
}
