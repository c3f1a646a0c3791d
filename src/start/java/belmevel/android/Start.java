/*
 * Launches the app once under Robolectric against a StandInServer that serves a temporary copy of
 * stubs/server/data, then prints the visible text of the first screen. The single test copies the
 * data and starts the server on port 0. It writes the server's base address as the server line of
 * setting.txt before MainActivity is built. It then builds the activity that MainActivity started
 * and walks that activity's view tree with print.
 */
package belmevel.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.StandInServer;

/**
 * Starts the program: the stand-in server on a free loopback port with a copy of
 * stubs/server/data, then MainActivity under Robolectric with the "server" setting pointing at
 * it, and prints what the first screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Path data = Files.createTempDirectory("standin");
        Path source = Paths.get("stubs/server/data");
        // The walk visits the source root and each directory before what it holds, so every target
        // directory exists before files are copied into it. REPLACE_EXISTING lets the root's copy
        // land on the temp directory that already exists.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(source.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the system pick a free port, and server.base() gives the resulting address.
        StandInServer server = new StandInServer(0, data.toFile());
        // The config folder is made under the app's external files dir before MainActivity exists.
        // setting.txt holds one tab-separated key and value per line.
        File config = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DAILYAIREC"), "userconfig");
        config.mkdirs();
        Files.write(new File(config, "setting.txt").toPath(), ("server\t" + server.base() + "\n").getBytes());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first intent MainActivity started is used to build a signin activity; the code
        // assumes that intent is for signin.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        signin screen = Robolectric.buildActivity(signin.class, next).setup().get();
        System.out.println("stand-in server: " + server.base() + " (data " + data + ")");
        System.out.println("first screen: " + screen.getClass().getSimpleName() + " over " + main.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Prints, depth first and in child order, the non-empty text of each visible TextView; Buttons
     * and EditTexts count, being TextViews. A view that is not VISIBLE is skipped along with its
     * whole subtree, so text inside hidden or gone containers never prints.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
