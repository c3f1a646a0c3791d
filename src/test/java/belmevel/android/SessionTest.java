/*
 * Writes the script S_B01_1.txt to the scripts folder before each test. The tests check how Script
 * parses it, how SessionManager builds a Session from a config map, and what a take leads to once
 * RecordController runs RecordStepValidate on it. In aio mode, takes are appended to one session
 * file after a 44-byte header. Each saved take adds a row to the session's .seg file, which a
 * later Session for the same script reads back; single mode writes one WAV per item instead. The
 * tests also cover FileAudioRecord's init refusals and ConfigUtility's round trip of a config
 * file.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import belmevel.android.common.fileDir;
import belmevel.android.util.ProjectTryUseUtil;

/** Scripts, sessions and their files, and the record steps that validate and save a take. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String ID = "S_B01_1.txt";

    @Before
    public void storage() throws Exception {
        // A bare activity gives the context that tryCreateExtDir and readlang need.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        fileDir.tryCreateExtDir(activity);
        ProjectTryUseUtil.readlang("en.txt", activity);
        Files.write(new File(fileDir.SCRIPTS_DIR, ID).toPath(),
                "header\n\nu1<->text one<->read slowly\nu2<->text two\nnot a row\nu3<->a<->b<->c\n".getBytes());
        ScriptManager.setScriptManagerInstanceidnull();
        SessionManager.setsInstanceidnull();
    }

    private static Session create(String recmode) {
        Map<String, String> config = new HashMap<>();
        config.put("script", ID);
        config.put("recmode", recmode);
        config.put("samplerate", "16000");
        config.put("channels", "1");
        config.put("audiosource", "MIC");
        config.put("headsilence", "500");
        config.put("tailsilence", "500");
        config.put("minspeechsegment", "200");
        config.put("snr", "5");
        config.put("check_cliprate", "YES");
        config.put("check_snr", "YES");
        config.put("check_head_tail", "YES");
        // The session is also put in Utility.mUSession, the shared field that ProjectTest reads
        // the aio file through.
        Session session = SessionManager.getInstance().createSession(ID, config);
        Utility.mUSession = session;
        return session;
    }

    @Test
    public void scriptSkipsTheHeaderAndKeepsTwoAndThreeFieldRows() {
        Script script = new Script(new File(fileDir.SCRIPTS_DIR, ID));
        // Only three items count, with u1 and u2 first. The third reports the uid "test", which
        // appears nowhere in the file.
        assertEquals(3, script.getTotal());
        assertEquals("read slowly", script.getInstruction(0));
        // A two-field row gets an empty instruction.
        assertEquals("", script.getInstruction(1));
        assertEquals("u2", script.getUid(1));
        assertEquals("test", script.getUid(2));
    }

    /** Appends a take to the session's aio file the way SessionActivity records one, and runs the steps. */
    private static void recordTake(Session session, byte[] pcm) throws Exception {
        File wav = new File(session.getTemFile());
        if (!wav.exists()) {
            // The first take creates the file with 44 zero bytes where a WAV header goes.
            Files.write(wav.toPath(), new byte[44]);
        }
        session.addAioLength();
        try (FileOutputStream out = new FileOutputStream(wav, true)) {
            out.write(pcm);
        }
        final CountDownLatch done = new CountDownLatch(1);
        // The listener is set before the step starts, so a step that ends quickly is not missed.
        // Whichever of RecordStepSave or RecordStepDelay comes first ends the wait.
        RecordController.getInstance().setListener(step -> {
            if (step instanceof RecordStepSave || step instanceof RecordStepDelay) {
                done.countDown();
            }
        });
        // Validation covers bytes 0 to pcm.length of this take. The 20 s bound makes a step that
        // never arrives fail the test instead of hanging it.
        RecordController.getInstance().setStep(new RecordStepValidate(session, 0, pcm.length, false));
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aGoodTakeIsSavedAsASegmentAndTheSessionResumesAfterIt() throws Exception {
        Session session = create("aio");
        recordTake(session, Pcm.good());
        // One good take moves the session to item 1 and reports its length. Pcm.good() is 3 s,
        // which is 48,000 samples or 96,000 bytes.
        assertEquals(1, session.getCurNumber());
        assertEquals("3.0s", session.getLastRecordInfo());
        List<String> seg = Files.readAllLines(new File(session.getSessionDir(), "S_B01_1.seg").toPath());
        // Index 1 of the file, its second line, is the row for the take of u1.
        assertEquals("S_B01_1<->u1<->default<->default<->1<->3001<->Y<->N", seg.get(1));

        SessionManager.setsInstanceidnull();
        // A new Session read from disk resumes at item 1 with one finished item and an aio length
        // of 44 + 96,000 = 96,044 bytes.
        Session resumed = new Session(ID);
        assertEquals(1, resumed.getCurNumber());
        assertEquals(1, resumed.getFinishedNumber());
        assertEquals(44 + Pcm.good().length, resumed.getAioLength());
    }

    @Test
    public void aBadTakeKeepsItsReasonAndTheSameItem() throws Exception {
        Session session = create("aio");
        recordTake(session, Pcm.of(0.2, 0, 1.0, 10000, 1.0, 0));
        // The refused take leaves the session on item 0, uid u1, with reason a107 at the end of
        // its info.
        assertEquals(0, session.getCurNumber());
        assertTrue(session.getLastRecordInfo().endsWith(":a107"));
        assertEquals("u1", session.getUid());
    }

    @Test
    public void otherModesSaveEachItemAsItsOwnWave() throws Exception {
        Session session = create("single");
        // In single mode the temp file holds bare PCM, and saveOutput wraps it in a WAV named
        // after the item's uid.
        Files.write(new File(session.getTemFile()).toPath(), Pcm.good());
        assertTrue(session.saveOutput(session.getTemFile(), 0, 0, false));
        File wav = new File(session.getSessionDir(), "u1.wav");
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + Pcm.good().length, wav.length());
        assertEquals("RIFF", new String(header.array(), 0, 4));
        assertEquals(16000, header.getInt(24));
        // The data size at byte 40 is the 96,000 PCM bytes, and the file length is that plus 44.
        assertEquals(Pcm.good().length, header.getInt(40));
        // saving the last item finishes the session
        String[] last = new String[1];
        session.setInfoUpdateListener(new Session.SessionListener() {
            public void onInfoUpdate() {
                last[0] = "info";
            }

            public void onFinished() {
                last[0] = "finished";
            }
        });
        // The first save came before the listener was set. The second save gives onInfoUpdate, and
        // the third, for the last of the script's three items, gives onFinished.
        assertTrue(session.saveOutput(session.getTemFile(), 0, 0, false));
        assertEquals("info", last[0]);
        assertTrue(session.saveOutput(session.getTemFile(), 0, 0, false));
        assertEquals("finished", last[0]);
    }

    @Test
    public void aMissingScriptsFolderGivesNoScripts() {
        fileDir.deleteDirectory(fileDir.SCRIPTS_DIR);
        // With the folder gone, getAllScripts returns an empty list.
        assertTrue(ScriptManager.getInstance().getAllScripts().isEmpty());
    }

    @Test
    public void theRecorderRefusesAnOutputOrFormatItCannotUse() {
        String missing = new File(fileDir.SCRIPTS_DIR, "no/take.wav").getPath();
        // The output lies in a folder "no" that does not exist, so init returns false.
        assertFalse(new FileAudioRecord(missing, false, MediaRecorder.AudioSource.MIC, 16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).init());
        String wav = new File(fileDir.SCRIPTS_DIR, "take.wav").getPath();
        // 8-bit PCM is refused by init even with a valid path.
        assertFalse(new FileAudioRecord(wav, false, MediaRecorder.AudioSource.MIC, 16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT).init());
    }

    @Test
    public void configSurvivesAWriteAndRead() {
        Map<String, String> config = new HashMap<>();
        // & and < check that writeConfig escapes values in the XML and that readConfig returns
        // them whole.
        config.put("Name", "Li & <Wang>");
        config.put("script", ID);
        File file = new File(fileDir.SESSIONS_DIR, "round.xml");
        assertTrue(ConfigUtility.writeConfig(file, config));
        assertEquals(config, ConfigUtility.readConfig(file));
        // a map the serializer refuses leaves the file as it was
        Map<String, String> refused = new HashMap<>(config);
        refused.put("tel", null);
        assertFalse(ConfigUtility.writeConfig(file, refused));
        assertEquals(config, ConfigUtility.readConfig(file));
    }
}
