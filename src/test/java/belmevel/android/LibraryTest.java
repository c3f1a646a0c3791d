/*
 * Robolectric tests for BaidGPS with a shadowed Geocoder that returns one fixed Chinese address,
 * for the DrawView pad's undo, clear and save, for fileUtil.createZip on a plain file, and for the
 * checkWave and checkWave2 PCM and WAV checks. Each test builds its input in temp files or through
 * Robolectric shadows. It then asserts on return values, on StaticConfig.verurl or on the bytes
 * written.
 */
package belmevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The pieces nothing in the app starts yet: location, the handwriting pad, the older checks. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** The device's geocoder, which places every position in Guangzhou. */
    @Implements(Geocoder.class)
    public static class GuangzhouGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns a single address with country code
         * CN, so any position reads as in China.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setCountryCode("CN");
            address.setCountryName("中国");
            address.setAdminArea("广东省");
            address.setLocality("广州市");
            return Collections.singletonList(address);
        }
    }

    /**
     * The fix at 23.13, 113.26 is handed to the LocationManager shadow after the permission is
     * granted, and one idle of the main looper lets BaidGPS set verurl. The test then clears
     * verurl and advances the clock 10 seconds; verurl must stay empty, showing that no later
     * update writes it again.
     */
    @Test
    @Config(shadows = GuangzhouGeocoder.class)
    public void aPositionInChinaPicksTheServiceAndStopsLocating() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.26);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        StaticConfig.verurl = "";
        BaidGPS.getGPS(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://voice-service.example:32200/", StaticConfig.verurl);
        StaticConfig.verurl = "";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", StaticConfig.verurl);
    }

    /**
     * Feeds one stroke: a down at (x, 10), then moves 10 ms apart at x + 20, x + 40 and so on at y
     * 40, then an up 100 ms after the down at the last move's point. With x 10 and moves 3 the x
     * values are 10, 30, 50, 70 and the up is at 70.
     */
    private static void stroke(DrawView pad, float x, int moves) {
        long t = SystemClock.uptimeMillis();
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= moves; i++) {
            pad.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + 20 * i, 40, 0));
        }
        pad.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 20 * moves, 40, 0));
    }

    @Test
    public void thePadSavesStrokesUnlessUndoneOrCleared() throws Exception {
        DrawView pad = new DrawView(RuntimeEnvironment.getApplication(), 100, 100);
        File out = File.createTempFile("pad", "");
        stroke(pad, 10, 1);
        pad.undo();
        // save returns 0 here because nothing stays drawn, and 1 once it writes. The same temp
        // path is reused for each try.
        assertEquals(0, pad.save(out.getPath()));
        stroke(pad, 10, 1);
        pad.clear();
        assertEquals(0, pad.save(out.getPath()));
        // each undo drops its own stroke's records, a short stroke's after a longer one's
        stroke(pad, 10, 1);
        stroke(pad, 50, 3);
        pad.undo();
        pad.undo();
        assertEquals(0, pad.save(out.getPath()));
        // Two strokes and one undo leave one stroke, so the final save below has something to
        // write.
        stroke(pad, 10, 1);
        stroke(pad, 50, 1);
        pad.undo();
        // a file that cannot be opened is no save, and the drawing stays for the next one
        assertEquals(0, pad.save(out.getPath() + "/missing"));
        // The JPEG goes to the given path plus .jpg and may appear only after save returns. The
        // test therefore polls until the file holds more than two bytes, then checks for FF D8,
        // the JPEG start-of-image marker.
        assertEquals(1, pad.save(out.getPath()));
        File jpeg = new File(out.getPath() + ".jpg");
        App.waitFor(() -> jpeg.length() > 2);
        byte[] head = Files.readAllBytes(jpeg.toPath());
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }

    /**
     * createZip is given a file rather than a folder as its source and must return false.
     */
    @Test
    public void aZipOfAPlainFileIsRefused() throws Exception {
        File plain = File.createTempFile("plain", ".txt");
        assertFalse(belmevel.android.common.fileUtil.createZip(plain.getPath(), plain.getPath() + ".zip"));
    }

    /**
     * The WAV copies put a header from Utility.writeWavHeader (16000 Hz, 16 bits, mono) in front
     * of the same samples as the raw files. Both checkers read the raw file from byte 0 to its
     * length with the same thresholds. A pass returns "OK", and the bad take's message starts with
     * "snr".
     */
    @Test
    public void theOlderChecksPassAGoodTakeAndFailABadOne() throws Exception {
        File good = File.createTempFile("good", ".raw");
        Files.write(good.toPath(), Pcm.good());
        File bad = File.createTempFile("bad", ".raw");
        Files.write(bad.toPath(), Pcm.of(3.0, 0));
        File wav = File.createTempFile("good", ".wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            Utility.writeWavHeader(out, Pcm.good().length, 16000, 16, 1);
            out.write(Pcm.good());
        }
        File badWav = File.createTempFile("bad", ".wav");
        try (FileOutputStream out = new FileOutputStream(badWav)) {
            Utility.writeWavHeader(out, Pcm.of(3.0, 0).length, 16000, 16, 1);
            out.write(Pcm.of(3.0, 0));
        }
        assertEquals("OK", checkWave.isPcmOK(good.getPath(), 0, good.length(), 5, 500, 500, 200, 0.1, 16000, 1));
        assertTrue(checkWave.isPcmOK(bad.getPath(), 0, bad.length(), 5, 500, 500, 200, 0.1, 16000, 1).startsWith("snr"));
        assertEquals("OK", checkWave2.isPcmOK(good.getPath(), 0, good.length(), 5, 500, 500, 200, 0.1, 16000, 1));
        assertTrue(checkWave2.isPcmOK(bad.getPath(), 0, bad.length(), 5, 500, 500, 200, 0.1, 16000, 1).startsWith("snr"));
        assertTrue(checkWave.isWaveformOK(wav.getPath(), 5, 500, 500, 200, 0.1));
        assertFalse(checkWave.isWaveformOK(badWav.getPath(), 5, 500, 500, 200, 0.1));
        // windows shorter than one 10 ms frame fail without an exception
        assertTrue(checkWave.isPcmOK(good.getPath(), 0, 100, 5, 500, 500, 200, 0.1, 16000, 1).startsWith("snr"));
        // A good WAV cut to its first 100 bytes must also fail isWaveformOK, and without an
        // exception.
        Files.write(badWav.toPath(), Arrays.copyOf(Files.readAllBytes(wav.toPath()), 100));
        assertFalse(checkWave.isWaveformOK(badWav.getPath(), 5, 500, 500, 200, 0.1));
    }
}
