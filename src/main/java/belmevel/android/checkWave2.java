/*
 * Screens a 16-bit little-endian PCM recording, read from a byte offset in a file, and returns
 * "OK" or a message naming the first check that failed. isPcmOK reads the file twice in 10 ms
 * frames. The first pass gathers the overall mean, the peak values and the clipping count; the
 * second turns each frame into its power about that mean. locate then finds the speech start and
 * end frames from those powers while they are still in time order, and only after that are the
 * powers sorted to estimate SNR. Only the first channel of each interleaved sample group is
 * decoded.
 */
package belmevel.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds two static helpers; no state is kept between calls.
 */
class checkWave2 {

    /**
     * Reports problems as a returned message rather than an exception. Checks run in a fixed order
     * (clip rate, SNR, amplitude span, peak, speech found, head silence, tail silence, speech
     * length) and the first failure is returned. cliprate is a percentage of samples, snr_xp10 is
     * in dB, and the three silence and length limits are in milliseconds.
     */
    public static String isPcmOK(String filePath, long offset, long size, double snr_xp10,
                                 int min_sil1_ms, int min_sil2_ms, int min_sil2size_ms, double cliprate,
                                 int sampleRate, int channel)
    {
        if (filePath == null) {
            return "no file name";
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return "no file";
        }

        long totalsize = file.length();
        // A size of 0 or less passes this check and selects the rest of the file below.
        if (totalsize < size) {
            return "Lengh incorrect";
        }

        // With a positive size, the analysed byte count is size minus offset; otherwise it is
        // everything after offset.
        int dataLen = (int)((size > 0)? size - offset: totalsize - offset);
        // The minimum is four 10 ms frames of 16-bit samples: at 16000 Hz mono, 16000/100 = 160
        // samples, times 2 bytes, times 4, gives 1280 bytes.
        int audioLen = channel * sampleRate / 100 * 2 * 4;
        if (dataLen < audioLen) {
            return  "Signal is too short";
        }

        int sample = 0;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            // Both passes start reading here; the stream cannot rewind, so the second pass reopens
            // the file.
            fin.skip(offset);
        } catch (Exception e) {
            if (fin != null) { try{fin.close(); }catch(IOException e1){} }
            return  "File error";
        }

        /* 计算音频信号均值 */
        int audio_size = dataLen / 2 / channel;
        // Samples per 10 ms frame, e.g. 160 at 16000 Hz; xish10 is its reciprocal and scales the
        // per-frame sums.
        int frame_size10 = (int) ((double) sampleRate * 0.01);
        double xish10 = 1.0 / frame_size10;
        // A trailing partial frame gets its own slot: 16100 samples at 160 per frame give 100 full
        // frames plus one of 100 samples, so nframes becomes 101.
        int nframes = (int) Math.floor((double) audio_size / frame_size10);
        boolean hasLast = (audio_size % frame_size10) > 0;
        double snr_db = 0;
        double[] buff10;
        try {
            if (hasLast) {
                nframes++;
            }
            buff10 = new double[nframes];
            for (int ii = 0; ii < nframes; ii++) {
                buff10[ii] = 0;
            }
        } catch (Exception e) {
            return  "No memory for long speech";
        }

        // Bytes in one full frame across all channels; datalast holds only the remainder samples
        // of the final partial frame.
        int  BPou =frame_size10 * channel * 2;
        byte[] data10 = new byte[BPou];
        short[] buff1 = new short[frame_size10];

        byte[] datalast = null;

        if (hasLast) {
            datalast = new byte[(audio_size % frame_size10) * channel * 2];
        }

        double meanall = 0;
        int numOfOutLimits = 0;
        int numOfOutTopLimits = 0;
        short maxlin = 0;
        short minlin = 0;
        // 连续削波采样点计数
        int num = 0;

        for (int ii = 0; ii < nframes; ii++) {
            int tt;
            // In a file with a remainder, the last slot reads the shorter datalast and zero-fills
            // the rest of buff1 so samples from the previous frame are not reused; tt limits the
            // statistics to the real samples.
            if ((ii >= nframes - 1) && ((audio_size % frame_size10) != 0)) {
                tt = (audio_size % frame_size10);

                try {
                    if (fin.read(datalast) != datalast.length) {
                        fin.close();
                        return  "File read error";
                    }
                } catch (Exception e) {
                    try{fin.close(); }catch(IOException e1){}
                    return  "File error";
                }

                for (int jj = 0; jj < tt; jj++) {
                    // Low byte first; the index steps over whole interleaved sample groups, so
                    // only channel 0 is decoded.
                    buff1[jj] = (short) ((datalast[jj * channel * 2 + 0] & 0xff) | (datalast[jj * channel * 2 + 1] & 0xff) << 8);
                }
                for (int jj = tt; jj < frame_size10; jj++) {
                    buff1[jj] = 0;
                }
            }
            else {
                try {
                    if (fin.read(data10) != data10.length) {
                        fin.close();
                        return  "File read error";
                    }
                } catch (Exception e) {
                    try{fin.close(); }catch(IOException e1){}
                    return  "File error";
                }

                for (int jj = 0; jj < frame_size10; jj++) {
                    buff1[jj] = (short) ((data10[jj * channel * 2 + 0] & 0xff) | (data10[jj * channel * 2 + 1] & 0xff) << 8);
                }
                tt = frame_size10;
            }

            long sum = 0;
            for (int jj = 0; jj < tt; jj++) {
                sample = sample + 1;

                sum += buff1[jj];

                if (buff1[jj] > maxlin) {
                    maxlin = buff1[jj];
                }
                if (buff1[jj] < minlin) {
                    minlin = buff1[jj];
                }
                // A sample at or beyond ±32256 counts as clipped only from the second consecutive
                // one. num is not reset between frames or on a change of sign, so a run of 3
                // extreme samples adds 2.
                if (buff1[jj] >= 32256) {
                    num++;
                    if (num >= 2) {
                        numOfOutTopLimits++;
                    }
                } else if (buff1[jj] <= -32256) {
                    num++;
                    if (num >= 2) {
                        numOfOutLimits++;
                    }
                } else {
                    num = 0;
                }
            }
            // Adds the frame sum divided by frame_size10; after the loop this total is rescaled
            // into the mean over all audio_size samples.
            meanall = meanall + sum * xish10;
        }

        try {
            fin.close();
        } catch (IOException e) {
            return  "Fail to close file";
        }

        // The noise floor uses the quietest 5% of frames, with at least 2: 101 frames give 5,
        // while 30 frames give 1, which is raised to 2.
        int nsnr = nframes * 5 / 100;

        nsnr = (nsnr < 2) ? 2 : nsnr;
        // Undoes the per-frame 1/frame_size10 scaling, leaving the sum of all samples divided by
        // audio_size.
        meanall = meanall * frame_size10 / audio_size;
        // Percentage of analysed samples counted as clipped; it is compared directly with
        // cliprate.
        double out_lim = (double) (numOfOutTopLimits + numOfOutLimits) * 100.0 / (double) sample;

        /* 计算信号功率 */
        try {
            fin = new FileInputStream(file);
            fin.skip(offset);
        } catch (Exception e) {
            if (fin != null) { try{fin.close(); }catch(IOException e1){} }
            return  "File error";
        }

        for (int ii = 0; ii < nframes; ii++) {
            int tt;
            if ((ii >= nframes - 1) && ((audio_size % frame_size10) != 0)) {
                tt = (audio_size % frame_size10);

                try {
                    if (fin.read(datalast) != datalast.length) {
                        fin.close();
                        return  "File read error";
                    }
                } catch (Exception e) {
                    try{fin.close(); }catch(IOException e1){}
                    return  "File error";
                }

                for (int jj = 0; jj < tt; jj++) {
                    buff1[jj] = (short) ((datalast[jj * channel * 2 + 0] & 0xff) | (datalast[jj * channel * 2 + 1] & 0xff) << 8);
                }
                for (int jj = tt; jj < frame_size10; jj++) {
                    buff1[jj] = 0;
                }
            }
            else {
                try {
                    if (fin.read(data10) != data10.length) {
                        fin.close();
                        return  "File read error";
                    }
                } catch (Exception e) {
                    try{fin.close(); }catch(IOException e1){}
                    return  "File error";
                }

                for (int jj = 0; jj < frame_size10; jj++) {
                    buff1[jj] = (short) ((data10[jj * channel * 2 + 0] & 0xff) | (data10[jj * channel * 2 + 1] & 0xff) << 8);
                }
                tt = frame_size10;
            }

            double sum = 0;
            for (int jj = 0; jj < tt; jj++) {
                // Frame power is the mean squared deviation from the overall mean; a partial last
                // frame is still divided by the full frame length.
                sum = sum + (buff1[jj] - meanall) * ((buff1[jj] - meanall) * xish10);
            }
            buff10[ii] = sum;
        }

        try {
            fin.close();
        } catch (IOException e) {
            return  "Fail to close file";
        }

        int[] points = {0, 0};   // points[0]: 有话段起始帧, points[1]: 有话段结束帧

        // Must run before the sort below, because locate needs the powers in time order and
        // Arrays.sort reorders buff10 in place.
        locate(buff10, points);

        /* 计算信噪比: 帧功率升序排序后取最小的 nsnr 帧作为噪声 */
        Arrays.sort(buff10, 0, nframes);
        double sumall = 0;
        double sumnoise = 0;
        for (int ii = 0; ii < nframes; ii++) {
            sumall += buff10[ii];
            if (ii < nsnr) {
                sumnoise += buff10[ii];
            }
        }
        // Ratio, in dB, of the average power of all frames to that of the nsnr quietest frames;
        // the 1e-8 terms keep the division and the log finite on digital silence. E.g. averages of
        // 1e6 and 1e2 give 40 dB.
        double snr = 10.0 * Math.log10((sumall / nframes + 0.00000001) / (sumnoise / nsnr + 0.00000001));

        if (nsnr == 0) {
            if (nframes == 0) {
                out_lim = 0;
                maxlin = 0;
                minlin = 0;
            }
        } else {
            snr_db = snr;
        }

        if (out_lim > cliprate) {
            return  "High cliprate";
        }

        if (snr_db < snr_xp10) {
            return  "snr: " +  Double.toString(snr_db) + " < " + snr_xp10;
        }

        // Peak-to-peak span; maxlin and minlin start at 0, so the span always includes zero.
        if ((maxlin - minlin) < 3000) {
            return  "speech is noisy.";
        }

        // Largest absolute excursion; a short of -32768 is widened to int before Math.abs, so it
        // reads as 32768.
        if (((maxlin <= Math.abs(minlin)) ? Math.abs(minlin) : maxlin) < 2000) {
            return  "speech is silent.";
        }

        if (points[0] >= points[1]) {
            return  "no speech.";
        }

        double  min_sil1_s = (double)min_sil1_ms/1000.0;
        // Head silence in seconds is points[0] frames times the frame length: 30 frames of 160
        // samples at 16000 Hz is 0.3 s, which fails a 300 ms limit because equality also fails.
        if ((points[0] * frame_size10 *1.0 / sampleRate) <= min_sil1_s) {
            return  "head silence " +  Integer.toString(points[0]) + " is less than " + Double.toString(min_sil1_s);
        }

        double  min_sil2_s = (double)min_sil2_ms/1000.0;
        // Tail silence counts the samples from the end frame to audio_size, including any partial
        // last frame.
        if (((audio_size - points[1] * frame_size10) * 1.0 / sampleRate) <= min_sil2_s) {
            return  "tail silence is less than (" +  Integer.toString(points[1]) + ") " + Double.toString(min_sil2_s);
        }

        double  min_sil2size_s = (double)min_sil2size_ms/1000.0;
        if (((points[1] - points[0]) * frame_size10 * 1.0 / sampleRate) <= min_sil2size_s) {
            return  "speech segment is less than "+ Double.toString(min_sil2size_s);
        }

        return  "OK";
    }

    /**
     * Writes the speech start frame into points[0] and the end frame into points[1], working from
     * per-frame powers in time order. Thresholds come from the 10 frames beginning at the first
     * frame above power 1.0. A run counts as speech once it climbs from the low threshold to the
     * high one without dropping back. Ends that are not found fall back to 1 and nframes - 2.
     */
    public static void locate(double buff10[], int points[]) {
        /* 函数功能： 找出有话段的起始帧和结束帧 */
        int nframes = buff10.length;
        int flag = 0;

        if (nframes <= 0) {
            points[0] = 0;
            points[1] = 0;
            return;
        }

        // flag stays 0 when no frame exceeds 1.0, so the reference window then starts at frame 0.
        for (int ii = 0; ii < nframes; ii++) {
            if (buff10[ii] > 1.0) {
                flag = ii;
                break;
            }
        }

        // There are too few frames left for a 10-frame reference window, so the middle third is
        // returned instead; e.g. 20 frames give 6 and 12.
        if ((flag + 10) >= nframes) {
            points[0] = nframes / 3;
            points[1] = points[0] * 2;
            return;
        }

        double maxbuff10 = buff10[flag];
        double minbuff10 = buff10[flag];
        for (int ii = flag + 1; ii < (flag + 10); ii++) {
            if (buff10[ii] > maxbuff10) {
                maxbuff10 = buff10[ii];
            }
            if (buff10[ii] < minbuff10) {
                minbuff10 = buff10[ii];
            }
        }

        // Thresholds are set on amplitude, the square root of power. The low one sits 3% of the
        // way from minimum to maximum, capped at 4 times the minimum; the high one is 9 times
        // that. Both are then squared back to power. E.g. min 100 and max 1e6 give amplitudes 10
        // and 1000, a threshold of 39.7 and a high of 357.3, which are powers of about 1576 and
        // 127,663.
        double change_thr = ((Math.sqrt(maxbuff10) - Math.sqrt(minbuff10)) * 3 / 100) + Math.sqrt(minbuff10);
        change_thr = (change_thr > (Math.sqrt(minbuff10) * 4)) ? (Math.sqrt(minbuff10) * 4) : change_thr;
        double change_thr2 = 9 * change_thr;
        change_thr = change_thr * change_thr;
        change_thr2 = change_thr2 * change_thr2;

        int start = flag;
        int end = nframes - 1;

        /* 正向查找: 超过 change_thr 后连续上升到 change_thr2 的帧作为起始帧 */
        int pos = flag;
        while (pos < end) {
            while (buff10[pos] < change_thr) {
                pos++;
                if (pos >= end) {
                    break;
                }
            }
            if (pos >= end)
                break;

            // Walks the run that crossed change_thr. Falling below it restarts the search after
            // that frame, and reaching change_thr2 fixes start. A run that reaches end without
            // either leaves start at flag.
            int ii = pos;
            boolean restart = false;
            while (true) {
                if (buff10[ii] < change_thr) {
                    pos = ii + 1;
                    restart = true;
                    break;
                }
                if (buff10[ii] >= change_thr2) {
                    start = ii;
                    break;
                }
                ii++;
                if (ii >= end) {
                    break;
                }
            }
            if (restart) {
                continue;
            }
            // When the run's first frame already reaches change_thr2, start moves one frame
            // earlier.
            if (ii < nframes && ii == pos) {
                start--;
            }
            break;
        }

        /* 反向查找结束帧 */
        int stop = end;
        // Mirrors the forward search, moving backward from the last frame; stop moves one frame
        // later when the run's first frame already reaches change_thr2.
        pos = end;
        while (pos > 0) {
            while (buff10[pos] < change_thr) {
                pos--;
                if (pos <= 0) {
                    break;
                }
            }
            if (pos <= 0) {
                break;
            }

            int ii = pos;
            boolean restart = false;
            while (true) {
                if (buff10[ii] < change_thr) {
                    pos = ii - 1;
                    restart = true;
                    break;
                }
                if (buff10[ii] >= change_thr2) {
                    stop = ii;
                    break;
                }
                ii--;
                if (ii <= 0) {
                    break;
                }
            }
            if (restart) {
                continue;
            }
            if (ii > 0 && ii == pos) {
                stop++;
            }
            break;
        }

        // Results at the edges count as not found: a stop at end or at most 1 becomes nframes - 2,
        // and a start at most 1 or at end becomes 1.
        points[1] = (stop >= end || stop <= 1) ? (nframes - 2) : stop;
        points[0] = (start <= 1 || start >= end) ? 1 : start;
    }
}
