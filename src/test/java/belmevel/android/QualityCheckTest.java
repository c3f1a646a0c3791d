/*
 * Writes Pcm pieces to a temporary raw file and runs checkWave3.isPcmOK on it. The timing and SNR
 * arguments stay fixed, and three checks are switched on or off by its last three arguments. A
 * failing result is the localised text, a colon and the text key, so most tests compare only the
 * part after the last colon.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belmevel.android.util.ProjectTryUseUtil;

/** The quality rules of checkWave3.isPcmOK, as RecordStepValidate calls it. */
@RunWith(RobolectricTestRunner.class)
public class QualityCheckTest {

    @Before
    public void loadTexts() {
        // Needed because a failing result starts with the text for its key, read from en.txt.
        ProjectTryUseUtil.readlang("en.txt", RuntimeEnvironment.getApplication());
    }

    private static String check(byte[] pcm, int clip, int headTail, int snr) throws Exception {
        File f = File.createTempFile("take", ".raw");
        Files.write(f.toPath(), pcm);
        return checkWave3.isPcmOK(f.getPath(), 0, 0, 5.0, 500, 500, 200, 0.0, Pcm.RATE, 1, clip, headTail, snr);
    }

    private static String reason(String result) {
        // With no colon, lastIndexOf gives -1 and the whole result comes back, so "OK" stays "OK".
        return result.substring(result.lastIndexOf(':') + 1);
    }

    @Test
    public void aTakeWithSpeechBetweenSilencesPasses() throws Exception {
        assertEquals("OK", check(Pcm.good(), 1, 1, 1));
    }

    @Test
    public void timingRulesNameTheirFailure() throws Exception {
        assertEquals("a101", reason(check(Pcm.of(0.01, 0), 1, 1, 1)));
        // a single 10 ms click between murmurs holds no speech segment
        assertEquals("a106", reason(check(Pcm.of(1.0, 0, 0.1, 100, 0.01, 10000, 0.1, 100, 1.0, 0), 1, 1, 1)));
        // The only change from Pcm.good() is 0.2 s of opening quiet instead of 1 s. The next line
        // changes the closing quiet the same way for a108, and the one after cuts the tone to 0.1
        // s for a109.
        assertEquals("a107", reason(check(Pcm.of(0.2, 0, 1.0, 10000, 1.0, 0), 1, 1, 1)));
        assertEquals("a108", reason(check(Pcm.of(1.0, 0, 1.0, 10000, 0.2, 0), 1, 1, 1)));
        assertEquals("a109", reason(check(Pcm.of(1.0, 0, 0.1, 10000, 1.0, 0), 1, 1, 1)));
    }

    @Test
    public void levelRulesNameTheirFailure() throws Exception {
        // A tone at the full 16-bit peak of 32767, compared whole to show the result's shape.
        assertEquals("please don't speak so loudly:a110", check(Pcm.of(1.0, 0, 1.0, 32767, 1.0, 0), 1, 1, 1));
        assertEquals("a111", reason(check(Pcm.of(3.0, 3000), 0, 0, 1)));
        assertEquals("a112", reason(check(Pcm.of(1.0, 0, 1.0, 1000, 1.0, 0), 1, 0, 0)));
        assertEquals("a113", reason(check(Pcm.of(1.0, 0, 1.0, 1900, 1.0, 0), 1, 0, 0)));
    }
}
