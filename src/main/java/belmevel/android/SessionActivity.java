/*
 * Loads the session named by the "ID" extra from SessionManager and refuses to start when the
 * extra is empty, the session is missing or not resumable, or it is already past its last item. It
 * registers itself with Session, AudioRecorder and RecordController. When the recorder reports a
 * stop, a validate step for the recorded samples goes to the controller's single worker. That
 * worker's steps call onStepDone, and the session calls onInfoUpdate, off the UI thread; both post
 * their view changes back. A successful save updates this script's line in the task file. The save
 * of the last item sets the result and closes the activity.
 */
package belmevel.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import belmevel.android.common.fileDir;
import belmevel.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records one script (the session named by the "ID" extra) item by item: record, stop, the
 * quality check, then save or retry. Returns 22 when another script of the task remains and 33
 * when the task is ended.
 */
public class SessionActivity extends Activity implements Session.SessionListener,
        AudioRecorder.AudioRecordListener, RecordController.StepListener {
    private Session session;
    private TextView progressText, uidText, scriptText, instructionText, infoText;
    private ProgressBar volumeBar;
    private Button recordBtn, previousBtn, nextBtn, skipBtn;
    /**
     * Set only by onStateChanged. startTake reads it right after startRecord, so if the recorder
     * has not reported a start by then, the failure text is shown.
     */
    private boolean isRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Directories are set up here too when fileDir.DIR is still empty in this process.
        if (fileDir.DIR.equals("")) {
            Utils.initDirs(this);
        }
        String id = getIntent().getStringExtra("ID");
        if (id == null || id.equals("")) {
            Toast.makeText(this, StaticConfig.noidunabletostartsessionMessageStr, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        session = SessionManager.getInstance().getSession(id);
        // getAllNumber counts one more slot than the items shown. With 11, items are indices 0..9,
        // and a current number of 10 means the script is done, so the activity refuses to start.
        if (session == null || !session.couldResume() || session.getCurNumber() >= session.getAllNumber() - 1) {
            Toast.makeText(this, StaticConfig.unabletostartsessionMessageStr, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Utility.mUSession = session;
        setContentView(R.layout.activity_session);
        progressText = findViewById(R.id.sessionProgress);
        uidText = findViewById(R.id.sessionUid);
        scriptText = findViewById(R.id.sessionText);
        instructionText = findViewById(R.id.sessionInstruction);
        infoText = findViewById(R.id.sessionInfo);
        volumeBar = findViewById(R.id.sessionVolume);
        recordBtn = findViewById(R.id.recordBtn);
        previousBtn = findViewById(R.id.previousBtn);
        nextBtn = findViewById(R.id.nextBtn);
        skipBtn = findViewById(R.id.skipBtn);
        Button exitBtn = findViewById(R.id.exitBtn);
        recordBtn.setText(StaticConfig.langMap.get("a116"));
        previousBtn.setText(StaticConfig.langMap.get("a118"));
        nextBtn.setText(StaticConfig.langMap.get("a119"));
        skipBtn.setText(StaticConfig.langMap.get("a120"));
        exitBtn.setText(StaticConfig.langMap.get("a121"));

        // A tab-separated settings file in CONFIGDIR named by the id. A missing topic shows the id
        // instead, and a missing skip setting is passed as "0".
        Map<String, String> scriptSetting = readKeyValues(new File(fileDir.CONFIGDIR + "/" + id));
        ((TextView) findViewById(R.id.sessionTopic)).setText(scriptSetting.containsKey("fileTopic") ? scriptSetting.get("fileTopic") : id);
        session.setIsAllowSkip(scriptSetting.containsKey("fileIsAllowSkip") ? scriptSetting.get("fileIsAllowSkip") : "0");
        skipBtn.setVisibility(session.getIsAllowSkip() ? View.VISIBLE : View.GONE);
        applyFont();

        session.setInfoUpdateListener(this);
        AudioRecorder.getInstance().setListener(this);
        RecordController.getInstance().setListener(this);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    AudioRecorder.getInstance().stopRecord();
                } else {
                    startTake();
                }
            }
        });
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back only while above the first item.
                if (session.getCurNumber() > 0) {
                    session.SubCurNumber();
                    showItem();
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward only to an item already recorded and never past index
                // getAllNumber() - 2. With 11 slots and 10 finished, index 8 moves to 9, and 9
                // stays.
                if (session.getCurNumber() < session.getFinishedNumber()
                        && session.getCurNumber() < session.getAllNumber() - 2) {
                    session.AddCurNumber();
                    showItem();
                }
            }
        });
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A skip counts itself, disables the buttons and queues a save with an empty
                // range; onStepDone re-enables the buttons after the step.
                StaticConfig.skipCount++;
                setBusy(true);
                RecordController.getInstance().setStep(new RecordStepSave(session, 0, 0, true));
            }
        });
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showItem();
    }

    /**
     * Each trimmed line is split on tabs. Lines with fewer than two fields are skipped, and a
     * repeated key keeps its last value. A missing or unreadable file gives an empty or partial
     * map and a log entry.
     */
    private static Map<String, String> readKeyValues(File file) {
        Map<String, String> values = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] kv = line.trim().split("\t");
                if (kv.length > 1) {
                    values.put(kv[0], kv[1]);
                }
            }
        } catch (Exception e) {
            errorlog.writelog("SessionActivity read " + file + "---" + e);
        }
        return values;
    }

    /**
     * The font family and size chosen on the setting screen.
     */
    private void applyFont() {
        // The setting file is kept per area and per speaker.
        Map<String, String> font = readKeyValues(new File(fileDir.CONFIGDIR + "setting_" + StaticConfig.areaVerson
                + "_" + StaticConfig.speakeruid + ".txt"));
        try {
            if (font.containsKey("fontFamily")) {
                // fontFamily names a .ttf file under /system/fonts. Both settings share one try,
                // so a bad family also skips the size, and a non-numeric size is logged while the
                // default stays.
                scriptText.setTypeface(Typeface.createFromFile(new File("/system/fonts/" + font.get("fontFamily") + ".ttf")));
            }
            if (font.containsKey("fontSize")) {
                scriptText.setTextSize(Integer.parseInt(font.get("fontSize")));
            }
        } catch (Exception e) {
            errorlog.writelog("SessionActivity font---" + e);
        }
    }

    private void startTake() {
        // The aio base is advanced before each take. In aio mode, oldwavlength holds the length at
        // the start of the take; otherwise it is 0. init's second argument is true only outside
        // aio mode.
        session.addAioLength();
        StaticConfig.oldwavlength = session.isAioMode() ? session.getAioLength() : 0;
        AudioRecorder.getInstance().init(session.getTemFile(), !session.isAioMode(),
                session.getSampleRate(), session.getAudioSource());
        AudioRecorder.getInstance().startRecord();
        if (!isRecording) {
            infoText.setText(StaticConfig.unabletostartrecordMessageStr);
        }
    }

    /**
     * Busy disables every button. When not busy, record is enabled and the other three are enabled
     * only while not recording, so during a take only record (stop) works.
     */
    private void setBusy(boolean busy) {
        recordBtn.setEnabled(!busy);
        previousBtn.setEnabled(!busy && !isRecording);
        nextBtn.setEnabled(!busy && !isRecording);
        skipBtn.setEnabled(!busy && !isRecording);
    }

    private void showItem() {
        // Shows a 1-based position over the item count, for example "3/10" with a current number
        // of 2 and 11 slots.
        progressText.setText((session.getCurNumber() + 1) + "/" + (session.getAllNumber() - 1));
        uidText.setText(session.getUid());
        scriptText.setText(session.getText());
        instructionText.setText(session.getInstruction());
        infoText.setText(session.getLastRecordInfo());
    }

    @Override
    public void onStateChanged(boolean is) {
        // The recorder reports both a start and a stop here.
        isRecording = is;
        if (is) {
            recordBtn.setText(StaticConfig.langMap.get("a117"));
            infoText.setText(StaticConfig.RecordingMessageStr);
            setBusy(false);
        } else {
            recordBtn.setText(StaticConfig.langMap.get("a116"));
            volumeBar.setProgress(0);
            infoText.setText(StaticConfig.WaitingMessageStr);
            // On stop the buttons lock and a validate step from 0 to the samples recorded is
            // queued, with skip false. Later steps on the worker decide between a save and a
            // retry, and onStepDone unlocks the buttons.
            setBusy(true);
            RecordController.getInstance().setStep(new RecordStepValidate(session, 0,
                    AudioRecorder.getInstance().samplesRecorded(), false));
        }
    }

    @Override
    public void onValueUpdated(Object size) {
        // The modulo wraps the level into 0..199 for the bar, so 450 shows as 50. The cast
        // requires an Integer.
        volumeBar.setProgress((Integer) size % 200);
    }

    /**
     * The session moved on or keeps its item after a failed take; called on the worker.
     */
    @Override
    public void onInfoUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the last save the current number reaches getAllNumber() - 1, and the
                // trailing slot is not shown.
                if (session.getCurNumber() < session.getAllNumber() - 1) {
                    showItem();
                }
            }
        });
    }

    @Override
    public void onFinished() {
    }

    /**
     * Runs on the controller's worker: the task file follows the saved takes, and the activity
     * ends after the last one.
     */
    @Override
    public void onStepDone(final RecordStep step) {
        // Validate steps and failed saves return here, because the steps they queue report later.
        // Only successful saves and delay steps go on to unlock the buttons.
        final boolean saved = step instanceof RecordStepSave && ((RecordStepSave) step).isSaved();
        if (step instanceof RecordStepValidate || (step instanceof RecordStepSave && !saved)) {
            return;
        }
        // ended is true when, after a successful save, the current number has reached the trailing
        // slot.
        final boolean ended = saved && session.getCurNumber() >= session.getAllNumber() - 1;
        if (saved) {
            // The task file is written on the worker, before the UI post.
            setTaskState(ended ? "end" : "recording");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the user has already left, the buttons and result are left alone.
                if (isFinishing()) {
                    return;
                }
                setBusy(false);
                if (ended) {
                    // 33 when Utils reports the whole task ended, otherwise 22, so the caller
                    // knows whether another script remains.
                    setResult(Utils.isTaskend(SessionActivity.this) ? 33 : 22);
                    finish();
                }
            }
        });
    }

    /**
     * Sets this script's state in the user's task file, keeping its channel and the other lines.
     */
    private void setTaskState(String state) {
        // The file is "<uid>_<project>_start.txt", with lines of session id, channel and state.
        // Only lines for this session with at least three fields are rewritten, and they keep only
        // their first two fields. Every other line is copied as read.
        File taskFile = new File(fileDir.USERTASK_DIR + "/" + StaticConfig.speakeruid + "_" + StaticConfig.ProjectNUM + "_start.txt");
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(taskFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] fields = line.trim().split("\t");
                if (fields.length > 2 && fields[0].equals(session.getSessionId())) {
                    line = fields[0] + "\t" + fields[1] + "\t" + state;
                }
                lines.add(line);
            }
        } catch (Exception e) {
            errorlog.writelog("SessionActivity task file---" + e);
            // On a read failure nothing is written, so the file is never truncated to the lines
            // read so far.
            return;
        }
        // The whole file is rewritten with the updated lines.
        try (FileWriter fw = new FileWriter(taskFile, false)) {
            for (String line : lines) {
                fw.write(line + "\n");
            }
        } catch (Exception e) {
            errorlog.writelog("SessionActivity task file---" + e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // session is null when onCreate returned early, and in that case nothing was registered.
        // Otherwise the recorder is released and the controller's listener cleared, so later
        // worker callbacks no longer reach this activity.
        if (session != null) {
            AudioRecorder.getInstance().release();
            RecordController.getInstance().setListener(null);
        }
    }
}
