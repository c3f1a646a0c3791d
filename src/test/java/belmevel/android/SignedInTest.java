package belmevel.android;

import org.junit.After;
import org.junit.Before;

/** Tests that start from the home tab, signed in as uid 1001 against the stand-in server. */
abstract class SignedInTest {
    App app;
    MainActivity main;

    @Before
    public void signIn() throws Exception {
        app = new App();
        // Signs in before each test as uid 1001, and main is then the home activity.
        app.signIn("13800000000", "pw1");
        main = app.main.get();
    }

    @After
    public void close() {
        // Stops the app and its test server after each test.
        app.stop();
    }
}
