/*
 * Feeds Robolectric's AudioRecord reads: speak installs a new Mic as the shadow's source. The
 * first read returns a buffer of zeros, later reads copy the take in order, and once the take is
 * used up each read returns zeros and sets spoken. With an empty take, the second read already
 * sets spoken.
 */
package belmevel.android;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone: a first buffer of silence (the recorder drops it), the take's PCM, then silence
 * until the speaker presses stop.
 */
final class Mic implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] take;
    private int position;
    private boolean started;
    /**
     * volatile so that a test polling from another thread through App.waitFor sees the write.
     */
    volatile boolean spoken;

    private Mic(byte[] take) {
        this.take = take;
    }

    static Mic speak(byte[] take) {
        Mic mic = new Mic(take);
        ShadowAudioRecord.setSource(mic);
        return mic;
    }

    @Override
    public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        // A read returns fewer bytes than asked when the rest of the take is shorter than size.
        if (started && position < take.length) {
            int n = Math.min(size, take.length - position);
            System.arraycopy(take, position, buffer, offset, n);
            position += n;
            return n;
        }
        spoken = started;
        started = true;
        java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
        try {
            // The 5 ms pause keeps a loop of silent reads from spinning. An interrupt is restored
            // rather than lost, and the read still returns a full buffer.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
