/*
 * Runs the audio quality check on the take just recorded and picks the next recording step. If the
 * result is "OK", control moves to RecordStepSave; otherwise the result text is stored on the
 * session and control moves to RecordStepDelay. The only state shared with other steps is the
 * session and the RecordController singleton.
 */
package belmevel.android;

import android.util.Log;

import belmevel.android.common.fileDir;

import java.io.File;

public class RecordStepValidate extends RecordStep {
	private long mStartOffset = 0;
	private long mEndOffset = 0;
	private boolean isSkipText = false;

	public RecordStepValidate(Session session, long start_offset,
			long end_offset, boolean isSkip) {
		super(session);
		mStartOffset = start_offset;
		mEndOffset = end_offset;
		isSkipText = isSkip;
	}

	@Override
	public void doWork() {
		String ret = "unknown";
		long starttime = System.currentTimeMillis();
		// Moves the check start forward by sampleRate * channels / 2. For example, at 16000 Hz
		// mono that adds 8000 to the start offset.
		long start = mStartOffset + session.getSampleRate()
				* session.getChannels() / 2;
		long end = mEndOffset;
		// In aio mode the offsets are counted from the end of the stored aio length, so they are
		// shifted to index into the whole temp file.
		if (session.isAioMode()) {
			start += session.getAioLength();
			end += session.getAioLength();
		}
		// If this call throws, ret stays "unknown", which is not "OK", so the take goes down the
		// delay path.
		try {
			ret = checkWave3.isPcmOK(session.getTemFile(), start, 0,
					session.getMinSnr(), session.getHeadSilence(),
					session.getTailSilence(), session.getMinSpeechSegment(),
					0.0, session.getSampleRate(), session.getChannels(),
					session.getCheckCliprate(), session.getCheckHead_Tail(),
					session.getCheckSnr());
		} catch (Exception e) {
			errorlog.writelog("rexordstepvalidatedowork---" + e);
		}
		Log.d("xxx", "finish check wave, ret: " + ret + " take time:"
				+ (System.currentTimeMillis() - starttime));
		errorlog.writelog("pcmQuality---" + ret);
		// From the second item on in aio mode, a missing segment file replaces the check result
		// with the a102 message, so the take is not saved.
		if (session.getCurNumber() >= 1 && session.isAioMode()) {
			String segpath = fileDir.SESSIONS_DIR + "/"
					+ session.getSessionId() + "/"
					+ session.getSessionId().replace(".txt", "")
					+ StaticConfig.AIO_SEG_FILE;
			File segf = new File(segpath);
			if (!segf.exists()) {
				ret = StaticConfig.langMap.get("a102") + "a102-999";
			}
		}
		if (ret.equalsIgnoreCase("OK")) {
			// The skip counter is reset only when this take was not a skipped text.
			if (!isSkipText) {
				StaticConfig.skipCount = 0;
			}
			// The save step gets the unshifted offsets; Session.saveOutput adds the aio length
			// itself.
			RecordController.getInstance().setStep(
					new RecordStepSave(session, mStartOffset, mEndOffset,
							isSkipText));
		} else {
			session.setLastRecordInfo(ret);
			RecordController.getInstance().setStep(new RecordStepDelay(session));
		}
	}
}
