/*
 * Stand-in for the two servers the app talks to and that can't be had here: the account server
 * (StaticConfig.signurl: accounts, login, tokens, project list and authorisation, the h5 pages the
 * WebViews load, verification codes) and the recording service (StaticConfig.verurl: project
 * scripts, uploads, debug uploads, unbinding). It runs on the JDK's HttpServer and keeps its data
 * in a folder given at start:
 *   accounts.json              [{"username","password","users":[{"id","name","birthday","gender",
 *                              "city_id","country_id","state_id","email","mobile",
 *                              "isDonePersonInfo","projects":[..],"authorized":[..]}]}]
 *   projects/<NO>/             script files, setting.json, images/, project.json
 *                              ({"name","status" (the project_status, "0" when absent),
 *                              "scripts":{file:{"topic","minLength","is_show_code","allow_skip"}},
 *                              "authBook":{"name","content"}})
 *   uploads/<NO>/<uid>/        the zips received; a script is complete once its zip is here
 *   debug/                     the debug zips received
 *   outbox.txt                 every sms or email code sent (stand-in for the messaging services)
 * Start: java server.StandInServer <port> <data folder>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInServer {
    private static final String DONE_PAGE = "/h5/#/pages/test/test?appid=18";
    private final HttpServer http;
    private final File data;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port, File dataDir) throws IOException {
        data = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on " + server.base());
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/h5/") && ex.getRequestMethod().equals("GET")) {
                send(ex, 200, "text/html", H5_PAGE);
                return;
            }
            if (path.equals("/h5/submit")) {
                String location = h5Submit(form(new String(body, StandardCharsets.UTF_8)));
                if (location == null) {
                    send(ex, 400, "text/plain", "refused");
                } else {
                    ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + location);
                    send(ex, 303, "text/plain", "");
                }
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JSONObject reply;
            if (path.equals("/api/AsrFile/Upload")) {
                reply = upload(query, body, type, new File(data, "uploads/" + safe(query.get("ProjectNo")) + "/" + safe(query.get("Uid"))));
            } else if (path.equals("/api/Asrdebug/Upload")) {
                reply = upload(query, body, type, new File(data, "debug"));
            } else {
                JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                reply = api(path, query, json, ex.getRemoteAddress().getAddress().getHostAddress());
            }
            send(ex, reply == null ? 404 : 200, "application/json", reply == null ? "{}" : reply.toString());
        } catch (Exception e) {
            send(ex, 500, "application/json", "{\"code\":\"-1\",\"result\":false,\"message\":\"" + e + "\"}");
        }
    }

    private JSONObject api(String path, Map<String, String> query, JSONObject in, String clientIp) throws Exception {
        boolean en = "en".equals(query.get("lang")) || "en".equals(in.optString("lang"));
        JSONArray accounts = accounts();
        switch (path) {
            case "/api/auth/account/check": {
                JSONObject account = findAccount(accounts, in.optString("username"));
                JSONArray info = new JSONArray();
                if (account != null) {
                    JSONArray users = account.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        info.put(new JSONObject().put("id", users.getJSONObject(i).getString("id")).put("name", users.getJSONObject(i).getString("name")));
                    }
                }
                return ok(200, "").put("data", new JSONObject().put("count", String.valueOf(info.length()))
                        .put("account", new JSONObject().put("info", info)));
            }
            case "/api/auth/login": {
                JSONObject account = findAccount(accounts, in.optString("username"));
                if (account == null) {
                    return ok(404, en ? "Account not registered" : "账号未注册");
                }
                if (!account.getString("password").equals(in.optString("password"))) {
                    return ok(401, en ? "Wrong password" : "密码错误");
                }
                JSONObject user = findUser(account, in.optString("uid"));
                if (user == null) {
                    user = account.getJSONArray("users").getJSONObject(0);
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("id"));
                JSONObject info = new JSONObject();
                for (String key : Arrays.asList("id", "isDonePersonInfo", "name", "birthday", "gender", "city_id",
                        "country_id", "state_id", "email", "mobile")) {
                    info.put(key, user.optString(key));
                }
                return ok(200, "").put("data", new JSONObject().put("token", token).put("user_info", info));
            }
            case "/api/user/project/isauthed": {
                JSONObject user = userById(accounts, in.optString("uid"));
                boolean authed = user != null && contains(user.optJSONArray("authorized"), in.optString("project_no"));
                return ok(authed ? 200 : 403, authed ? "authorized" : (en ? "Not authorised" : "未授权"));
            }
            case "/api/user/projectinfo": {
                JSONObject user = userById(accounts, in.optString("uid"));
                JSONArray list = new JSONArray();
                JSONArray projects = user == null ? new JSONArray() : user.optJSONArray("projects");
                for (int i = 0; projects != null && i < projects.length(); i++) {
                    String no = projects.getString(i);
                    list.put(new JSONObject().put("project_no", no).put("project_name", projectJson(no).optString("name", no)).put("project_status", projectJson(no).optString("status", "0")));
                }
                return new JSONObject().put("errCode", user == null ? "A404" : "A200").put("data", list);
            }
            case "/api/user/sms":
            case "/api/user/email": {
                String to = path.endsWith("sms") ? in.optString("mobile") : in.optString("email");
                JSONObject account = findAccount(accounts, to);
                if (account == null || to.isEmpty()) {
                    return ok("404", en ? "Account not registered" : "账号未注册");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(account.getString("username"), code);
                Files.write(new File(data, "outbox.txt").toPath(), (to + "\t" + code + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return ok("200", en ? "Code sent" : "验证码已发送");
            }
            case "/api/user/pwd/forget": {
                JSONObject account = findAccount(accounts, in.optString("username"));
                String password = in.optString("pwd_new");
                if (account == null || !in.optString("code").equals(codes.get(account.getString("username")))) {
                    return ok("400", en ? "Wrong verification code" : "验证码错误");
                }
                if (password.isEmpty() || !password.equals(in.optString("pwd_new_confirm"))) {
                    return ok("400", en ? "The passwords differ" : "两次密码不一致");
                }
                account.put("password", password);
                codes.remove(account.getString("username"));
                saveAccounts(accounts);
                return ok("200", en ? "Password changed" : "密码已修改");
            }
            case "/api/AsrFile/CheckProjectInfo":
                return checkProjectInfo(accounts, query, clientIp);
            case "/api/AsrFile/UnbindSpeakerCode": {
                JSONObject user = userById(accounts, query.get("Uid"));
                JSONArray projects = user == null ? null : user.optJSONArray("projects");
                int at = indexOf(projects, query.get("ProjectNO"));
                if (at < 0) {
                    return service("101", false, "project not bound");
                }
                projects.remove(at);
                saveAccounts(accounts);
                return service("0", true, "unbound");
            }
            default:
                return null;
        }
    }

    private JSONObject checkProjectInfo(JSONArray accounts, Map<String, String> query, String clientIp) throws Exception {
        String no = safe(query.get("ProjectNO"));
        File dir = new File(data, "projects/" + no);
        JSONObject user = userById(accounts, query.get("Uid"));
        if (no.isEmpty() || !dir.isDirectory()) {
            return service("101", false, "project not found");
        }
        if (user == null) {
            return service("401", false, "unknown user");
        }
        if (!user.has("projects")) {
            user.put("projects", new JSONArray());
        }
        if (indexOf(user.getJSONArray("projects"), no) < 0) {
            user.getJSONArray("projects").put(no);
            saveAccounts(accounts);
        }
        JSONObject project = projectJson(no);
        JSONObject settings = project.optJSONObject("scripts");
        File uploads = new File(data, "uploads/" + no + "/" + user.getString("id"));
        JSONArray files = new JSONArray();
        File[] listed = dir.listFiles();
        Arrays.sort(listed);
        for (File f : listed) {
            if (!f.isFile() || f.getName().equals("project.json")) {
                continue;
            }
            JSONObject one = settings == null ? null : settings.optJSONObject(f.getName());
            String[] done = uploads.list((d, name) -> name.startsWith(f.getName() + "."));
            files.put(new JSONObject().put("fileName", f.getName()).put("content", read(f))
                    .put("topic", one == null ? f.getName() : one.optString("topic", f.getName()))
                    .put("minLength", one == null ? "0" : one.optString("minLength", "0"))
                    .put("is_show_code", one == null ? "0" : one.optString("is_show_code", "0"))
                    .put("allow_skip", one == null ? "0" : one.optString("allow_skip", "0"))
                    .put("isComplete", done != null && done.length > 0));
        }
        JSONArray images = new JSONArray();
        File[] pictures = new File(dir, "images").listFiles();
        for (int i = 0; pictures != null && i < pictures.length; i++) {
            images.put(new JSONObject().put("fileName", pictures[i].getName()).put("content", read(pictures[i])));
        }
        String code = query.get("Code") == null ? "" : query.get("Code");
        JSONObject reply = service("0", true, "")
                .put("speakerCode", code.isEmpty() ? no + "_" + user.getString("id") : code)
                .put("clientIp", clientIp)
                .put("data", new JSONObject().put("files", files).put("images", images));
        if (project.has("authBook")) {
            reply.put("authBook", project.getJSONObject("authBook").toString());
        }
        return reply;
    }

    /**
     * A multipart upload as FileUploader sends it: the zip in part "file", checked against Md5.
     */
    private JSONObject upload(Map<String, String> query, byte[] body, String contentType, File folder) throws Exception {
        byte[] zip = filePart(body, contentType);
        String name = safe(query.get("ZipName"));
        if (zip == null || name.isEmpty()) {
            return service("1", false, "no file");
        }
        String md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        if (!md5.equalsIgnoreCase(query.get("Md5"))) {
            return service("2", false, "Md5 check failed");
        }
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), zip);
        if (query.containsKey("Content")) {
            Files.write(new File(folder, name + ".txt").toPath(), query.get("Content").getBytes(StandardCharsets.UTF_8));
        }
        return service("0", true, "ok").put("fileSize", zip.length);
    }

    private static byte[] filePart(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int disposition = text.indexOf("name=\"file\"");
        if (contentType == null || !contentType.contains("boundary=") || disposition < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = text.indexOf("\r\n\r\n", disposition) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    /**
     * The h5 form: registers an account (type=register&authorize=no), takes the agreement that
     * follows a sign-up (type=register), completes a profile or authorises a project, then sends
     * the browser to the page the app waits for.
     */
    private String h5Submit(Map<String, String> f) throws Exception {
        JSONArray accounts = accounts();
        String type = f.getOrDefault("type", "");
        if (type.equals("register") && !"no".equals(f.get("authorize"))) {
            return "on".equals(f.get("agree")) ? DONE_PAGE : null;
        } else if (type.equals("register")) {
            String username = f.getOrDefault("username", "");
            if (username.isEmpty() || f.getOrDefault("password", "").isEmpty() || findAccount(accounts, username) != null) {
                return null;
            }
            JSONObject user = profile(new JSONObject().put("id", String.valueOf(100000 + random.nextInt(900000))), f);
            accounts.put(new JSONObject().put("username", username).put("password", f.get("password"))
                    .put("users", new JSONArray().put(user)));
        } else {
            String uid = tokens.get(f.getOrDefault("token", ""));
            JSONObject user = uid == null ? null : userById(accounts, uid);
            if (user == null || !uid.equals(f.get("uid"))) {
                return null;
            }
            String projectNo = f.getOrDefault("project_no", "");
            if (!projectNo.isEmpty()) {
                if (!"on".equals(f.get("agree"))) {
                    return null;
                }
                if (!user.has("authorized")) {
                    user.put("authorized", new JSONArray());
                }
                user.getJSONArray("authorized").put(projectNo);
            } else {
                profile(user, f);
            }
        }
        saveAccounts(accounts);
        return DONE_PAGE;
    }

    private static JSONObject profile(JSONObject user, Map<String, String> f) throws JSONException {
        for (String key : Arrays.asList("name", "birthday", "gender", "city_id", "country_id", "state_id", "email", "mobile")) {
            user.put(key, f.getOrDefault(key, user.optString(key)));
        }
        return user.put("isDonePersonInfo", "1");
    }

    private JSONArray accounts() throws IOException, JSONException {
        File f = new File(data, "accounts.json");
        return f.exists() ? new JSONArray(read(f)) : new JSONArray();
    }

    private void saveAccounts(JSONArray accounts) throws IOException, JSONException {
        Files.write(new File(data, "accounts.json").toPath(), accounts.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject projectJson(String no) throws IOException, JSONException {
        File f = new File(data, "projects/" + safe(no) + "/project.json");
        return f.exists() ? new JSONObject(read(f)) : new JSONObject();
    }

    /** The account whose username, or one of whose users' mobile or email, is the given name. */
    private static JSONObject findAccount(JSONArray accounts, String name) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            JSONArray users = account.getJSONArray("users");
            boolean match = account.getString("username").equals(name);
            for (int j = 0; j < users.length() && !match; j++) {
                match = name.equals(users.getJSONObject(j).optString("mobile")) || name.equals(users.getJSONObject(j).optString("email"));
            }
            if (match && !name.isEmpty()) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject findUser(JSONObject account, String uid) throws JSONException {
        JSONArray users = account.getJSONArray("users");
        for (int j = 0; j < users.length(); j++) {
            if (users.getJSONObject(j).getString("id").equals(uid)) {
                return users.getJSONObject(j);
            }
        }
        return null;
    }

    private static JSONObject userById(JSONArray accounts, String uid) throws JSONException {
        for (int i = 0; uid != null && i < accounts.length(); i++) {
            JSONObject user = findUser(accounts.getJSONObject(i), uid);
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    private static int indexOf(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        return indexOf(array, value) >= 0;
    }

    private static JSONObject ok(Object code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static JSONObject service(String code, boolean result, String message) throws JSONException {
        return new JSONObject().put("code", code).put("result", result).put("message", message);
    }

    /** A name used as one path element: no separators, no "..". */
    private static String safe(String name) {
        return name == null ? "" : name.replaceAll("[/\\\\]", "_").replace("..", "_");
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The page the WebViews load; it reads type, authorize, token, uid and project_no after the "#". */
    private static final String H5_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
            + "<form method=\"post\" action=\"/h5/submit\" id=\"f\">"
            + "<input type=\"hidden\" name=\"type\"><input type=\"hidden\" name=\"authorize\"><input type=\"hidden\" name=\"token\">"
            + "<input type=\"hidden\" name=\"uid\"><input type=\"hidden\" name=\"project_no\">"
            + "<p class=\"reg\">Account <input name=\"username\"></p><p class=\"reg\">Password <input type=\"password\" name=\"password\"></p>"
            + "<p class=\"pro\">Name <input name=\"name\"></p><p class=\"pro\">Birthday <input name=\"birthday\"></p>"
            + "<p class=\"pro\">Gender <select name=\"gender\"><option value=\"1\">1</option><option value=\"2\">2</option></select></p>"
            + "<p class=\"pro\">Country <input name=\"country_id\"></p><p class=\"pro\">State <input name=\"state_id\"></p>"
            + "<p class=\"pro\">City <input name=\"city_id\"></p><p class=\"pro\">Email <input name=\"email\"></p>"
            + "<p class=\"pro\">Mobile <input name=\"mobile\"></p>"
            + "<p class=\"auth\"><label><input type=\"checkbox\" name=\"agree\"> I agree to the project's authorisation</label></p>"
            + "<button>OK</button></form><script>"
            + "var q=new URLSearchParams(location.hash.split('?')[1]||'');var f=document.getElementById('f');"
            + "['type','authorize','token','uid','project_no'].forEach(function(k){f[k].value=q.get(k)||'';});"
            + "var show=q.get('project_no')?'auth':(q.get('type')!='register'?'pro':q.get('authorize')=='no'?'reg pro':'auth');"
            + "document.querySelectorAll('p').forEach(function(p){p.style.display=show.indexOf(p.className)<0?'none':'';});"
            + "</script></body></html>";
}
