package belmevel.android;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/** 16 kHz mono 16-bit PCM made of pieces: seconds of quiet noise, or of a 300 Hz tone. */
final class Pcm {
    static final int RATE = 16000;

    /** Pairs of (seconds, tone amplitude); amplitude 0 is background noise only. */
    static byte[] of(double... pieces) {
        // The fixed seed makes every call give the same bytes, so Pcm.good().length can be
        // compared with file sizes.
        Random random = new Random(7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p < pieces.length; p += 2) {
            // The sample count is truncated: 0.01 s is 160 samples, or 320 bytes.
            int samples = (int) (pieces[p] * RATE);
            for (int i = 0; i < samples; i++) {
                // The noise has a standard deviation of 20, so amplitude 0 leaves only that noise.
                double value = pieces[p + 1] * Math.sin(2 * Math.PI * 300 * i / RATE) + random.nextGaussian() * 20;
                // Clamping keeps amplitude 32767 plus noise from wrapping round when cast to
                // short.
                short s = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
                // Little-endian: the low byte is written first.
                out.write(s & 0xff);
                out.write((s >> 8) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /** A take that passes every check: silence, speech, silence. */
    static byte[] good() {
        // 3 s in all: 48000 samples, or 96000 bytes.
        return of(1.0, 0, 1.0, 10000, 1.0, 0);
    }
}
