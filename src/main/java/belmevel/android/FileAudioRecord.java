/*
 * Records audio from AudioRecord into a file, normally a WAV. Calls go in order: the constructor,
 * init, start, a loop of readBuffer followed by writeBuffer, stop, and cleanUp. readBuffer and
 * writeBuffer share mBuffer and mBufferUsed, and getBufferAverage reads the same buffer to report
 * a level. With deleteOld false the file gets a header that cleanUp rewrites with the real length;
 * with deleteOld true an existing file is deleted and neither header step runs.
 */
package belmevel.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileAudioRecord {
   private AudioRecord mRecorder = null;
   String audioFile;
   boolean deleteOld;
   int audioSource;
   int sampleRateInHz;
   int channelConfig;
   int audioFormat;
   private int mBufferSize;
   private byte[] mBuffer;
   private int mBufferUsed;
   /**
    * Total bytes written by writeBuffer over the recording.
    */
   long bytesRecorded = 0;
   private DataOutputStream mDataOutStream;

   public FileAudioRecord(
         String audioFile,
         boolean deleteOld,
         int audioSource,
         int sampleRateInHz,
         int channelConfig,
         int audioFormat) {
      this.audioFile = audioFile;
      this.deleteOld = deleteOld;
      this.audioSource = audioSource;
      this.sampleRateInHz = sampleRateInHz;
      this.channelConfig = channelConfig;
      this.audioFormat = audioFormat;
   }

   public boolean init() {
      boolean outputReady = outputReady();
      // Short-circuits so no recorder is created when the output could not be opened.
      boolean audioReady = outputReady && audioReady();
      if (!(outputReady && audioReady)) {
         return false;
      }
      return true;
   }

   public boolean cleanUp() {
      releaseAudio();
      return closeOutput();
   }

   public void start() {
      mRecorder.startRecording();
   }
   public void stop() {
      mRecorder.stop();
   }

   /**
    * Fills mBuffer from the recorder and returns true only when bytes arrived; a negative count is
    * an error and zero means nothing was read.
    */
   public boolean readBuffer() {

      int size = 0;
      size = mRecorder.read(mBuffer, 0 ,mBufferSize);
          if (size < 0) {
      Log.d("xxx","FileAudioRecord read ERROR:");
              return false;
          }
          // Kept so writeBuffer writes exactly the bytes this read returned.
          mBufferUsed = size;
          if (size != 0) {
              return true;
          } else {
              return false;
          }

   }

   public boolean writeBuffer() {
      try {
         mDataOutStream.write(mBuffer, 0, mBufferUsed);
         bytesRecorded += mBufferUsed;
         // Reset so a second write without a new read writes nothing.
         mBufferUsed = 0;
         return true;
      } catch (IOException e) {
         errorlog.writelog("FileAudioRecord"+"writeBuffer---"+e);
         return false;
      }
   }

   /**
    * Finds the largest absolute sample over all mBufferSize/2 samples and returns it as a
    * percentage of 32767, plus 200 when it exceeds 30000.
    */
   public int getBufferAverage() {
      if (mBufferSize <= 0) {
         return 0;
      }
      int val;
      short maxIntensity = 0;
      for (int i = 0; i < mBufferSize/2; ++i) {
         // little-endian 16-bit sample
         val = (short) Math.abs((short) ((mBuffer[i*2+1] << 8) + (mBuffer[i*2] & 0xff)));
         if (val > maxIntensity) {
            maxIntensity = (short)val;
         }
      }
      int retIntensity = (maxIntensity > 30000)?200:0;
      // Example: a peak of 16384 gives 16384*100/32767 = 50; a peak of 31000 gives 94, plus 200,
      // so 294.
      val = maxIntensity * 100/32767;
      val = (val > 100)? 100 : val;
      retIntensity += val;

      return retIntensity;
   }

   private boolean outputReady() {
      File outputFile = new File(audioFile);
      if (outputFile.exists() && deleteOld) {
         try {
            outputFile.delete();
         } catch (Exception e) {
            errorlog.writelog("FileAudioRecord"+"outputReady---"+e);
            return false;
         }
      } else if (!outputFile.exists() && !deleteOld) {
         FileOutputStream f = null;
         try {
            f = new FileOutputStream(outputFile);
         } catch (FileNotFoundException e) {
            errorlog.writelog("FileAudioRecord"+"outputReady1---"+e);
            return false;
         }
         try {
            // Channel count is the number of set bits in the channel mask, so a stereo mask with
            // two bits gives 2.
            Utility.writeWavHeader(f, 0, sampleRateInHz, bitsPerSample(), Integer.bitCount(channelConfig));
         } catch (IOException e) {
            errorlog.writelog("FileAudioRecord"+"outputReady2---"+e);
         }
         try {
            f.close();
         } catch (IOException e) {
            errorlog.writelog("FileAudioRecord"+"outputReady3---"+e);
         }
      }
      FileOutputStream f;
      try {
         // Appends unless deleteOld is set. Audio bytes follow the header, whose lengths
         // closeOutput rewrites.
         f = new FileOutputStream(outputFile, !deleteOld);
      } catch (FileNotFoundException e) {
         errorlog.writelog("FileAudioRecord"+"outputReady4---"+e);
         return false;
      }
      mDataOutStream = new DataOutputStream(f);
      return true;
   }

   private boolean audioReady() {
      mBufferSize = AudioRecord.getMinBufferSize(
            sampleRateInHz,
            channelConfig,
            audioFormat);
      // A negative size is the error code for an unsupported rate, channel or format.
      if (mBufferSize < 0) {
         errorlog.writelog("FileAudioRecord"+"audioReady---"+mBufferSize);
         return false;
      }
      // Twice the minimum, e.g. a minimum of 4096 bytes gives 8192, used both for the recorder and
      // for each read.
      mBufferSize *= 2;
      mBuffer = new byte[mBufferSize];
      try {
         mRecorder = new AudioRecord(
               audioSource,
               sampleRateInHz,
               channelConfig,
               audioFormat,
               mBufferSize);

      } catch (Exception e) {
         errorlog.writelog("FileAudioRecord"+"audioReady---"+e);
         return false;
      }

      // Reports success only for an initialised recorder, which start() can use.
      if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
         return true;
      } else {
         return false;
      }
   }

   private void releaseAudio() {
      if (mRecorder != null) mRecorder.release();
   }

   /**
    * Only 8-bit PCM counts as 8 bits; every other format goes into the header as 16.
    */
   private int bitsPerSample() {
      return audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
   }

   private boolean closeOutput() {
      try {
         if (mDataOutStream != null)
            mDataOutStream.close();
         // The stream is closed first so all its bytes are in the file before it is measured; data
         // length is file length minus 44 header bytes, so an 88244-byte file gives 88200.
         if (mDataOutStream != null && !deleteOld) {
            RandomAccessFile wav = new RandomAccessFile(audioFile, "rw");
            Utility.writeWavHeader(wav, wav.length() - 44, sampleRateInHz, bitsPerSample(), Integer.bitCount(channelConfig));
            wav.close();
         }
         return true;
      } catch (IOException e) {
         errorlog.writelog("FileAudioRecord"+"closeOutput---"+e);
         return false;
      }
   }
}
