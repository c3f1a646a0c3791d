/*
 * Keeps the state of one recording session: its directory under the sessions directory, a string
 * config map saved to a file there, the matching Script, and counters for the current and finished
 * items. The constructor creates the directory and loads the saved config, and setConfig replaces
 * the map; both re-derive the counters and the script from the map. saveOutput stores each
 * accepted take, advances the counters, saves the config and reports progress to the listener
 * through goNext. The other getters turn config strings into recording parameters, some with
 * defaults for missing or unparsable values.
 */
package belmevel.android;

import android.media.MediaRecorder;
import android.util.Log;

import belmevel.android.common.fileDir;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Session {

	public static final String AIOLENGTH = "aiolength";
	public static final String ALLOWSKIP = "allowskip";
	public static final String AUDIOSOURCE = "audiosource";
	public static final String AUTODETECT = "autodetect";
	public static final String BATTERYLEVEL = "batterylevel";
	public static final String CHANNELNUM = "channelnum";
	public static final String CHANNELS = "channels";
	public static final String CHECK_CLIPRATE = "check_cliprate";
	public static final String CHECK_HEAD_TAIL = "check_head_tail";

	public static final String CHECK_SNR = "check_snr";

	public static final String COMPLETE = "complete";
	public static final String CONTINENT = "region";
	public static final String HEADSILENCE = "headsilence";
	public static final String MINSPEECHSEGMENT = "minspeechsegment";

	public static final String DEVICEMODEL = "devicemodel";
	public static final String ENVIRONMENT = "environment";
	public static final String MONITOR = "monitor";
	public static final String RECMODE = "recmode";
	public static final String REGION = "city";
	public static final String SAMPERATE = "samplerate";
	public static final String SCRIPT = "script";
	public static final String SNR = "snr";
	public static final String TAILSILENCE = "tailsilence";
	public static final String TOTAL = "total";
	public static final String SYSTEMLUNCHTIME = "systemlunchtime";
	public static final String NATIONALITY = "nationality";
	public static final String mIDcardnum = "IDcard";
	public static final String EMAIL = "email";
	public static final String QQ = "qq";
	public static final String NAME = "Name";
	public static final String UID = "Uid";
	public static final String GENDER = "gender";
	public static final String TEL = "tel";
	public static final String TIME = "time";
	public static final String AGE = "age";

	private File mSessionDir;
	private String mSessionId;
	/**
	 * Count of completed items, saved as COMPLETE; on load the cursor starts here.
	 */
	private int mFinishedNumber = 0;
	/**
	 * Index of the current item into the script rows.
	 */
	private int mCurNumber = 0;
	/**
	 * Set from TOTAL, then replaced by the script's row count whenever the script is found.
	 */
	private int mTotalNumber = 0;
	private Script mScript;
	private String mLastRecordInfo = "";
	private SessionListener mListener;
	/**
	 * Stays null when storage was not ready at construction, until setConfig supplies a map; the
	 * getters read it directly.
	 */
	private Map<String, String> mConfig;
	private static DeleteFiles mDeleteTool = new DeleteFiles();
	/**
	 * Size of the temp file as of the last loadAioLength. In aio mode it is added to per-take
	 * offsets.
	 */
	private long mAioLength = 0;
	private boolean isAllowSkip = false;

	public interface SessionListener {
		public void onInfoUpdate();

		public void onFinished();
	}

	/**
	 * If the sessions directory or the session directory cannot be made, no config is loaded.
	 */
	public Session(String session_id) {
		mSessionId = session_id;
		if (storageReady()) {
			loadSessionConfig();
		}
	}

	/**
	 * Always returns true; the counters and the script are re-read from the new map.
	 */
	public boolean setConfig(Map<String, String> config) {
		mConfig = config;
		readSessionState();
		return true;
	}

	public Boolean saveOutput(String tmp_path, long start_offset,
			long end_offset, boolean isValidate) {
		boolean ret = false;
		if (null == mScript) {
			return ret;
		}
		if (isAioMode()) {
			// Strips a suffix as long as AIO_OUT_FILE from the directory name (which is the
			// session id) to get the base name of the segment file.
			String name = this.mSessionDir.getName().substring(0,
					mSessionDir.getName().length()
							- StaticConfig.AIO_OUT_FILE.length());
			String seg_path = this.mSessionDir.getAbsolutePath() + "/" + name
					+ StaticConfig.AIO_SEG_FILE;
			// A validate save writes a zero-length entry and does not shift by the aio length.
			if (isValidate) {
				ret = saveOutputOffsetString(seg_path, 0,
						0, name,
						this.mScript.getUid(this.mCurNumber), false, isValidate);
			} else {
				ret = saveOutputOffsetString(seg_path,
						mAioLength + start_offset, mAioLength + end_offset,
						name, this.mScript.getUid(this.mCurNumber), true,
						isValidate);
			}
		} else {
			// Outside aio mode, each take becomes its own wave file named by the current uid.
			ret = saveOutputFile(
					tmp_path,
					this.mSessionDir.getAbsolutePath()
							+ "/"
							+ this.mScript.getUid(this.mCurNumber)
							+ StaticConfig.SUP_OUT_FILE, start_offset,
					end_offset, this.getSampleRate());
		}
		if (!ret) {
			Log.d("xxx", "saveOutput fail:");
			errorlog.writelog("saveOutput---" + "saveOutput fail:");
			return ret;
		}
		ret = false;
		// The finished count grows only when the take is at the frontier, and the cursor moves
		// when it is not ahead of the finished count. For example, finished 3 and cursor 3 become
		// 4 and 4; finished 5 and cursor 2 become 5 and 3; finished 2 and cursor 4 stay unchanged.
		if (mFinishedNumber == mCurNumber) {
			++mFinishedNumber;
		}
		if (mFinishedNumber >= mCurNumber) {
			++mCurNumber;
		}

		// If saving the config fails, the counters are already advanced but the listener is not
		// notified and false is returned.
		if (!saveSessionConfig()) {
			return ret;
		}

		ret = true;

		goNext();

		return ret;
	}

	/**
	 * Side effect: if the cursor equals the total it is stepped back by one, leaving it on the last
	 * item, and there is no next item.
	 */
	public boolean hasNext() {
		if (this.getCurNumber() == this.getAllNumber()) {
			mCurNumber--;
			return false;
		}
		return this.getCurNumber() < this.getAllNumber();
	}

	public boolean couldResume() {
		Log.d("couldResume", "getAllNumber: " + this.getAllNumber());
		// This log line calls hasNext, which can step the cursor back, so it changes what the
		// return sees. For example, with total 5 and cursor 5, the logged value is false, the
		// cursor becomes 4, and the method then returns true.
		Log.d("couldResume", "hasNext(): " + this.hasNext());
		return this.getAllNumber() > 0 && this.hasNext();
	}

	public void AddCurNumber() {
		mCurNumber++;

	}

	public void SubCurNumber() {
		mCurNumber--;
	}

	public String getSessionLabel() {
		return mSessionId;
	}

	public String getSessionId() {
		return mSessionId;
	}

	@Override
	public String toString() {
		return this.getSessionLabel();
	}

	/**
	 * At the end, hasNext leaves the cursor on the last item before onFinished fires.
	 */
	public void goNext() {
		if (hasNext()) {
			notifyInfo();
		} else {
			notifyFinished();
		}
	}


	public String getInstruction() {
		if (null != mScript) {
			return mScript.getInstruction(mCurNumber);
		}
		return null;
	}

	public String getUid() {
		if (null != mScript) {
			return mScript.getUid(mCurNumber);
		}
		return null;
	}

	public String getText() {
		if (null != mScript) {
			return mScript.getText(mCurNumber);
		}
		return null;
	}

	/**
	 * At cursor 0 this asks for index -1, which Script turns into null.
	 */
	public String getPreText() {
		if (null != mScript) {
			return mScript.getText(mCurNumber - 1);
		}
		return null;
	}

	public int getAllNumber() {
		return mTotalNumber;
	}

	/**
	 * Only the exact string "1" enables skipping.
	 */
	public void setIsAllowSkip(String allowskip) {
		if (allowskip.equals("1")) {
			this.isAllowSkip = true;
		} else {
			this.isAllowSkip = false;
		}
	}

	public boolean getIsAllowSkip() {
		return this.isAllowSkip;
	}

	public int getFinishedNumber() {
		return mFinishedNumber;
	}

	public int getCurNumber() {
		return mCurNumber;
	}

	public String getLastRecordInfo() {
		return mLastRecordInfo;
	}

	public void setLastRecordInfo(String str) {
		mLastRecordInfo = str;
	}

	public void setInfoUpdateListener(SessionListener listener) {
		mListener = listener;
	}

	/**
	 * Needs RECMODE, and in aio or sig mode SCRIPT, to be present in the config. In those modes
	 * the file name is the script name with an AIO_OUT_FILE-length suffix swapped for
	 * SUP_OUT_FILE.
	 */
	public String getTemFile() {
		if (mConfig.get(RECMODE).toString().equalsIgnoreCase("aio")
				|| mConfig.get(RECMODE).toString().equalsIgnoreCase("sig")) {
			String out = this.mConfig.get(SCRIPT).substring(0,
					this.mConfig.get(SCRIPT).length()
							- StaticConfig.AIO_OUT_FILE.length())
					+ StaticConfig.SUP_OUT_FILE;
			return mSessionDir.getAbsolutePath() + "/" + out;
		} else {
			return mSessionDir.getAbsolutePath() + "/"
					+ StaticConfig.TEMP_PCM_FILE;
		}

	}

	public String getSessionDir() {
		return mSessionDir.getAbsolutePath();
	}

	public String getTempPath() {
		return (fileDir.ZIP_DIR + "/" + this.mSessionDir.getName());
	}

	/**
	 * The sig mode counts as aio mode here, and a missing mode is neither.
	 */
	public boolean isAioMode() {
		String mode = mConfig.get(RECMODE);
		return mode != null
				&& (mode.equalsIgnoreCase("aio") || mode
						.equalsIgnoreCase("sig"));
	}

	public boolean isSigMode() {
		String mode = mConfig.get(RECMODE);
		return mode != null && mode.equalsIgnoreCase("sig");
	}

	/**
	 * Marks every item finished and saves, so the stored COMPLETE equals the total.
	 */
	public boolean makeSigSeg() {
		mFinishedNumber = mTotalNumber;
		return saveSessionConfig();
	}

	/**
	 * A missing or unparsable value falls back to StaticConfig.SAMPLE_RATE.
	 */
	public int getSampleRate() {
		String rate = mConfig.get(SAMPERATE);

		if (rate != null) {
			try {
				return Integer.parseInt(rate);
			} catch (Exception e) {

			}
		}

		return StaticConfig.SAMPLE_RATE;
	}

	/**
	 * Only "YES" gives 1; "Always", which getRealCliprate looks for, gives 0 here.
	 */
	public int getCheckCliprate() {
		if (mConfig.get(CHECK_CLIPRATE).equalsIgnoreCase("YES")) {
			return 1;
		} else {
			return 0;
		}
	}

	public boolean getRealCliprate() {
		if (mConfig.get(CHECK_CLIPRATE).equalsIgnoreCase("Always")) {
			return true;
		} else {
			return false;
		}
	}

	public int getCheckHead_Tail() {
		if (mConfig.get(CHECK_HEAD_TAIL).equalsIgnoreCase("YES")) {
			return 1;
		} else {
			return 0;
		}
	}

	public int getCheckSnr() {
		if (mConfig.get(CHECK_SNR).equalsIgnoreCase("YES")) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Also copies the value into StaticConfig.CONFIG_CHANNELS. There is no default, so a missing
	 * or non-numeric value throws.
	 */
	public int getChannels() {

		StaticConfig.CONFIG_CHANNELS = Integer.parseInt(mConfig.get(CHANNELS));
		return Integer.parseInt(mConfig.get(CHANNELS));
	}

	/**
	 * Names not in this list, including "bt", which isBt checks for, give MIC.
	 */
	public int getAudioSource() {
		String source = mConfig.get(AUDIOSOURCE);

		int audioSource = MediaRecorder.AudioSource.MIC;
		if (source != null) {
			try {
				if (source.equals("CAMCORDER")) {
					audioSource = MediaRecorder.AudioSource.CAMCORDER;
				} else if (source.equals("DEFAULT")) {
					audioSource = MediaRecorder.AudioSource.DEFAULT;
				} else if (source.equals("MIC")) {
					audioSource = MediaRecorder.AudioSource.MIC;
				} else if (source.equals("VOICE_CALL")) {
					audioSource = MediaRecorder.AudioSource.VOICE_CALL;
				} else if (source.equals("VOICE_COMMUNICATION")) {
					audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				} else if (source.equals("VOICE_DOWNLINK")) {
					audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
				} else if (source.equals("VOICE_RECOGNITION")) {
					audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
				} else if (source.equals("VOICE_UPLINK")) {
					audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
				}
				return audioSource;
			} catch (Exception e) {

			}
		}
		return MediaRecorder.AudioSource.MIC;
	}

	/**
	 * The same parse-or-default pattern is used for tail silence, minimum speech segment and SNR.
	 */
	public int getHeadSilence() {
		String snr = mConfig.get(HEADSILENCE);

		if (snr != null) {
			try {
				return Integer.parseInt(snr);
			} catch (Exception e) {

			}
		}
		return StaticConfig.HEAD_SILENCE;
	}

	public int getTailSilence() {
		String snr = mConfig.get(TAILSILENCE);

		if (snr != null) {
			try {
				return Integer.parseInt(snr);
			} catch (Exception e) {

			}
		}
		return StaticConfig.TAIL_SILENCE;
	}

	public int getMinSpeechSegment() {
		String snr = mConfig.get(MINSPEECHSEGMENT);

		if (snr != null) {
			try {
				return Integer.parseInt(snr);
			} catch (Exception e) {

			}
		}
		return StaticConfig.MIN_SPEECH_SEGMENT;
	}

	public double getMinSnr() {
		String snr = mConfig.get(SNR);

		if (snr != null) {
			try {
				return Double.parseDouble(snr);
			} catch (Exception e) {

			}
		}
		return StaticConfig.SNR;
	}

	public long getAioLength() {
		return mAioLength;
	}

	public void addAioLength(long length) {
		this.loadAioLength();
		mConfig.put(AIOLENGTH, "" + mAioLength);
		saveSessionConfig();
	}

	/**
	 * Refreshes mAioLength from the temp file size, records it as AIOLENGTH and saves the config.
	 */
	public void addAioLength() {
		this.loadAioLength();
		mConfig.put(AIOLENGTH, "" + mAioLength);
		saveSessionConfig();
	}

	public boolean isBt() {
		if (mConfig.get(AUDIOSOURCE).equalsIgnoreCase("bt")) {
			return true;
		}
		return false;
	}

	/**
	 * Missing or unknown values give CHECK_MODE_NONE.
	 */
	public int getCheckMode() {
		int ret = StaticConfig.CHECK_MODE_NONE;
		String autodetect = mConfig.get(AUTODETECT);

		if (autodetect != null) {
			if (autodetect.equalsIgnoreCase("all")) {
				ret = StaticConfig.CHECK_MODE_ALL;
			} else if (autodetect.equalsIgnoreCase("head_tail")) {
				ret = StaticConfig.CHECK_MODE_HEAD_TAIL;
			} else if (autodetect.equalsIgnoreCase("SNR_cliprate")) {
				ret = StaticConfig.CHECK_MODE_SNR_CLIPRATE;
			} else if (autodetect.equalsIgnoreCase("none")) {
				ret = StaticConfig.CHECK_MODE_NONE;
			}
		}
		return ret;
	}

	/**
	 * File.mkdir creates one level only, so the parent of the sessions directory must already
	 * exist.
	 */
	private boolean storageReady() {
		File pro_dir = new File(fileDir.SESSIONS_DIR);
		if (!pro_dir.exists()) {
			pro_dir.mkdir();
		}
		if (!pro_dir.exists() || !pro_dir.isDirectory()) {
			Log.d("storageReady", "fail to create sessions dir");
			errorlog.writelog("storageReady---" + "fail to create sessions dir");
			return false;
		}
		// mSessionDir is set even when the session directory then cannot be created.
		mSessionDir = new File(pro_dir, mSessionId);
		if (!mSessionDir.exists()) {
			try {
				mSessionDir.mkdir();

			} catch (Exception e) {
				errorlog.writelog("sessionstorageReady---" + e);
				return false;
			}

		}
		if (mSessionDir.exists() && mSessionDir.isDirectory()) {
			return true;
		} else {
			Log.d("storageReady", "fail to create this session dir:"
					+ mSessionId);
			errorlog.writelog("storageReady---fail to create sessions dir"
					+ mSessionId);
			return false;
		}
	}

	/**
	 * Deletes the old config file first, then writes the counters into the map before the map is
	 * written out.
	 */
	boolean saveSessionConfig() {

		File file = new File(mSessionDir, mSessionId
				+ StaticConfig.SESSIONS_CONFIG_FILE);
		if (file.exists()) {
			mDeleteTool.DeleteFolder(file.toString());
		}
		writeSessionState();


		return ConfigUtility.writeConfig(file, mConfig);
	}

	private boolean loadSessionConfig() {
		// A fresh empty map is kept when no config file exists, so the counters stay at zero and
		// no script is set.
		mConfig = new HashMap<String, String>();
		File file = new File(mSessionDir, mSessionId
				+ StaticConfig.SESSIONS_CONFIG_FILE);
		if (!file.exists()) {
			return false;
		}
		mConfig = ConfigUtility.readConfig(file);
		File segf = new File(mSessionDir, mSessionId
				+ StaticConfig.SUP_OUT_FILE);
		// Corrects the stored aio length, or a missing one, to the real file size.
		if (segf.exists() && (mConfig.get(AIOLENGTH) == null
				|| segf.length() != Long.parseLong(mConfig.get(AIOLENGTH)))) {
			mConfig.put(AIOLENGTH, String.valueOf(segf.length()));
		}
		this.readSessionState();
		return true;
	}

	private void readSessionState() {
		try {
			if (mConfig.get(COMPLETE) != null) {
				mFinishedNumber = Integer.parseInt(mConfig.get(COMPLETE));
				// Resuming puts the cursor on the first unfinished item.
				mCurNumber = mFinishedNumber;
			}

			if (mConfig.get(TOTAL) != null) {
				mTotalNumber = Integer.parseInt(mConfig.get(TOTAL));
			}
			if (mConfig.get(AIOLENGTH) != null) {
				mAioLength = Long.parseLong(mConfig.get(AIOLENGTH));
			}

		} catch (Exception e) {
			errorlog.writelog("sessionreadSessionState---" + e);
		}
		// Looking up the script builds the ScriptManager cache on first use. This runs even if
		// parsing above failed, in which case the fields not yet parsed keep their earlier values.
		setScript(ScriptManager.getInstance().getScript(mConfig.get(SCRIPT)));
	}

	private void setScript(Script script) {
		mScript = script;
		if (mScript != null) {
			mTotalNumber = mScript.getTotal();
		}
	}

	private void writeSessionState() {
		mConfig.put(COMPLETE, "" + mFinishedNumber);
		mConfig.put(TOTAL, "" + mTotalNumber);
	}

	public boolean saveOutputOffsetString(String out_path, long start_time,
			long stop_time, String seg_name, String uid, boolean append,
			boolean isvalidate) {
		boolean ret = false;
		long totalLen = 0;
		// A validate save writes a zero-length entry, clears the stored times and reports success
		// whatever writeOffset returns.
		if (isvalidate) {
			totalLen = Utility.writeOffset(0, 0, out_path, seg_name, uid,
					append);
			StaticConfig.starttimetemp = 0;
			StaticConfig.stoptimetemp = 0;
			errorlog.writelog("saveOutputOffsetString---" + "totalLen----"
					+ totalLen);
			mLastRecordInfo = "0" + "s";
			ret = true;
			return ret;
		}

		// byte offsets converted to milliseconds (16-bit samples)
		long start_offset = start_time * 1000
				/ (this.getSampleRate() * this.getChannels() * 2);
		long stop_offset = stop_time * 1000
				/ (this.getSampleRate() * this.getChannels() * 2);

		// Integer division truncates; for example, at 16000 Hz mono (32000 bytes per second),
		// offsets 64000 and 96000 give 2000 and 3000 ms, and the info becomes "1.0s".
		totalLen = Utility.writeOffset(start_offset, stop_offset, out_path,
				seg_name, uid, append);
		// The raw byte offsets, not the milliseconds, are kept in StaticConfig.
		StaticConfig.starttimetemp = start_time;
		StaticConfig.stoptimetemp = stop_time;
		errorlog.writelog("saveOutputOffsetString---" + "totalLen----"
				+ totalLen);
		if (totalLen > 0) {
			ret = true;
			mLastRecordInfo = ((double) (stop_offset - start_offset) / 1000.0)
					+ "s";
		} else {
			ret = false;
			Log.d("saveOutputOffsetString", "saveOutput fail:" + totalLen);
			errorlog.writelog("saveOutputOffsetString "
					+ "saveOutput fail:" + totalLen);
		}
		return ret;
	}

	/**
	 * Writes 16-bit audio using StaticConfig.CHANNELS_NUMBER rather than the session's channel
	 * setting.
	 */
	private boolean saveOutputFile(String tmp_path, String out_path,
			long start_offset, long end_offset, int sample_rate) {
		boolean ret = false;
		long totalLen = Utility.pcmToWave(tmp_path, start_offset, end_offset,
				out_path, sample_rate, 16, StaticConfig.CHANNELS_NUMBER);
		if (totalLen > 0) {
			ret = true;
			// Duration is bytes divided by rate, by 2 bytes per sample and by the channel count;
			// for example, 64000 bytes at 16000 Hz mono gives "2.0s".
			mLastRecordInfo = (float) totalLen / sample_rate / 2
					/ StaticConfig.CHANNELS_NUMBER + "s";
		} else {
			ret = false;
			Log.d("saveOutputFile", "saveOutput fail:" + totalLen);
			errorlog.writelog("saveOutputFile " + "saveOutput fail:"
					+ totalLen);
		}
		return ret;
	}

	/**
	 * Without a listener, the progress updates are dropped.
	 */
	private void notifyInfo() {
		if (null != mListener) {
			mListener.onInfoUpdate();
		}
	}

	private void notifyFinished() {
		if (null != mListener) {
			mListener.onFinished();
		}
	}

	/**
	 * Outside aio mode, or when the temp file is missing, the previous length is kept.
	 */
	private void loadAioLength() {
		if (!this.isAioMode()) {
			return;
		}
		File temp_file = new File(this.getTemFile());
		if (temp_file.exists()) {
			mAioLength = temp_file.length();
		}
	}

}
