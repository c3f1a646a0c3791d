/*
 * Calls get_network, FileUploader and MD5tools directly against a TestServer that start builds
 * before each test and stop shuts after it, and reads every reply as parsed JSON. The reply fields
 * differ in type from call to call. signinpage and verprojectpost give an int code.
 * getVerfidateCode and changePassword give a string code, getUserProject gives a string errCode,
 * and an upload gives the string code "0". The date test skips that server and answers one request
 * from a raw socket. The upload test also runs a second upload, to a second TestServer, from
 * inside the first upload's progress callback, and checks that each reply keeps to its own file.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's network calls (get_network, FileUploader, MD5tools) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Built anew by start before each test. passwordChangesOnlyWithTheSentCode reads issued codes
     * from it, and the upload test looks in its data folder.
     */
    private TestServer standIn;

    @Before
    public void start() throws Exception {
        standIn = new TestServer();
    }

    @After
    public void stop() {
        standIn.server.stop();
    }

    @Test
    public void accountCheckCountsTheUidsOfAnAccount() throws Exception {
        // count comes back as a string, "2" for an account with two uids, and entry 1 of
        // account.info is the second uid.
        JSONObject known = new JSONObject(get_network.signincheckuser("two@example.com"));
        assertEquals(200, known.getInt("code"));
        assertEquals("2", known.getJSONObject("data").getString("count"));
        assertEquals("2002", known.getJSONObject("data").getJSONObject("account").getJSONArray("info").getJSONObject(1).getString("id"));
        // An unknown account still yields data.count, as "0".
        assertEquals("0", new JSONObject(get_network.signincheckuser("nobody")).getJSONObject("data").getString("count"));
    }

    @Test
    public void loginGivesATokenOnlyForTheRightPassword() throws Exception {
        JSONObject right = new JSONObject(get_network.signinpage("13800000000", "pw1", "1001"));
        assertEquals(200, right.getInt("code"));
        assertEquals("Li", right.getJSONObject("data").getJSONObject("user_info").getString("name"));
        assertFalse(right.getJSONObject("data").getString("token").isEmpty());
        JSONObject wrong = new JSONObject(get_network.signinpage("13800000000", "bad", "1001"));
        // A wrong password is told apart only by a code other than 200 and a non-empty msg.
        assertNotEquals(200, wrong.getInt("code"));
        assertFalse(wrong.getString("msg").isEmpty());
    }

    @Test
    public void projectListAndAuthorisationFollowTheUser() throws Exception {
        JSONObject list = new JSONObject(new get_network().getUserProject("1001"));
        assertEquals("A200", list.getString("errCode"));
        assertEquals("P1", list.getJSONArray("data").getJSONObject(0).getString("project_no"));
        // The same project answers 200 for uid 1001, whose list holds it, and another code for uid
        // 2001.
        assertEquals(200, new JSONObject(new get_network().verprojectpost("1001", "P1")).getInt("code"));
        assertNotEquals(200, new JSONObject(new get_network().verprojectpost("2001", "P1")).getInt("code"));
    }

    @Test
    public void passwordChangesOnlyWithTheSentCode() throws Exception {
        assertEquals("200", new JSONObject(get_network.getVerfidateCode("13800000000", "sms")).getString("code"));
        // lastCode reads back the code the server issued for this number, so the test can use it
        // directly.
        String code = standIn.lastCode("13800000000");
        // Prefixing "x" gives a code that cannot match, so the change is refused with the string
        // "400" before the real code is tried.
        assertEquals("400", new JSONObject(get_network.changePassword("13800000000", "new", "new", "x" + code)).getString("code"));
        assertEquals("200", new JSONObject(get_network.changePassword("13800000000", "new", "new", code)).getString("code"));
        // Signing in with the new password shows that the change reached the account data.
        assertEquals(200, new JSONObject(get_network.signinpage("13800000000", "new", "1001")).getInt("code"));
    }

    @Test
    public void theDateCheckReadsASeptemberServerDate() throws Exception {
        // Port 0 lets the system pick a free loopback port, and a backlog of 1 is enough for the
        // one connection the thread accepts.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // One read of up to 4096 bytes takes in the small request before replying. The
                    // reply carries nothing but a Date header and an empty body, so getDatatimeVer
                    // can only get its answer from that header.
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nDate: Mon, 15 Sep 2025 08:00:00 GMT\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }).start();
            assertTrue(new get_network().getDatatimeVer("http://127.0.0.1:" + socket.getLocalPort() + "/", "20250910", "3"));
        }
    }

    @Test
    public void uploadIsStoredOnlyWhenItsMd5Matches() throws Exception {
        // createTempFile adds digits after the prefix and then ".zip", so the name still starts
        // with P1_B01_1.txt.
        File zip = File.createTempFile("P1_B01_1.txt.0", ".zip");
        Files.write(zip.toPath(), "zip bytes".getBytes());
        // runMD5tool returns the hex digest, 32 characters for MD5's 128 bits.
        String md5 = new MD5tools().runMD5tool(zip.getPath());
        assertEquals(32, md5.length());
        assertEquals("0", upload(zip, md5).getString("code"));
        // Uploading the same file a second time is accepted too, and the reply's fileSize equals
        // the bytes on disk.
        assertEquals(zip.length(), upload(zip, md5).getLong("fileSize"));
        // The stored path follows the ProjectNo and Uid values that send puts in the query.
        assertTrue(new File(standIn.data, "uploads/P1/1001/" + zip.getName()).exists());
        // The same file again, this time with a digest other than its own.
        JSONObject refused = upload(zip, "00000000000000000000000000000000");
        // optBoolean reads a missing result as false as well.
        assertFalse(refused.optBoolean("result"));
        // an upload that another thread makes meanwhile, to another server, keeps to its own reply
        TestServer second = new TestServer();
        File other = File.createTempFile("P1_B02_2.txt.0", ".zip");
        Files.write(other.toPath(), "other zip bytes".getBytes());
        String[] otherReply = new String[1];
        // The base gets a "/" because send appends the API path straight after it. While the first
        // upload reports progress, the runnable starts another upload on its own thread and joins
        // it, so that upload runs and finishes partway through the first.
        String reply = send(standIn.server.base() + "/", zip, md5, () -> {
            // The inner send passes a no-op runnable so it does not start a further upload of its
            // own.
            Thread t = new Thread(() -> otherReply[0] = send(second.server.base() + "/", other, new MD5tools().runMD5tool(other.getPath()), () -> { }));
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        second.server.stop();
        // Each reply must carry its own file's length. The two lengths differ: "zip bytes" is 9
        // bytes and "other zip bytes" is 15.
        assertEquals(zip.length(), new JSONObject(reply).getLong("fileSize"));
        assertEquals(other.length(), new JSONObject(otherReply[0]).getLong("fileSize"));
    }

    private JSONObject upload(File zip, String md5) throws Exception {
        // Uploads through StaticConfig.verurl and does nothing during progress.
        return new JSONObject(send(StaticConfig.verurl, zip, md5, () -> { }));
    }

    /**
     * reply[0] is read as soon as FileUploader.upload returns, so the result relies on upload
     * calling the listener before it returns. The one-element array lets the anonymous listener
     * write the reply.
     */
    private static String send(String base, File zip, String md5, Runnable whileSending) {
        final String[] reply = new String[1];
        Map<String, String> fields = new HashMap<>();
        fields.put("Md5", md5);
        // The digest is sent both in the query as Md5 and in the form fields, with the project
        // fixed at P1 and the uid at 1001.
        FileUploader.upload(base + "api/AsrFile/Upload?ProjectNo=P1&ZipName=" + zip.getName() + "&Md5=" + md5 + "&Uid=1001",
                zip, fields, new FileUploader.FileUploadListener() {
                    @Override public void onProgress(long uploadedBytes, double totalBytes) { whileSending.run(); }
                    @Override public void onFinish(int code, String content, Map<String, List<String>> headers) { reply[0] = content; }
                    // A failure is turned into JSON whose code is "fail " plus the listener's
                    // code, so callers can still parse the reply and their code checks fail.
                    @Override public void onFail(int code, String ex) { reply[0] = "{\"code\":\"fail " + code + "\"}"; }
                });
        return reply[0];
    }
}
