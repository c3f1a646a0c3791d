package belmevel.android;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.StandInServer;

/**
 * Starts the stand-in server on a free loopback port with a data folder of two accounts and one
 * project, and points the app's server addresses at it.
 */
final class TestServer {
    static final String PROJECT = "P1";
    final File data;
    final StandInServer server;

    TestServer() throws Exception {
        data = Files.createTempDirectory("standin").toFile();
        // There are two accounts. The first is a mobile login whose single user 1001 has finished
        // personal info and holds P1. The second is an email login with users 2001 (finished) and
        // 2002 (unfinished), and neither of them holds a project.
        write("accounts.json", "[{\"username\":\"13800000000\",\"password\":\"pw1\",\"users\":[" + user("1001", "Li", "13800000000", "li@example.com", "1", "[\"P1\"]") + "]},"
                + "{\"username\":\"two@example.com\",\"password\":\"pw2\",\"users\":[" + user("2001", "Wang", "", "two@example.com", "1", "[]") + ","
                + user("2002", "Zhao", "", "", "0", "[]") + "]}]");
        // Only P1_B01_1.txt is described in project.json, although a second script file is written
        // below.
        write("projects/P1/project.json", "{\"name\":\"Demo\",\"scripts\":{\"P1_B01_1.txt\":{\"topic\":\"Numbers\",\"is_show_code\":\"0\",\"allow_skip\":\"1\"}},"
                + "\"authBook\":{\"name\":\"Consent\",\"content\":\"<p>I agree</p>\"}}");
        // A script file has a header line, then one item per line whose fields are split by <->
        // and start with the item id.
        write("projects/P1/P1_B01_1.txt", "header\nu001<->one two three<->read slowly\nu002<->four five\n");
        write("projects/P1/P1_B02_2.txt", "header\nu101<->six seven\n");
        write("projects/P1/setting.json", "{\"session\":[{\"channelnum\":\"0\",\"samplerate\":\"16000\",\"recmode\":\"aio\",\"minspeechsegment\":\"200\","
                + "\"audiosource\":\"MIC\",\"allowskip\":\"YES\",\"channels\":\"1\",\"check_cliprate\":\"YES\",\"check_snr\":\"YES\",\"snr\":\"5\","
                + "\"check_head_tail\":\"YES\",\"headsilence\":\"300\",\"tailsilence\":\"300\",\"stopbutton\":\"YES\"}]}");
        write("projects/P1/images/P1_B01_1_u001.jpg", "image u001");
        // The server is built on port 0 over the data folder, and its base() address feeds both
        // StaticConfig fields below. signurl has no trailing slash and verurl gets one.
        server = new StandInServer(0, data);
        StaticConfig.signurl = server.base();
        StaticConfig.verurl = server.base() + "/";
    }

    /**
     * The same projects array fills both projects and authorized, so a user who holds P1 is also
     * authorised for it. UploadTest revokes this by rewriting the authorized text in
     * accounts.json.
     */
    private static String user(String id, String name, String mobile, String email, String done, String projects) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"birthday\":\"1990-01-01\",\"gender\":\"1\",\"city_id\":\"1\",\"country_id\":\"1\","
                + "\"state_id\":\"1\",\"email\":\"" + email + "\",\"mobile\":\"" + mobile + "\",\"isDonePersonInfo\":\"" + done + "\","
                + "\"projects\":" + projects + ",\"authorized\":" + projects + "}";
    }

    void write(String path, String text) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The last code the stand-in sent to this address. */
    String lastCode(String to) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(new File(data, "outbox.txt").toPath())) {
            // Outbox lines are an address, a tab and a code. Later matches overwrite earlier ones,
            // so the last code wins, and the result is null when no line matches. A missing
            // outbox.txt makes readAllLines throw.
            if (line.startsWith(to + "\t")) {
                code = line.split("\t")[1];
            }
        }
        return code;
    }
}
