package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsSigninWithLanguageTexts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(signin.class.getName(), next.getComponent().getClassName());
        signin page = Robolectric.buildActivity(signin.class, next).setup().get();
        assertEquals("注册", ((Button) page.findViewById(R.id.signupbtn)).getText().toString());
        assertTrue(StaticConfig.loginpageurl.startsWith(StaticConfig.signurl + "/h5/"));
    }

    @Test
    public void serverSettingReplacesEveryBase() throws Exception {
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DAILYAIREC"), "userconfig");
        config.mkdirs();
        Files.write(new File(config, "setting.txt").toPath(), "server\thttp://127.0.0.1:8123\n".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://127.0.0.1:8123", StaticConfig.signurl);
        for (String area : new String[]{"us", "cn", "hk", "fra", "mum", "test"}) {
            assertEquals("http://127.0.0.1:8123/", StaticConfig.SeveviceMap.get(area));
        }
        assertTrue(StaticConfig.loginpageurl.startsWith("http://127.0.0.1:8123/h5/#/pages/auth/auth?"));
    }
}
