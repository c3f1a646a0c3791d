/*
 * Drives the signed-in app from the home tab. It fetches project P1 or P2 from the TestServer,
 * checks the files the fetch writes, records takes in SessionActivity and ends the task. Task
 * progress is read from the tab-separated 1001_P1_start.txt, which holds one line per script; the
 * script's state there goes from start through recording to end. A finished task shows up as a
 * 1001_<project>_end.txt file. Several tests hand activity results across by hand with App.result,
 * so result codes such as 33 and 44 are what link SessionActivity and authorize back to
 * MainActivity.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import belmevel.android.common.fileDir;

/** Fetching a project, recording its scripts and finishing the task, from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest extends SignedInTest {
    /**
     * Each line of the task file holds the script name, a 0 field and that script's state.
     */
    private static String task() throws Exception {
        return new String(Files.readAllBytes(new File(fileDir.USERTASK_DIR, "1001_P1_start.txt").toPath()));
    }

    @Test
    public void fetchingAProjectWritesItsFilesAndShowsTheSummary() throws Exception {
        // The part before @ becomes the speaker code, so "ab@p1" leaves SpeakerCode as "AB".
        app.fetch("ab@p1");
        Dialog summary = App.dialogWith(R.id.attentionText);
        String text = ((TextView) summary.findViewById(R.id.attentionText)).getText().toString();
        // The summary starts with text a271 and lists each script name followed by text a130.
        assertTrue(text.startsWith(StaticConfig.langMap.get("a271")));
        assertTrue(text.contains("P1_B01_1.txt" + StaticConfig.langMap.get("a130")));
        assertEquals("AB", StaticConfig.SpeakerCode);
        assertTrue(new File(fileDir.SCRIPTS_DIR, "P1_B02_2.txt").exists());
        assertTrue(new File(fileDir.SETTING_DIR, "1001_P1_setting.json").exists());
        assertTrue(new File(fileDir.IMAGES_DIR, "P1_B01_1_u001.jpg").exists());
        assertTrue(new File(fileDir.CONFIGDIR, "P1_authBook.html").exists());
        // Confirming the summary writes the task file with both scripts at state start, then moves
        // on to teachhelpActivity.
        summary.findViewById(R.id.attentionBtn).performClick();
        assertEquals("P1_B01_1.txt\t0\tstart\nP1_B02_2.txt\t0\tstart\n", task());
        app.next(main, teachhelpActivity.class);
    }

    @Test
    public void fetchFailuresShowTheirReason() {
        // An empty code gets a001 straight away, so no wait is needed here; the later cases are
        // waited for.
        app.fetch("");
        assertEquals(StaticConfig.langMap.get("a001"), app.status());
        // A speaker code with nothing after @ ends in text 101, as the unknown project NOPE does
        // below.
        app.fetch("ab@");
        App.waitFor(() -> StaticConfig.langMap.get("101").equals(app.status()));
        // put returns the old "us" service address so it can be put back. StaticConfig is static,
        // so leaving it empty would carry over to later fetches in the same run.
        String service = StaticConfig.SeveviceMap.put("us", "");
        app.fetch("P1");
        // With no service address the fetch ends in a004, the same text it gives below once the
        // server is stopped.
        App.waitFor(() -> StaticConfig.langMap.get("a004").equals(app.status()));
        StaticConfig.SeveviceMap.put("us", service);
        app.fetch("NOPE");
        App.waitFor(() -> StaticConfig.langMap.get("101").equals(app.status()));
        app.stop();
        app.fetch("P1");
        App.waitFor(() -> StaticConfig.langMap.get("a004").equals(app.status()));
    }

    @Test
    public void twoSessionsAskForTheChannel() throws Exception {
        String one = "{\"channelnum\":\"%s\",\"samplerate\":\"16000\",\"recmode\":\"aio\",\"minspeechsegment\":\"200\",\"audiosource\":\"MIC\","
                + "\"allowskip\":\"YES\",\"channels\":\"1\",\"check_cliprate\":\"YES\",\"check_snr\":\"YES\",\"snr\":\"5\",\"check_head_tail\":\"YES\","
                + "\"headsilence\":\"300\",\"tailsilence\":\"300\",\"stopbutton\":\"YES\"}";
        // Two sessions that differ only in channelnum, 0 and 1, make the fetch ask which channel
        // to use.
        app.standIn.write("projects/P1/setting.json", "{\"session\":[" + String.format(one, "0") + "," + String.format(one, "1") + "]}");
        app.fetch("P1");
        Dialog channels = App.dialogWith(R.id.selectuserlist);
        App.waitFor(() -> StaticConfig.langMap.get("a009").equals(((TextView) channels.findViewById(R.id.selectusertitle)).getText().toString()));
        // Picking row 0 sets CHANNEL_NUM to "0" and lets the fetch go on to its summary.
        App.pick(channels, R.id.selectuserlist, 0);
        App.dialogWith(R.id.attentionText);
        assertEquals("0", StaticConfig.CHANNEL_NUM);
    }

    @Test
    public void recordingAScriptChecksEachTakeWritesItsWavAndMovesOn() throws Exception {
        // Recording opens on item 1 of the two items of P1_B01_1, with its text and instruction
        // taken from the script.
        SessionActivity session = app.startRecording("P1").get();
        assertEquals("1/2", App.progress(session));
        assertEquals("one two three", ((TextView) session.findViewById(R.id.sessionText)).getText().toString());
        assertEquals("read slowly", ((TextView) session.findViewById(R.id.sessionInstruction)).getText().toString());
        App.take(session, Pcm.good());
        // App.info is passed as the assertion message, so a refused take shows its reason.
        assertEquals(App.info(session), "2/2", App.progress(session));
        // Reads the current session's aio file through Utility.mUSession and checks the standard
        // 44-byte WAV header: channels at byte 22, sample rate at 24, bits per sample at 34 and
        // data size at 40. The data size must equal the file size less 44.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(Utility.mUSession.getTemFile()).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertTrue(task().contains("P1_B01_1.txt\t0\trecording"));
        // The only change from a good take is 0.2 s of opening quiet. It is refused with a107, as
        // in QualityCheckTest, and the item stays at 2/2.
        App.take(session, Pcm.of(0.2, 0, 1.0, 10000, 1.0, 0));
        assertEquals("2/2", App.progress(session));
        assertTrue(App.info(session).endsWith(":a107"));
        session.findViewById(R.id.previousBtn).performClick();
        assertEquals("1/2", App.progress(session));
        session.findViewById(R.id.nextBtn).performClick();
        // Skipping the last item ends the script. The activity finishes with result 22, and the
        // next script is the one left at start.
        session.findViewById(R.id.skipBtn).performClick();
        App.waitFor(session::isFinishing);
        assertEquals(22, shadowOf(session).getResultCode());
        assertTrue(task().startsWith("P1_B01_1.txt\t0\tend\nP1_B02_2.txt\t0\tstart"));
        // The .seg file gets a row for each item: the recorded u001 and the skipped u002.
        String seg = new String(Files.readAllBytes(new File(fileDir.SESSIONS_DIR, "P1_B01_1.txt/P1_B01_1.seg").toPath()));
        assertTrue(seg.contains("P1_B01_1<->u001<->") && seg.contains("P1_B01_1<->u002<->default<->default<->0<->0<->"));
    }

    @Test
    public void theLastScriptEndsTheTaskAndSignsIt() throws Exception {
        app.recordWholeTask();
        assertTrue(new File(fileDir.USERTASK_DIR, "1001_P1_end.txt").exists());
    }

    @Test
    public void anUnauthorisedProjectIsSignedInTheAuthorisationPage() throws Exception {
        // P2 gets a one-item script and a copy of P1's settings, so a single good take ends the
        // script.
        app.standIn.write("projects/P2/P2_B01_1.txt", "header\nv001<->only one\n");
        app.standIn.write("projects/P2/setting.json", new String(Files.readAllBytes(new File(app.standIn.data, "projects/P1/setting.json").toPath())));
        ActivityController<SessionActivity> session = app.startRecording("P2");
        App.take(session.get(), Pcm.good());
        App.waitFor(session.get()::isFinishing);
        // Passing result 33 back to MainActivity opens the authorisation page for P2, whose
        // logintype ends with the uid and the project.
        App.result(main, session, 33);
        ActivityController<authorize> page = app.next(main, authorize.class);
        assertTrue(StaticConfig.logintype.endsWith("&uid=1001&project_no=P2"));
        WebView view = page.get().findViewById(R.id.wv_producelog);
        // app.h5 gives the page address for these agreement values. Feeding it to onPageFinished
        // makes authorize finish with 44, and handing 44 to MainActivity writes the end file.
        String done = app.h5("type=login&token=" + StaticConfig.signtoken + "&uid=1001&project_no=P2&agree=on");
        shadowOf(view).getWebViewClient().onPageFinished(view, done);
        assertEquals(44, shadowOf(page.get()).getResultCode());
        App.result(main, page, 44);
        assertTrue(new File(fileDir.USERTASK_DIR, "1001_P2_end.txt").exists());
    }

    /** The continue tab's button for the first listed project. */
    private void continueFirstProject() {
        main.findViewById(R.id.tabGoon).performClick();
        // Waits for the list and its adapter to exist, then for exactly one row, which must be
        // titled Demo.
        App.waitFor(() -> main.findViewById(R.id.goonlist) != null && ((ListView) main.findViewById(R.id.goonlist)).getAdapter() != null);
        ListView list = main.findViewById(R.id.goonlist);
        App.waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Demo", ((TextView) row.findViewById(R.id.goontitle)).getText().toString());
        row.findViewById(R.id.goonbtn).performClick();
    }

    @Test
    public void theContinueTabResumesAHalfRecordedScript() throws Exception {
        SessionActivity first = app.startRecording("P1").get();
        App.take(first, Pcm.good());
        // Exits after the first of the two items, so the script is half recorded.
        first.findViewById(R.id.exitBtn).performClick();
        continueFirstProject();
        App.dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
        SessionActivity again = app.next(main, SessionActivity.class).get();
        // The resumed session opens on item 2 of 2, so the saved take is kept.
        assertEquals("2/2", App.progress(again));
        assertEquals("four five", ((TextView) again.findViewById(R.id.sessionText)).getText().toString());
    }

    @Test
    public void anEndedTaskAsksTheQuestionnaireBeforeSigning() throws Exception {
        app.fetch("P1");
        App.dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn).performClick();
        // Overwriting the task file marks both scripts ended, so continuing leads to the
        // questionnaire instead of a session.
        Files.write(new File(fileDir.USERTASK_DIR, "1001_P1_start.txt").toPath(), "P1_B01_1.txt\t0\tend\nP1_B02_2.txt\t0\tend\n".getBytes());
        continueFirstProject();
        View confirm = App.dialogWith(R.id.attentionText).findViewById(R.id.attentionBtn);
        // This confirm click runs on the looper thread.
        App.onLooperThread(confirm::performClick);
        Questionnaire questions = app.next(main, Questionnaire.class).get();
        ((Spinner) questions.findViewById(R.id.languageSpinner)).setSelection(30);
        // Selection 30 of the language spinner is saved as Japanese in 1001_us_question.txt.
        // Submitting then writes the end file and empties the continue list.
        questions.findViewById(R.id.questionSubmit).performClick();
        assertTrue(new String(Files.readAllBytes(new File(fileDir.CONFIGDIR, "1001_us_question.txt").toPath())).contains("language\tJapanese\n"));
        App.waitFor(() -> new File(fileDir.USERTASK_DIR, "1001_P1_end.txt").exists());
        main.findViewById(R.id.tabGoon).performClick();
        App.waitFor(() -> main.findViewById(R.id.goonlist) != null && ((ListView) main.findViewById(R.id.goonlist)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.goonlist)).getAdapter().getCount() == 0);
    }
}
