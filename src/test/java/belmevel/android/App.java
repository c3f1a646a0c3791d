package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import belmevel.android.common.fileDir;

/**
 * The app as a user starts it: a fresh storage folder, the stand-in server set in setting.txt,
 * MainActivity, and the screens it opens.
 */
final class App {
    final TestServer standIn;
    final ActivityController<MainActivity> main;

    App() throws Exception {
        // Clicks run by onLooperThread end their nested loop by a throw; without this, that throw
        // would fail the test.
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        // These statics outlive one test in the same JVM, so every App resets them before
        // MainActivity reads them.
        StaticConfig.isSignin = false;
        StaticConfig.isIntoMainFg = false;
        StaticConfig.isOfflineStatus = false;
        StaticConfig.lauguage = "ZH";
        StaticConfig.areaVerson = "us";
        // The device's battery state, which a phone always has as a sticky broadcast.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir("DAILYAIREC");
        // Wiping the folder starts every App signed out, with no tasks or settings left by an
        // earlier test.
        fileDir.deleteDirectory(root.getPath());
        standIn = new TestServer();
        File config = new File(root, "userconfig");
        config.mkdirs();
        Files.write(new File(config, "setting.txt").toPath(), ("server\t" + standIn.server.base() + "\n").getBytes());
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The next activity of the given type that the given one starts, created and shown. */
    <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // A one-element array, because the lambda may capture only effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Started intents of other types are consumed and dropped. The loop stops at the first
            // match, so later intents stay queued for the next call.
            while (found[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // A 30 s ceiling: a condition that never holds ends in "timed out" instead of hanging the
        // run.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs everything queued on the main looper, so results posted by background threads
            // land before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause lets background threads progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs a click whose handler waits in a nested Looper.loop() until a handler throws. On the
     * main looper Robolectric takes that throw for a crash and never returns, so the click runs
     * on a thread of its own with a looper, where the throw ends the loop as on a device. The
     * caller waits for what the click shows.
     */
    static void onLooperThread(Runnable click) {
        new Thread(() -> {
            // Gives this thread a looper, so the nested Looper.loop() inside the click has one to
            // run.
            Looper.prepare();
            click.run();
        }).start();
    }

    /** Signs in on the signin screen MainActivity opened, and returns to the home tab. */
    void signIn(String account, String password) {
        signin page = next(main.get(), signin.class).get();
        ((EditText) page.findViewById(R.id.username)).setText(account);
        page.findViewById(R.id.nextStep).performClick();
        // The password field only shows once the account step has answered.
        waitFor(() -> page.findViewById(R.id.passwordWrap).getVisibility() == View.VISIBLE);
        ((EditText) page.findViewById(R.id.passward)).setText(password);
        onLooperThread(() -> page.findViewById(R.id.login).performClick());
        waitFor(page::isFinishing);
        // Runs MainActivity's onResume again, as coming back from signin would on a device.
        main.pause().resume();
        waitFor(() -> main.get().findViewById(R.id.getprobtn) != null);
    }

    String status() {
        return ((TextView) main.get().findViewById(R.id.projectText)).getText().toString();
    }

    void fetch(String input) {
        ((EditText) main.get().findViewById(R.id.projectid)).setText(input);
        main.get().findViewById(R.id.getprobtn).performClick();
    }

    /** Fetches the project, continues from the summary, closes the teach help, confirms the info box. */
    ActivityController<SessionActivity> startRecording(String input) {
        fetch(input);
        Dialog summary = dialogWith(R.id.attentionText);
        summary.findViewById(R.id.attentionBtn).performClick();
        startNextSession();
        return next(main.get(), SessionActivity.class);
    }

    void startNextSession() {
        ActivityController<teachhelpActivity> teach = next(main.get(), teachhelpActivity.class);
        teach.get().findViewById(R.id.endteachbtn).performClick();
        // Hands the teach page's result to MainActivity; Robolectric never delivers it by itself.
        result(main.get(), teach, 22);
        dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
    }

    static String progress(SessionActivity session) {
        return ((TextView) session.findViewById(R.id.sessionProgress)).getText().toString();
    }

    /** Records one take: record, the speaker's audio, stop; returns once the check is done. */
    static void take(SessionActivity session, byte[] pcm) {
        Mic mic = Mic.speak(pcm);
        session.findViewById(R.id.recordBtn).performClick();
        // spoken turns true only after the whole take has been read, so stop never cuts the take
        // short.
        waitFor(() -> mic.spoken);
        session.findViewById(R.id.recordBtn).performClick();
        // Done when the session closes, or when the record button is enabled again and the info
        // line shows neither the recording nor the waiting message.
        waitFor(() -> session.isFinishing() || (session.findViewById(R.id.recordBtn).isEnabled()
                && !info(session).equals(StaticConfig.RecordingMessageStr) && !info(session).equals(StaticConfig.WaitingMessageStr)));
    }

    static String info(SessionActivity session) {
        return ((TextView) session.findViewById(R.id.sessionInfo)).getText().toString();
    }

    /**
     * Records P1's whole task: skips both items of its first script, takes the one item of its
     * second; returns once the task is signed and the upload tab shows.
     */
    void recordWholeTask() {
        ActivityController<SessionActivity> first = startRecording("P1");
        first.get().findViewById(R.id.skipBtn).performClick();
        // The second of the script's two items is showing.
        waitFor(() -> "2/2".equals(progress(first.get())));
        first.get().findViewById(R.id.skipBtn).performClick();
        waitFor(first.get()::isFinishing);
        assertEquals(22, shadowOf(first.get()).getResultCode());
        result(main.get(), first, 22);
        dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
        ActivityController<SessionActivity> second = next(main.get(), SessionActivity.class);
        assertEquals("six seven", ((TextView) second.get().findViewById(R.id.sessionText)).getText().toString());
        take(second.get(), Pcm.good());
        waitFor(second.get()::isFinishing);
        assertEquals(33, shadowOf(second.get()).getResultCode());
        result(main.get(), second, 33);
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof UpdataFragment);
    }

    /** Hands a result to the activity that started the given one for a result. */
    static void result(Activity from, ActivityController<?> started, int code) {
        // Calls onActivityResult of from with the intent that started the other activity.
        shadowOf(from).receiveResult(started.getIntent(), code, null);
    }

    /** Submits the stand-in's h5 form as the WebView page would and returns where it redirects, or null when refused. */
    String h5(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.server.base() + "/h5/submit").openConnection();
        // Redirects are not followed, so the 303 and its Location can be read here.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // Any status other than 303 counts as refused.
        return c.getResponseCode() == 303 ? c.getHeaderField("Location") : null;
    }

    /**
     * The newest showing dialog that holds the given view, once there is one. Dialogs built on
     * other threads may join the list while it is read; the next poll reads it again.
     */
    static Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            try {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && d.findViewById(id) != null) {
                        // Later matches overwrite earlier ones, so the last showing dialog in the
                        // list wins.
                        found[0] = d;
                    }
                }
            } catch (ConcurrentModificationException e) {
                // Another thread added a dialog mid-read; answering false makes the next poll read
                // the list again.
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Picks a row of a dialog's list on the thread that built the dialog, as a tap would. */
    static void pick(Dialog dialog, int listId, int position) {
        ListView list = dialog.findViewById(listId);
        // post() runs the click on the looper of the thread that owns the list, not on the
        // caller's.
        list.post(() -> list.performItemClick(null, position, position));
    }

    void stop() {
        standIn.server.stop();
    }
}
