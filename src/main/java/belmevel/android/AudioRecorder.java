/*
 * Wraps one FileAudioRecord as a shared singleton that records PCM audio into a file. Call init
 * first to build the recorder for a path, then call startRecord. startRecord runs an AsyncTask
 * that reads buffers and appends them to the file, and passes each buffer's average level to the
 * listener. stopRecord sets a volatile flag that the task's loop checks, and the listener is told
 * true when recording starts and false when the task ends. samplesRecorded measures how much the
 * file has grown against StaticConfig.oldwavlength.
 */
package belmevel.android;

import android.media.AudioFormat;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class AudioRecorder {
    private AudioRecordListener mListener = null;
    /**
     * Written on the caller's thread and read by the background loop, so volatile makes the stop
     * visible there.
     */
    private volatile boolean mIsStopped = false;
    private FileAudioRecord mRecorder;
    private static AudioRecorder sInstance;
    //录制音频名称  new File(name)
    private File currectsSessonname = null;

    private AudioRecorder() {

    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static AudioRecorder getInstance() {
        if (null == sInstance) {
            sInstance = new AudioRecorder();
        }
        return sInstance;
    }

    public void init(String fullPath, boolean append, int sampleRateInHz,
                     int channelIn) {
        // Stops and cleans up any earlier recorder before it is replaced.
        release();
        // The audio format is fixed to the CHANNEL_IN_MONO and ENCODING_PCM_16BIT constants, and
        // append is passed through to FileAudioRecord.
        mRecorder = new FileAudioRecord(fullPath, append, channelIn,
                sampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        currectsSessonname = new File(fullPath);
    }

    public void release() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.cleanUp();
            } catch (Exception e) {
                errorlog.writelog("audiorecordrelease---" + e);
            }
        }
    }

    public void startRecord() {
        // Only if FileAudioRecord.init() returns true is the flag cleared, the listener told true
        // and the task started.
        if (mRecorder.init()) {
            mIsStopped = false;
            updateState(true);
            new RecordTask().execute();
        }
    }

    public void stopRecord() {
        try {
            // The flag is set before stop() so the loop exits at its next check even if stop()
            // throws.
            mIsStopped = true;
            mRecorder.stop();
        } catch (Exception e) {
            errorlog.writelog("audiorecorderstopRecord---" + e);
        }
    }

    //返回本次录制写入文件的字节数。
    public long samplesRecorded() {
        if (mRecorder != null) {
            Log.d("xxx", "samplesRecorded: " + mRecorder.bytesRecorded);
            Log.d("xxx", "currectsSessonname.length(): " + currectsSessonname.length());
            Log.d("xxx", "StaticConfig.oldwavlength: " + StaticConfig.oldwavlength);
            Log.d("xxx", "length: " + (currectsSessonname.length() - StaticConfig.oldwavlength));
            // Counts file bytes rather than bytesRecorded, which is only logged: a 10,000-byte
            // file with oldwavlength 4,000 gives 6,000.
            return currectsSessonname.length() - StaticConfig.oldwavlength;
        } else {
            return 0;
        }
    }

    /**
     * 设置录音监听器
     *
     * @param audioRecordListener 音频录制监听器
     */
    public void setListener(AudioRecordListener audioRecordListener) {
        mListener = audioRecordListener;
    }

    //如果mlistener(监听器)不为空的话,就把size传递进去.
    private void updateValue(Object size) {
        if (null != mListener) {
            mListener.onValueUpdated(size);
        }
    }

    //如果mListener(监听器)不为空的话，就把is传递进去.
    private void updateState(boolean is) {
        if (null != mListener) {
            mListener.onStateChanged(is);
        }
    }

    public interface AudioRecordListener {
        void onValueUpdated(Object size);

        void onStateChanged(boolean is);
    }

    //异步线程执行录音任务.
    private class RecordTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Holds the recorder in a local variable, so a later init that replaces the field does
            // not switch recorders in the middle of the loop.
            FileAudioRecord audioRecord = mRecorder;
            audioRecord.start();

            audioRecord.readBuffer();
            // The loop ends on a stop or when readBuffer returns false. The flag is checked again
            // after the read, so a buffer read just as the stop arrives is not written.
            while (!mIsStopped && audioRecord.readBuffer()) {
                if (mIsStopped) {
                    break;
                }
                audioRecord.writeBuffer();
                // publishProgress hands the level to onProgressUpdate on the main thread, which
                // calls updateValue.
                publishProgress(audioRecord.getBufferAverage());
            }
            audioRecord.cleanUp();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the loop and cleanUp have finished.
            updateState(false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            updateValue(values[0]);
        }
    }

}
