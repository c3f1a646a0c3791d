package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import belmevel.android.common.fileDir;

/** The sign-in jobs, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    private App app;
    private signin page;

    @Before
    public void open() throws Exception {
        app = new App();
        page = app.next(app.main.get(), signin.class).get();
    }

    @After
    public void close() {
        app.stop();
    }

    private void enterAccount(String account) {
        ((EditText) page.findViewById(R.id.username)).setText(account);
        page.findViewById(R.id.nextStep).performClick();
    }

    private void logIn(String password) {
        App.waitFor(() -> page.findViewById(R.id.passwordWrap).getVisibility() == View.VISIBLE);
        ((EditText) page.findViewById(R.id.passward)).setText(password);
        App.onLooperThread(() -> page.findViewById(R.id.login).performClick());
    }

    @Test
    public void signInSavesTheUserAndShowsTheHomeTab() throws Exception {
        enterAccount("13800000000");
        logIn("pw1");
        App.waitFor(page::isFinishing);
        assertEquals("1001", StaticConfig.speakeruid);
        assertTrue(read("signuser.txt").startsWith("13800000000\tpw1"));
        assertTrue(read("signuser_us.txt").startsWith("13800000000\tpw1\t1001\tLi"));
        assertTrue(read("projectlist_us_1001.txt").contains("\"P1\""));
        app.main.pause().resume();
        App.waitFor(() -> app.main.get().getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof MainPageFragment);
    }

    @Test
    public void anEmptyAccountIsRefused() {
        enterAccount("");
        App.waitFor(() -> StaticConfig.langMap.get("a081").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUnknownAccountOpensSignUp() {
        enterAccount("nobody");
        App.waitFor(() -> "register".equals(StaticConfig.logintype));
        app.next(page, login.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        enterAccount("13800000000");
        logIn("bad");
        App.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(fileDir.CONFIGDIR, name).toPath()));
    }
}
