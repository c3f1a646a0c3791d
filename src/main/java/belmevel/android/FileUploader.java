/*
 * Sends one file to a URL as a multipart/form-data POST on the calling thread and reports
 * progress, success or failure through FileUploadListener. upload writes each paramMap entry as a
 * text part, then the file part in 1024-byte chunks, then the closing boundary, and then reads the
 * response. Two static fields are shared with dissupconn: isup, which upload sets true on entry
 * and whose clearing stops further file writes, and conn, which dissupconn disconnects. A status
 * other than 200 ends in onFail with an empty message, and any exception in onFail with code 999.
 */
package belmevel.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

//android上传文件到服务器
public class FileUploader
{

    //定义上传文件时的上传状态
    public interface FileUploadListener {
        /**
         * Status is the HTTP code, or 999 when an exception ended the upload.
         */
        public abstract void onFail(int Httpstatus, String error);       //上传失败


        public abstract void onFinish(int Httpstatus, String successResult, Map<String, List<String>> headerMap);     //上传成功
        /**
         * Bytes of the file sent so far and their fraction of its length, e.g. 2048 of 4096 gives
         * 0.5.
         */
        public abstract void onProgress(long progressnum, double percent);
    }

    /**
     * The newest upload's connection, which dissupconn disconnects; each upload sends and reads on
     * its own.
     */
    public static HttpURLConnection conn;

    /*******************
     * 上传文件
     *
     * @param fileUrl  文件上传的url
     * @param file     需要上传的文件
     * @param paramMap 上传文件所需的参数
     * @param listener 上传状态监听
     *******************/
    public static void upload(final String fileUrl, final File file,
                              final Map<String, String> paramMap,
                              final FileUploadListener listener) {
        Log.d("uploadhost:",""+fileUrl);
        // A fresh random boundary for each request, so it is unlikely to occur inside the file
        // data.
        final String BOUNDARY = UUID.randomUUID().toString();  //边界标识 随机生成
        final String PREFIX = "--";   //必须存在
        final String LINE_END = "\r\n";
        final String CHARSET = "utf-8"; //设置编码
        final int TIME_OUT = 100000000; // 超时时间
        // Set before connecting so a stop requested for an earlier upload does not cut this one
        // short.
        isup = true;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            FileUploader.conn = conn;
            // Chunk size 0 picks the default and streams the body instead of buffering it, so
            // progress follows the writes and no length is needed up front.
            conn.setChunkedStreamingMode(0);
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setRequestMethod("POST"); // 请求方式
            conn.setRequestProperty("Charset", CHARSET); // 设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            conn.setDoInput(true); // 允许输入
            conn.setDoOutput(true); // 允许输出
            conn.setUseCaches(false); // 不允许使用缓存


            // With a null file no body is sent, and no callback follows unless the setup above
            // threw.
            if (file != null) {

                OutputStream os = conn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);

                StringBuffer sb = new StringBuffer();
                // The body opens with a CRLF before the first boundary line.
                sb.append(LINE_END);//先加一个回车
                if (paramMap != null) {
                    for (Map.Entry<String, String> entry : paramMap.entrySet()) { // 构建表单字段内容
                        sb.append(PREFIX);
                        sb.append(BOUNDARY);
                        sb.append(LINE_END);
                        sb.append("Content-Disposition: form-data; name=\""
                                + entry.getKey() + "\"" + LINE_END);
                        sb.append("Content-Type: text/plain; charset=" + "utf-8"+ LINE_END);
                        sb.append("Content-Transfer-Encoding: 8bit" + LINE_END);
                        sb.append(LINE_END);
                        sb.append(entry.getValue());
                        sb.append(LINE_END);
                    }
                }
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINE_END);
                String filename = file.getName();
                // The file part is always named "file" and carries the file's own name.
                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
                        + filename + "\"" + LINE_END);

                sb.append("Content-Type: multipart/form-data; charset=" + "utf-8" + LINE_END);
                sb.append(LINE_END);
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                long uploadLen = 0;
                long totalLen = file.length();
                Log.d("upload", "total=" + totalLen);
                // An empty file skips this loop, so the progress division by a zero length never
                // runs.
                while ((len = is.read(buffer)) != -1) {
                    //上传状态变更处理：停止后只读取剩余数据，不再写出
                    if (isup){
                        uploadLen += len;
                        //计算上传进度
                        dos.write(buffer, 0, len);
                        listener.onProgress(uploadLen, (double) uploadLen * 1.0 / totalLen);
                    }
                }
                is.close();
                dos.write(LINE_END.getBytes());
                // The closing boundary, with its trailing "--", ends the multipart body.
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
                        .getBytes();
                dos.write(end_data);
                dos.flush();
                /**
                 * 获取响应码 200=成功 当响应成功，获取响应的流
                 */
                int res = conn.getResponseCode();
                Log.d("code", "" + res);
                if (res == 200) {
                    StringBuffer conSb = new StringBuffer();
                    // Response lines are joined without separators, so "a" and "b" on two lines
                    // arrive as "ab".
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    sb.setLength(0);
                    while((line = responseReader.readLine()) != null){
                        conSb.append(line);
                    }
                    responseReader.close();

                    listener.onFinish(res, conSb.toString(), conn.getHeaderFields());
                } else {
                    Log.d("Header:", "" + conn.getHeaderFields());
                    listener.onFail(res, "");
                }
            }

        } catch (final Exception e) {
            Log.d("uploadfile", "Exception="+e.toString());
            listener.onFail(999, e.toString());
        }
    }
    /**
     * Volatile so a clear from another thread is seen by the running upload loop.
     */
    public static volatile boolean isup = false;
    /**
     * Before any upload conn is null; the resulting exception is caught and only logged.
     */
    public static void dissupconn() {
        try {
            isup = false;
            conn.disconnect();
        } catch (Exception e) {
            Log.d("dissupconn", "dissupconnERROR="+e.toString());
        }
    }

}
