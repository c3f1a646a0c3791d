/*
 * Opens the signin activity from a fresh MainActivity before each test. It drives the account
 * step, the password step, offline login, sign-up, password reset, the language button, logout and
 * feedback against the TestServer. Outcomes are read from toasts, dialogs, the StaticConfig
 * statics and the files written to the config folder. An online sign-in takes two steps in order:
 * enterAccount sends the account check, and logIn posts the password only once the password field
 * has appeared. Web pages are driven by calling the WebView client's callbacks with addresses from
 * app.h5, activity results are passed by hand, and the Gallery provider answers the pages' file
 * chooser.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;

/** The sign-in jobs, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    private App app;
    private signin page;

    @Before
    public void open() throws Exception {
        app = new App();
        // app.next returns the signin activity that MainActivity started.
        page = app.next(app.main.get(), signin.class).get();
    }

    @After
    public void close() {
        app.stop();
    }

    private void enterAccount(String account) {
        ((EditText) page.findViewById(R.id.username)).setText(account);
        // nextStep sends the account check. Its answer decides whether the password field, sign-up
        // or an error toast follows.
        page.findViewById(R.id.nextStep).performClick();
    }

    private void logIn(String password) {
        // The password field only shows after a passed account check, so logging in waits for it
        // first.
        App.waitFor(() -> page.findViewById(R.id.passwordWrap).getVisibility() == View.VISIBLE);
        ((EditText) page.findViewById(R.id.passward)).setText(password);
        App.onLooperThread(() -> page.findViewById(R.id.login).performClick());
    }

    @Test
    public void signInSavesTheUserAndShowsTheHomeTab() throws Exception {
        enterAccount("13800000000");
        logIn("pw1");
        App.waitFor(page::isFinishing);
        // no network reaches the store page, so the update check takes its failure path
        assertEquals(StaticConfig.langMap.get("a159"), ((TextView) App.dialogWith(R.id.loadfailText).findViewById(R.id.loadfailText)).getText().toString());
        assertEquals("1001", StaticConfig.speakeruid);
        // signuser.txt keeps the last account and password, and signuser_us.txt also keeps uid
        // 1001 and the name. The project list is cached under the uid.
        assertTrue(read("signuser.txt").startsWith("13800000000\tpw1"));
        assertTrue(read("signuser_us.txt").startsWith("13800000000\tpw1\t1001\tLi"));
        assertTrue(read("projectlist_us_1001.txt").contains("\"P1\""));
        // Pausing and resuming MainActivity makes it show the home fragment now that the user is
        // signed in.
        app.main.pause().resume();
        App.waitFor(() -> app.main.get().getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof MainPageFragment);
    }

    @Test
    public void aServerErrorOnTheAccountCheckEndsTheWait() throws Exception {
        enterAccount("13800000000");
        App.waitFor(() -> page.findViewById(R.id.passwordWrap).getVisibility() == View.VISIBLE);
        // The account check has already passed, so only the login meets the broken accounts.json.
        // It must end in text a084 with the login button enabled again.
        app.standIn.write("accounts.json", "not json");
        logIn("pw1");
        App.waitFor(() -> StaticConfig.langMap.get("a084").equals(ShadowToast.getTextOfLatestToast()));
        App.waitFor(() -> page.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void anEmptyAccountIsRefused() {
        enterAccount("");
        // An empty account is refused with a081.
        App.waitFor(() -> StaticConfig.langMap.get("a081").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnknownAccountOpensSignUp() {
        enterAccount("nobody");
        // An unknown account sets logintype to "register" and opens the login web page.
        App.waitFor(() -> "register".equals(StaticConfig.logintype));
        app.next(page, login.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        enterAccount("13800000000");
        logIn("bad");
        // The toast is the server's msg unchanged rather than a langMap text, and the page stays
        // open.
        App.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());
    }

    @Test
    public void oneOfSeveralUidsIsChosen() {
        enterAccount("two@example.com");
        logIn("pw2");
        Dialog chooser = App.dialogWith(R.id.selectuserlist);
        ListView list = chooser.findViewById(R.id.selectuserlist);
        assertEquals("Wang", list.getAdapter().getItem(0));
        assertEquals("Zhao", list.getAdapter().getItem(1));
        // The chooser lists the uids by name, and row 0 leads to uid 2001.
        App.pick(chooser, R.id.selectuserlist, 0);
        App.waitFor(page::isFinishing);
        assertEquals("2001", StaticConfig.speakeruid);
    }

    @Test
    public void offlineSignInUsesTheSavedCredentials() throws Exception {
        // Each saved line has eleven tab-separated fields: account, password, uid, name and seven
        // more.
        String saved = "\t1990-01-01\t1\t1\t1\t1\tx@example.com\t139\n";
        Files.write(new File(fileDir.CONFIGDIR, "signuser_us.txt").toPath(),
                ("solo\tpw\t3001\tSolo" + saved + "pair\tpw\t4001\tFirst" + saved + "pair\tpw\t4002\tSecond" + saved).getBytes());
        // An account missing from the file gives a209, and a wrong password below gives a207.
        offline("nobody", "pw");
        App.waitFor(() -> StaticConfig.langMap.get("a209").equals(ShadowToast.getTextOfLatestToast()));
        offline("solo", "bad");
        App.waitFor(() -> StaticConfig.langMap.get("a207").equals(ShadowToast.getTextOfLatestToast()));
        // A line with only four fields is appended, and its account is answered with a209 as if it
        // were not saved.
        Files.write(new File(fileDir.CONFIGDIR, "signuser_us.txt").toPath(), ("short\tpw\t5001\tShort\n").getBytes(), StandardOpenOption.APPEND);
        offline("short", "pw");
        App.waitFor(() -> StaticConfig.langMap.get("a209").equals(ShadowToast.getTextOfLatestToast()));
        // An account saved under two uids opens the chooser. Row 1 picks uid 4002 from the second
        // line and leaves the app in offline mode.
        offline("pair", "pw");
        App.pick(App.dialogWith(R.id.selectuserlist), R.id.selectuserlist, 1);
        App.waitFor(page::isFinishing);
        assertEquals("4002", StaticConfig.speakeruid);
        assertTrue(StaticConfig.isOfflineStatus);
    }

    private void signInAgain() {
        // Clearing isSignin and resuming MainActivity makes it open signin again.
        StaticConfig.isSignin = false;
        app.main.pause().resume();
        page = app.next(app.main.get(), signin.class).get();
    }

    @Test
    public void anEmptyProfileFieldKeepsEveryOfflineLogin() throws Exception {
        enterAccount("13800000000");
        logIn("pw1");
        App.waitFor(page::isFinishing);
        // a short line before the saved users costs none of them
        File saved = new File(fileDir.CONFIGDIR, "signuser_us.txt");
        Files.write(saved.toPath(), ("short\tpw\t5001\n" + new String(Files.readAllBytes(saved.toPath()))).getBytes());
        signInAgain();
        enterAccount("two@example.com");
        logIn("pw2");
        App.pick(App.dialogWith(R.id.selectuserlist), R.id.selectuserlist, 0);
        App.waitFor(page::isFinishing);
        // Both online sign-ins must then work offline, each giving back its own uid.
        for (String[] account : new String[][]{{"13800000000", "pw1", "1001"}, {"two@example.com", "pw2", "2001"}}) {
            signInAgain();
            offline(account[0], account[1]);
            App.waitFor(page::isFinishing);
            assertEquals(account[2], StaticConfig.speakeruid);
        }
    }

    private void offline(String account, String password) {
        ((EditText) page.findViewById(R.id.username)).setText(account);
        ((EditText) page.findViewById(R.id.passward)).setText(password);
        // The offline button needs no account check, so both fields are filled before one click.
        App.onLooperThread(() -> page.findViewById(R.id.offlineLogin).performClick());
    }

    @Test
    public void signUpInTheWebPageOpensTheAuthorisation() throws Exception {
        page.findViewById(R.id.signupbtn).performClick();
        ActivityController<login> web = app.next(page, login.class);
        WebView view = web.get().findViewById(R.id.wv_producelog);
        // Registers Gallery for the authority gallery.test, so the picked Uri has a type.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // The page's file chooser must get back exactly the Uri delivered with request code 2 and
        // RESULT_OK.
        assertEquals(PICKED, pick(view, () -> web.get().onActivityResult(2, Activity.RESULT_OK, new Intent().setData(PICKED))));
        assertTrue(Shadows.shadowOf(view).getLastLoadedUrl().contains("type=register"));
        assertTrue(Shadows.shadowOf(view).getLastLoadedUrl().contains("authorize=no"));
        // app.h5 gives the address of a finished registration, and onPageFinished on it closes the
        // web page.
        String done = app.h5("type=register&authorize=no&username=new%40example.com&password=p9&name=New&mobile=137");
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, done);
        assertTrue(web.get().isFinishing());
        // The web page's result, 234, is handed to signin, which opens the authorisation page
        // next.
        Shadows.shadowOf(page).receiveResult(Shadows.shadowOf(page).getNextStartedActivityForResult().intent, 234, null);
        authorize agreement = app.next(page, authorize.class).get();
        view = agreement.findViewById(R.id.wv_producelog);
        assertEquals(PICKED, pick(view, () -> agreement.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(PICKED))));
        // An HTTP error for the icon rather than the main frame must not raise the load-failure
        // dialog.
        Shadows.shadowOf(view).getWebViewClient().onReceivedHttpError(view, ICON, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        assertNull(ProjectTryUseUtil.loadfaildialog);
        // The agreement page's address carries no authorize value.
        assertFalse(Shadows.shadowOf(view).getLastLoadedUrl().contains("authorize="));
        // h5 gives no address for a register query without agree.
        assertNull(app.h5("type=register"));
        // With agree=on the agreement finishes with 44, and the new account then exists on the
        // server with one uid.
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, app.h5("type=register&agree=on"));
        assertTrue(agreement.isFinishing());
        assertEquals(44, Shadows.shadowOf(agreement).getResultCode());
        assertEquals("1", new JSONObject(get_network.signincheckuser("new@example.com")).getJSONObject("data").getString("count"));
    }

    @Test
    public void anIncompleteProfileIsCompletedInTheWebPage() throws Exception {
        enterAccount("two@example.com");
        logIn("pw2");
        App.pick(App.dialogWith(R.id.selectuserlist), R.id.selectuserlist, 1);
        // Choosing uid 2002 sets logintype to login plus the sign-in token, and the login page
        // opens to complete the profile.
        App.waitFor(() -> StaticConfig.logintype.startsWith("login&token="));
        ActivityController<login> web = app.next(page, login.class);
        WebView view = web.get().findViewById(R.id.wv_producelog);
        String token = StaticConfig.signtoken;
        // Finishing the page with the token, the uid and a name marks the profile done on the
        // server, seen as isDonePersonInfo "1" at the next sign-in.
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, app.h5("type=login&token=" + token + "&uid=2002&name=Zhao"));
        assertTrue(web.get().isFinishing());
        assertEquals("1", new JSONObject(get_network.signinpage("two@example.com", "pw2", "2002"))
                .getJSONObject("data").getJSONObject("user_info").getString("isDonePersonInfo"));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSentCode() throws Exception {
        enterAccount("13800000000");
        // The forgot-password button shows only after the account check, and the reset page opens
        // with the account already filled in.
        App.waitFor(() -> page.findViewById(R.id.forgetpasswardbtn).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.forgetpasswardbtn).performClick();
        forgetpwd reset = app.next(page, forgetpwd.class).get();
        assertEquals("13800000000", ((EditText) reset.findViewById(R.id.accountInput)).getText().toString());
        // Saving with empty fields gives a224. Sending the code then gives a231.
        App.onLooperThread(() -> reset.findViewById(R.id.saveBtn).performClick());
        App.waitFor(() -> StaticConfig.langMap.get("a224").equals(ShadowToast.getTextOfLatestToast()));
        App.onLooperThread(() -> reset.findViewById(R.id.sendVerifiCode).performClick());
        App.waitFor(() -> StaticConfig.langMap.get("a231").equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) reset.findViewById(R.id.newpwdInput)).setText("fresh1");
        ((EditText) reset.findViewById(R.id.confirmpwdInput)).setText("fresh1");
        ((EditText) reset.findViewById(R.id.verifiCodeInput)).setText("x");
        App.onLooperThread(() -> reset.findViewById(R.id.saveBtn).performClick());
        // A wrong code gives a toast that starts with a230 and may carry more text after it.
        App.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(StaticConfig.langMap.get("a230")));
        ((EditText) reset.findViewById(R.id.verifiCodeInput)).setText(app.standIn.lastCode("13800000000"));
        App.onLooperThread(() -> reset.findViewById(R.id.saveBtn).performClick());
        App.waitFor(reset::isFinishing);
        logIn("fresh1");
        App.waitFor(page::isFinishing);
    }

    @Test
    public void theLanguageButtonSwitchesAndIsRemembered() throws Exception {
        page.findViewById(R.id.laugbtn).performClick();
        // The first click switches to English and saves "EN" in language.txt, and the second click
        // switches the label back.
        assertEquals("Sign up", ((Button) page.findViewById(R.id.signupbtn)).getText().toString());
        assertEquals("EN", read("language.txt").trim());
        page.findViewById(R.id.laugbtn).performClick();
        assertEquals("注册", ((Button) page.findViewById(R.id.signupbtn)).getText().toString());
    }

    @Test
    public void logOutReturnsToSigninForTheNextUser() throws Exception {
        enterAccount("13800000000");
        logIn("pw1");
        App.waitFor(page::isFinishing);
        app.main.pause().resume();
        App.waitFor(() -> app.main.get().findViewById(R.id.more_select_btn) != null);
        app.main.get().findViewById(R.id.more_select_btn).performClick();
        more_select more = app.next(app.main.get(), more_select.class).get();
        // zhuxiaobtn logs out and closes the menu, and resuming MainActivity then reopens signin.
        more.findViewById(R.id.zhuxiaobtn).performClick();
        assertTrue(more.isFinishing());
        app.main.pause().resume();
        page = app.next(app.main.get(), signin.class).get();
        enterAccount("two@example.com");
        logIn("pw2");
        App.pick(App.dialogWith(R.id.selectuserlist), R.id.selectuserlist, 0);
        App.waitFor(page::isFinishing);
        // The second user's project list is cached as a JSON array under uid 2001.
        assertTrue(read("projectlist_us_2001.txt").startsWith("["));
    }

    @Test
    public void feedbackIsUploadedOrOffersARetry() throws Exception {
        page.findViewById(R.id.feedBack).performClick();
        Dialog feedback = App.dialogWith(R.id.errorMsgInput);
        ((EditText) feedback.findViewById(R.id.errorMsgInput)).setText("the record button stays grey");
        feedback.findViewById(R.id.submitBtn).performClick();
        App.waitFor(() -> StaticConfig.langMap.get("a188").equals(ShadowToast.getTextOfLatestToast()));
        // A sent report leaves two entries in the server's debug folder.
        assertEquals(2, new File(app.standIn.data, "debug").list().length);
        // With the server stopped, the same submit shows the retry dialog with text a267, even
        // with an empty message.
        app.stop();
        page.findViewById(R.id.feedBack).performClick();
        feedback = App.dialogWith(R.id.errorMsgInput);
        feedback.findViewById(R.id.submitBtn).performClick();
        Dialog retry = App.dialogWith(R.id.loadfailText);
        assertEquals(StaticConfig.langMap.get("a267"), ((TextView) retry.findViewById(R.id.loadfailText)).getText().toString());
    }

    /**
     * Resolved by Gallery once it is registered under this authority.
     */
    private static final Uri PICKED = Uri.parse("content://gallery.test/images/42");

    /** The gallery's provider: its images are jpegs. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the page's legacy file chooser, answers it as the gallery would, and returns what the page got. */
    private static Uri pick(WebView view, Runnable answer) {
        // A one-element array lets the callback lambda store the Uri.
        Uri[] got = {null};
        // This is the three-argument openFileChooser, taking a value callback, an accept type and
        // a capture string.
        Shadows.shadowOf(view).getWebChromeClient().openFileChooser(uri -> got[0] = uri, "image/*", "");
        answer.run();
        return got[0];
    }

    /** The page's icon, which is not the page itself. */
    private static final WebResourceRequest ICON = new WebResourceRequest() {
        @Override public Uri getUrl() { return Uri.parse("http://127.0.0.1/favicon.ico"); }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };

    private static String read(String name) throws Exception {
        // Reads a config-folder file as one string in the platform charset.
        return new String(Files.readAllBytes(new File(fileDir.CONFIGDIR, name).toPath()));
    }
}
