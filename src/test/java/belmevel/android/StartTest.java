/*
 * Robolectric tests of app start-up: one follows the App helper from the main activity to the
 * sign-in page and checks a button's text and the login page address, the other writes a server
 * setting file before MainActivity is set up and checks that each server address in StaticConfig
 * follows it.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsSigninWithLanguageTexts() throws Exception {
        App app = new App();
        signin page = app.next(app.main.get(), signin.class).get();
        app.stop();
        assertEquals("注册", ((Button) page.findViewById(R.id.signupbtn)).getText().toString());
        assertTrue(StaticConfig.loginpageurl.startsWith(StaticConfig.signurl + "/h5/"));
    }

    @Test
    public void serverSettingReplacesEveryBase() throws Exception {
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DAILYAIREC"), "userconfig");
        config.mkdirs();
        // The setting file holds one tab-separated key and value per line; the key server is
        // expected to replace the base address, which is written here without a trailing slash.
        Files.write(new File(config, "setting.txt").toPath(), "server\thttp://127.0.0.1:8123\n".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://127.0.0.1:8123", StaticConfig.signurl);
        // Each of the six area bases is expected to get a trailing slash, unlike signurl above.
        for (String area : new String[]{"us", "cn", "hk", "fra", "mum", "test"}) {
            assertEquals("http://127.0.0.1:8123/", StaticConfig.SeveviceMap.get(area));
        }
        assertTrue(StaticConfig.loginpageurl.startsWith("http://127.0.0.1:8123/h5/#/pages/auth/auth?"));
    }
}
