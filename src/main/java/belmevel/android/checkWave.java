/*
 * Screens a 16-bit little-endian PCM recording as a speech sample. isPcmOK reads a raw byte range,
 * with rate and channel count given by the caller, and returns "OK" or a reason. isWaveformOK
 * reads a whole file with a 44-byte WAV header, takes rate and channels from that header and
 * returns a boolean. Both run the same pipeline over 10 ms frames of channel 0: clip rate, a
 * noise-floor SNR and peak levels are checked first. Then locate finds the speech start and end,
 * so head silence, tail silence and speech length can be tested; getEnergy gives locate its
 * per-window level.
 */
package belmevel.android;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Only static methods; no state is kept between calls.
 */
class checkWave {
    /**
     * Checks bytes offsetst up to offsetend. The limits are a clip percentage, an SNR in dB and
     * durations in ms; sample is the rate in Hz and chan the interleave count. Returns "OK", or
     * the message of the first check that fails.
     */
    public static String isPcmOK(String szFilePath, long offsetst, long offsetend,
                                 double snrMin, int headSilenceMs, int tailSilenceMs,
                                 int speechSegmentMs, double clipRateMax, int sample, int chan){
        if (szFilePath==null) return "no file name";
        File pWavefd = new File(szFilePath);
        if (!pWavefd.exists()) {
            Log.d("xxx", "isPcmOk!pWavefd.exists()");
            return "no file";
        }else{
            int nFileLength = (int)pWavefd.length();
            if (nFileLength < offsetend) {
                Log.d("xxx", "isPcmOk nFileLength < offsetEnd ");
                return "Lengh incorrect";
            }
            int size = (int) (offsetend - offsetst);
            // The cap on the range is 1800044 bytes, which is about 56 s of 16 kHz mono 16-bit
            // audio.
            if (size > 1800000+44) {
                Log.d("xxx", "isPcmOknFileLength > 10800044 ");
                return "Too long";
            }

            byte[] sData =null;
            FileInputStream fis = null;
            try {

                fis = new FileInputStream(pWavefd);
                fis.skip(offsetst); //跳到起始偏移
                sData = new byte[size];
                int haveReaded = 0;

                // read may return fewer bytes than asked, so the loop keeps reading until size
                // bytes are in sData.
                haveReaded = fis.read(sData);
                while(size-haveReaded>0)
                {//有剩余没读完接着读数据
                    haveReaded += fis.read(sData,haveReaded,size-haveReaded);
                }
                fis.close();
            }catch(Exception e) {
                // Every failure while opening or reading ends in "File error". If close itself
                // fails, that exception is logged along with the original one.
                if (fis!=null) {
                    try {
                        fis.close();
                        return "File error";
                    }catch (IOException ioe){
                        errorlog.writelog("checkwaveisPcmOK---" + ioe);
                    }
                }
                errorlog.writelog("checkwaveisPcmOK2---" + e);
                return "File error";
            }
            //转成数字
            int i=0;
            //新增加一个缓存区域防止from-to溢出
            short[] sShortData = new short[(size/2)-2-20+1];
            for (i=0; i<((size/2)-2-20);i+=1) {
                // The low byte comes first, and masking with 0xFF stops sign extension; the cast
                // to short restores the sign. For example, bytes 0x00,0x80 become -32768.
                sShortData[i] = (short)(((sData[i+i] & 0xFF)+((sData[i+i+1] & 0xFF)<<8)));
            }
            sShortData[(size/2)-2-20]=0;
            int from = 0;
            int to = from + ((size/2)-2-20);
            // to is now a count of per-channel frames, and sample position ppos is read at
            // sShortData[ppos*chan], so only channel 0 is examined.
            to /= chan;
            final int FRAME_MS = 10;
            // 10 ms of samples, so 16000 Hz gives frmlen 160.
            int frmlen = (int) ((FRAME_MS / 1000.0) * sample);
            // Calculate frame number.
            int frmnum = (int) ((((double) (to - from)) * 100) / frmlen) + 10;
            double snr;
            double cliprate;
            double[] fenergy = new double[frmnum];
            for (int a = 0; a < frmnum; a++)
                fenergy[a] = 0.0;
            int first_frame = from;
            // last_frame counts the complete frames and bias the leftover samples. For example,
            // to=16050 with frmlen 160 gives 100 frames and bias 50.
            int last_frame = (int) Math.floor((double) (to - from) / frmlen);
            int num_frames = last_frame - first_frame;
            int bias = (to - from) % frmlen;
            int nn = 0;

            int volume = 0;
            double mean = 0.0;
            short minval;
            int clipcount1 = 0;
            int clipcount2 = 0;
            short maxval;
            // Counts consecutive samples at or beyond ±32256; a sample counts as clipped only from
            // the second of a run. A run of three therefore adds 2, and a run of one adds nothing.
            int btKeepClip = 0;
            // The first pass gathers the sample count, sum, min, max and clip counts over every
            // frame, the partial tail included. The frame energies it stores are overwritten by
            // the second pass.
            for (minval = maxval = 0; (first_frame + nn) * frmlen <= to; nn++) {
                int counter = 0;
                int ppos = 0;
                double energy = 0.0;

                while (counter < frmlen && ppos < to) {
                    ppos = (first_frame + nn) * frmlen + counter;
                    volume++;
                    energy += sShortData[ppos * chan]*sShortData[ppos * chan];
                    mean += sShortData[ppos * chan];
                    if (maxval < sShortData[ppos * chan])
                        maxval = sShortData[ppos * chan];
                    if (minval > sShortData[ppos * chan])
                        minval = sShortData[ppos * chan];
                    if (sShortData[ppos * chan] >= 32000 + 256) {
                        btKeepClip++;
                        if (btKeepClip >= 2)
                            clipcount1++;
                    } else if (sShortData[ppos * chan] <= -32000 - 256) {
                        btKeepClip++;
                        if (btKeepClip >= 2)
                            clipcount2++;
                    } else {
                        btKeepClip = 0;
                    }
                    counter++;
                }

                // Only frames ending before to-bias, which are the num_frames complete frames, get
                // an fenergy slot.
                if (ppos < (to - bias))
                    fenergy[nn] = energy / frmlen;
            }

            if (volume != 0) {
                mean = mean / (double) volume;
            } else {
                mean = 0.0;
            }

            // Percentage of examined samples that are clipped. When volume is 0 this is NaN, but
            // it is reset below because num_frames is then also 0.
            cliprate = (double) ((clipcount1 + clipcount2) * 100) / (double) volume;

            // Recomputes each complete frame's energy around the mean. A DC offset would otherwise
            // raise every frame, the quiet ones included.
            for (nn = 0; (first_frame + nn) * frmlen <= to; nn++) {
                double energy = 0.0;
                int counter = 0;
                int ppos = 0;
                while (counter < frmlen && ppos < to) {
                    ppos = (first_frame + nn) * frmlen + counter;
                    energy += (sShortData[ppos * chan] - mean) * (sShortData[ppos * chan] -mean);
                    counter++;
                }

                if (ppos < (to - bias))
                    fenergy[nn] = energy / frmlen;
            }
            // Sorts the full frames, which the noise floor is taken from.
            Arrays.sort(fenergy, 0, num_frames);

            // energy_all sums every complete frame, and min_energy sums the quietest 5% in whole
            // frames after the sort.
            double energy_all = 0.0;
            double min_energy = 0.0;
            for (int a = 0; a < num_frames; a++) {
                energy_all += fenergy[a];
                if (a < 5 * num_frames / 100)
                    min_energy += fenergy[a];
            }

            double MIN_Q = 1e-8;
            if (5 * num_frames / 100 != 0) {
                // SNR in dB is the mean frame energy over the mean of the quietest 5%, with MIN_Q
                // keeping both terms non-zero. For example, 1000 frames use the 50 quietest; a
                // mean of 1e6 over a floor of 1e4 gives 20 dB.
                snr = 10 * Math.log10((MIN_Q + (energy_all / num_frames))
                        / (MIN_Q + (min_energy / (5 * num_frames / 100))));
            } else {
                snr = 0;
            }

            // Fewer than 20 complete frames leave the 5% count at zero, so snr is 0. With no
            // complete frames the peaks and clip rate are zeroed as well, so the input fails at
            // the snr or peak-to-peak test.
            if (5 * num_frames / 100 == 0) {
                if (num_frames != 0) {

                    snr = 0.0;
                } else {

                    minval = maxval = 0;
                    snr = cliprate = 0.0;
                }
            }
            // The tests run in a fixed order, and only the first failure is reported.
            if (cliprate > clipRateMax) {
                System.out.println("cliprate "
                        + Double.toString(cliprate));
                return "cliprate " + Double.toString(cliprate);
            }
            else if (snr < snrMin) {
                System.out.println("snr: " + Double.toString(snr) + " < " + snrMin);
                return "snr: "+ Double.toString(snr) + " < " + snrMin;
            }
            else if ((maxval - minval) < 3000) {
                System.out.println("speech is noisy. ");
                return "speech is noisy.";
            }
            else if ((maxval > Math.abs(minval)?maxval:Math.abs(minval))<2000) {
                System.out.println("speech is silent. ");
                return "speech is silent.";
            }

            int ret_array[] = {0,0};
            // locate writes speech start and end as per-channel sample indices into ret_array.
            locate(sShortData, to, sample, chan, ret_array);

            if (ret_array[0] >=  ret_array[1]) {
                System.out.println("no speech .");
                return "no speech.";
            } else {
                // 头部静音需大于阈值
                double duration = sample;
                // Sample indices divided by the rate give seconds. For example, a start of 8000 at
                // 16000 Hz is 0.5 s, which passes a 300 ms limit.
                double head_silence = (double) ret_array[0] / duration;
                double threshold = (headSilenceMs) / 1000.0;
                // The silence must be strictly longer than the limit; an equal value fails.
                if (head_silence * 1.0 <= threshold) {
                    System.out.println("head silence " + Integer.toString(ret_array[0])
                            + " is less than " + Double.toString(threshold));
                    return "head silence " + Integer.toString(ret_array[0])
                            + " is less than " + Double.toString(threshold);
                }
                // 尾部静音需大于阈值
                double tail_silence = (double) (((to-from) - ret_array[1])) / duration;
                // Tail silence counts the samples from the speech end up to to.
                threshold = (tailSilenceMs) / 1000.0;
                if (tail_silence * 1.0 <= threshold) {
                    System.out.println("tail silence is less than "
                            + Double.toString(threshold));
                    return "tail silence is less than " + Double.toString(threshold);
                }
                // 语音长度需大于阈值
                double speech_duration = (double) ((ret_array[1]) - ret_array[0]) / duration;
                // Speech length runs from start to end in seconds and must exceed speechSegmentMs.
                threshold = (speechSegmentMs) / 1000.0;
                if (speech_duration * 1.0 <= threshold) {
                    System.out.println("speech segment is less than "
                            + Double.toString(threshold));
                    return "speech segment is less than " + Double.toString(threshold);
                }
            }
            return "OK";

        }
    }


    /**
     * Returns true only when every check passes. A missing or short file, a header mismatch, a
     * read error or a failed check returns false, while files over 10800044 bytes return true
     * without any analysis.
     */
    public static boolean isWaveformOK(String szFilePath,
                                       double snrMin,
                                       double headSilenceMs,
                                       double tailSilenceMs,
                                       double speechSegmentMs,
                                       double clipRateMax) {
        if (szFilePath==null) return false;
        File pWavefd = new File(szFilePath);
        if (!pWavefd.exists()) {
            return false;
        }
        int size = (int)pWavefd.length();
        byte[] sData =null;
        // A file of 44 bytes or less holds nothing after the header.
        if (size<=44) {
            return false;
        }
        else if (size>10800044) {
            return true;
        }
        FileInputStream fis = null;
        byte[] waveHeader;
        try {
            fis = new FileInputStream(pWavefd);
            int waveLen = size-44;
            int haveReaded = 0;
            waveHeader = new byte[44];
            // Requires "RIFF" at bytes 0 to 3 and 16 bits per sample at bytes 34 and 35, the
            // canonical header layout. Samples are assumed to start at byte 44.
            if (fis.read(waveHeader, 0, 44)!=44) {
                fis.close();
                return false;
            }
            if ( (waveHeader[0]!='R') || (waveHeader[1]!='I') || (waveHeader[2]!='F') || (waveHeader[3]!='F') ) {
                fis.close();
                return false;
            }
            if ( (waveHeader[34]!=16) || (waveHeader[35]!=0) ) {
                fis.close();
                return false;
            }
            sData = new byte[waveLen];
            haveReaded = fis.read(sData);
            while(waveLen-haveReaded>0)
            {//有剩余没读完接着读数据
                haveReaded += fis.read(sData,haveReaded,waveLen-haveReaded);
            }
            fis.close();
        }
        catch(Exception e) {
            if (fis!=null) {
                try{
                    fis.close();
                }
                catch (IOException ioe){
                    errorlog.writelog("checkwaveisWaveformOK---" + e);
                }
            }
            return false;
        }
        //转成数字
        int i=0;
        // (size/2)-22 samples equals waveLen/2 when size is even.
        short[] sShortData = new short[(size/2)-2-20+1];
        for (i=0; i<((size/2)-2-20);i+=1) {
            sShortData[i] = (short)(((sData[i+i] & 0xFF)+((sData[i+i+1] & 0xFF)<<8)));
        }
        sShortData[(size/2)-2-20]=0;
        int rateByte0 = (waveHeader[24]&0xFF);
        int rateByte1 = (waveHeader[25]&0xFF);
        int rateByte2 = (waveHeader[26]&0xFF);
        int rateByte3 = (waveHeader[27]&0xFF);
        // The rate is a little-endian int at bytes 24 to 27; for example, 0x80,0x3E,0,0 gives
        // 16000.
        final int sample = rateByte0+(rateByte1<<8)+(rateByte2<<16)+(rateByte3<<24);

        // The channel count is a little-endian short at bytes 22 and 23.
        int channels = (waveHeader[22]&0xFF)+((waveHeader[23]&0xFF)<<8);

        final double MIN_Q = 1e-8;
        final int FRAME_MS = 10;//frame step milliseconds
        int from = 0;
        int to = from + ((size/2)-2-20);

        to /= channels;

        int frmlen = (int) ((FRAME_MS / 1000.0) * sample);
        // Calculate frame number.
        int frmnum = (int) ((((double) (to - from)) * 100) / frmlen) + 10;
        double snr;
        double cliprate;
        int volume;      //number of sampling points
        double mean;
        short minval, maxval;

        double[] fenergy = new double[frmnum];
        for (int a = 0; a < frmnum; a++)
            fenergy[a] = 0.0;

        //First calculate the energy value without subtracting the DC component

        int counter = 0;     //counter, the total number of samples per frame
        int clipcount1 = 0;  //positive clip number
        int clipcount2 = 0;  //negative clip number
        int btKeepClip=0;     //Whether continuous clip
        int nn = 0;         //Loop variable
        int first_frame = from;
        int ppos = first_frame;
        double energy = 0.0;
        //Step 1: total energy, average, maximum, minimum, clip frequency
        volume = 0;
        mean = 0.0;
        maxval = minval = 0;
        int last_frame = (int) Math.floor((double) (to - from) / frmlen);
        int num_frames = last_frame - first_frame;
        int bias = (to - from) % frmlen;
        for (nn = 0; (first_frame + nn) * frmlen <= to; nn++) {
            counter = 0;
            ppos = 0;
            energy = 0.0;
            while (counter < frmlen) {
                // Tests ppos against to before ppos is set for this sample, which matches the loop
                // condition in isPcmOK.
                if (ppos >= to)
                    break;
                ppos = (first_frame + nn) * frmlen + counter;
                ++volume;
                energy += (sShortData[ppos * channels]) * (sShortData[ppos * channels]);
                mean += (sShortData[ppos * channels]);
                if (maxval < sShortData[ppos * channels])
                    maxval = sShortData[ppos * channels];
                if (minval > sShortData[ppos * channels])
                    minval = sShortData[ppos * channels];
                //Check for clipping
                if (sShortData[ppos * channels] >= 32000+256) {
                    btKeepClip++;
                    if (btKeepClip >= 2)clipcount1++;
                } else {
                    if (sShortData[ppos * channels]<= -32000-256) {
                        btKeepClip++;
                        if(btKeepClip>=2)clipcount2++;
                    } else {//not broke out by clip
                        btKeepClip=0;
                    }
                }
                ++counter;
            }
            // When the last frame of data is less than one frame, the last frame is not calculated.
            if (ppos < (to - bias))
                fenergy[nn] = energy / frmlen;
        }
        if (volume != 0) {
            mean = mean /(double) volume;
        } else {
            mean = 0.0;
        }
        // A percentage of examined samples, reset to 0 below when there are no complete frames.
        cliprate = ((clipcount1 + clipcount2) * 100)/(double) volume;

        //Step 2: energy with the mean removed
        for (nn = 0; (first_frame + nn) * frmlen <= to; nn++) {
            energy = 0.0;
            counter = 0;
            ppos = 0;
            while (counter < frmlen) {
                if (ppos >= to)
                    break;
                ppos = (first_frame + nn) * frmlen + counter;
                energy += (sShortData[ppos * channels] - mean) * (sShortData[ppos * channels] -mean);
                ++counter;
            }
            // When the last frame of data is less than one frame, the last frame is not calculated.
            if (ppos < (to - bias))
                fenergy[nn] = energy / frmlen;
        }
        Arrays.sort(fenergy, 0, num_frames);
        double energy_all = 0.0;
        double min_energy = 0.0;
        for (int a = 0; a < num_frames; a++) {
            energy_all += fenergy[a];
            if (a < 5 * num_frames / 100)
                min_energy += fenergy[a];
        }
        if (5 * num_frames / 100 != 0) {
            snr = 10 * Math.log10((MIN_Q + (energy_all / num_frames))
                    / (MIN_Q + (min_energy / (5 * num_frames / 100))));
        } else {
            snr = 0;
        }
        if (5 * num_frames / 100 == 0) {
            if (num_frames != 0) {
                snr = 0.0;
            } else {
                minval = maxval = 0;
                snr = cliprate = 0.0;
            }
        }

        // Same test order and limits as isPcmOK, but without messages.
        if (cliprate > clipRateMax)
            return false;
        else if (snr < snrMin)
            return false;
        else if ((maxval - minval) < 3000) {
            return false;
        }
        else if ((maxval > Math.abs(minval)?maxval:Math.abs(minval))<2000) {
            return false;
        }
        //Speech preprocessing and detection of effective speech by short-term energy using time domain detection
        int ret_array[] = {0,0};
        locate(sShortData, to, sample, channels, ret_array);// the last parameter receives the speech start and end
        if (ret_array[0] >=  ret_array[1]) {
            return false;
        }
        else {
            // 头部静音需大于阈值
            double duration = sample;
            double head_silence = (double) ret_array[0] / duration;

            // The thresholds are in ms and the lengths in seconds, so each is divided by 1000 as
            // isPcmOK does.
            if ((head_silence * 1.0) <= headSilenceMs / 1000.0)
                return false;
            // 尾部静音需大于阈值
            double tail_silence = (double) (((to-from) - ret_array[1])) / duration;
            if ((tail_silence * 1.0) <= tailSilenceMs / 1000.0)
                return false;
            // 语音长度需大于阈值
            double speech_duration = (double) ((ret_array[1]) - ret_array[0]) / duration;
            if ((speech_duration * 1.0) <= (speechSegmentMs / 1000.0))
                return false;
        }
        return true;
    }
    /**
     * Finds where speech starts and ends in samples 0 to len-1 of channel 0, writing start into
     * ret_array[0] and end into ret_array[1]. It scores 10 ms windows by level, then sets a low
     * and a high threshold from ten windows. A speech edge is a run of windows above the low
     * threshold that reaches the high one, searched inward from each end. Short input falls back
     * to one third and two thirds of len.
     */
    public static void locate(short[] signal, int len, int sample, int channels, int ret_array[])
    {
        if (len <= 0) {
            ret_array[0] = 0;
            ret_array[1] = 0;
            return;
        }

        // Windows are 10 ms long, and frm_offset is half a window rounded down by both branches.
        int WIN_LEN = sample / 100;

        int i = 0;
        int j = 0;
        int s0, s1;
        int e1, e2, e3;

        int frm_offset, frm_num;

        int[] cmpEnergy;

        if (WIN_LEN % 2 == 0)
            frm_offset = WIN_LEN / 2;
        else
            frm_offset = (WIN_LEN - 1) / 2;

        // Below eleven windows the fallback split is used; at 16 kHz that means len under 1760.
        if (len < 11 * WIN_LEN) {
            ret_array[0] = len / 3;
            ret_array[1] = ret_array[0] * 2;
            return;
        }

        // Counts windows centred every WIN_LEN samples from 0 up to about len. For example, len
        // 16000 with WIN_LEN 160 gives 15920/160 with remainder 80, so 101 windows.
        if ((len - frm_offset) % WIN_LEN == 0)
            frm_num = ((len - frm_offset) / WIN_LEN) + 1;
        else
            frm_num = ((len - frm_offset) / WIN_LEN) + 2;

        cmpEnergy = new int[frm_num];
        for (i = 0; i < frm_num; i++) {
            s0 = i * WIN_LEN;
            // Each window is centred on i*WIN_LEN; getEnergy clips the first and last windows at
            // the signal edges.
            cmpEnergy[i] = getEnergy(signal, len, s0 - frm_offset, s0 + frm_offset,
                    channels);
        }

        // First frame with energy, or 0 if there is none.
        for (i = 0; i < frm_num; i++) {
            if (cmpEnergy[i] > 0)
                break;
        }
        if (i >= frm_num)
            i = 0;
        s0 = i;
        // Ten windows after s0 are needed to set the thresholds; otherwise the fallback split is
        // used.
        if (s0 + 10 >= frm_num) {
            ret_array[0] = len / 3;
            ret_array[1] = ret_array[0] * 2;
            return;
        }
        // Thresholds from the maximum and minimum of the next ten frames.
        e2 = cmpEnergy[s0];
        e1 = e2;
        s1 = s0 + 10;
        for (j = s0 + 1; j < s1; j++) {
            if (cmpEnergy[j] > e2) {
                e2 = cmpEnergy[j];
            }
            if (cmpEnergy[j] < e1) {
                e1 = cmpEnergy[j];
            }
        }
        // The low threshold is the minimum plus 3% of the range, capped at four times the minimum;
        // the high threshold is nine times that. For example, min 10 and max 1010 give 40 and 360.
        // A minimum of 0 makes both thresholds 0.
        e2 = (e2 - e1) * 3 / 100 + e1;
        e3 = e1 * 4;
        e2 = e2 < e3 ? e2 : e3;
        e3 = e2 * 9;

        // Front end: first run above e2 that reaches the high threshold e3.
        int last = frm_num - 1;
        int start_frm = s0;
        i = s0;
        // A run that drops below low before reaching high is skipped, and the search restarts
        // after it. If no run reaches high, start_frm stays s0.
        while (i < last) {
            while (i < last && cmpEnergy[i] < e2)
                i++;
            if (i >= last)
                break;
            j = i;
            boolean dropped = false;
            while (true) {
                if (cmpEnergy[j] < e2) {
                    i = j + 1;
                    dropped = true;
                    break;
                }
                if (cmpEnergy[j] >= e3) {
                    start_frm = j;
                    break;
                }
                if (++j >= last)
                    break;
            }
            if (dropped)
                continue;
            // When the run's first window is already above high, the start moves back one window.
            if (j < frm_num && j == i)
                --start_frm;
            break;
        }

        // Back end: the same search from the last frame backwards.
        i = last;
        int end_frm = i;
        while (i > 0) {
            while (i > 0 && cmpEnergy[i] < e2)
                i--;
            if (i <= 0)
                break;
            int seg_end = i;
            boolean dropped = false;
            // Walks backward from the run's last window. end_frm becomes the first window reached
            // at or above high, or stays last if none is.
            while (true) {
                if (cmpEnergy[i] < e2) {
                    dropped = true;
                    break;
                }
                if (cmpEnergy[i] >= e3) {
                    end_frm = i;
                    break;
                }
                if (--i <= 0)
                    break;
            }
            if (dropped) {
                --i;
                continue;
            }
            // When the run's last window is already above high, the end moves forward one window.
            if (i > 0 && i == seg_end)
                ++end_frm;
            break;
        }

        // End windows at the edges become frm_num-2, and start windows at the edges become 1. Both
        // are turned into sample indices, clamped to len-1 at the end and replaced by len/4 at the
        // start if out of range.
        s0 = end_frm >= last || end_frm <= 1 ? frm_num - 2 : end_frm;
        s1 = (start_frm <= 1 || start_frm >= last ? 1 : start_frm) * WIN_LEN;
        ret_array[0] = s1 >= len ? len / 4 : s1;
        s1 = s0 * WIN_LEN;
        ret_array[1] = s1 >= len ? len - 1 : s1;
    }
    /**
     * Returns the truncated square root of the summed squares of channel 0, divided by the full
     * requested width end-st+1. Positions are clamped to 0 and len-1, and an empty or reversed
     * range gives 0.
     */
    public static int getEnergy(short[] samples, int len, int st, int end, int channels) {
        if (st >= end)
            return 0;

        int count = len;

        double real_av;
        // The divisor keeps the full width even when the range is clipped, so edge windows score
        // lower than interior ones.
        double coef = 1.0 / (end - st + 1);

        int pos0 = st;
        int pos1 = end;

        if (pos0 < 0)
            pos0 = 0;

        if (pos1 >= count)
            pos1 = count - 1;

        real_av = 0.0;
        // pos1 itself is excluded. For example, st=-80 and end=80 sum samples 0 to 79 and divide
        // by 161.
        for (int i = pos0; i <= pos1 - 1; i++) {
            real_av += (samples[i * channels] * samples[i * channels]) * coef;
        }

        return (int) (java.lang.Math.sqrt(real_av));
    }

}
