package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
