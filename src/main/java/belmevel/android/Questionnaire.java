/*
 * Shows language and race spinners filled from StaticConfig lists. Submit writes the answers and a
 * uid and timestamp record to two files, then finishes. finish() is overridden so the waiting
 * caller, chosen by the "entryPage" extra, receives its single message however the activity ends.
 */
package belmevel.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import belmevel.android.common.fileDir;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The speaker's questionnaire, asked once before a task is signed or uploaded. Its caller waits
 * in a nested loop, so every way out posts exactly one message to the caller's handler.
 */
public class Questionnaire extends Activity {
    /**
     * Guards finish(), so repeated calls post only one message.
     */
    private boolean isReleased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);
        ((TextView) findViewById(R.id.questionTitle)).setText(StaticConfig.langMap.get("a042"));
        ((TextView) findViewById(R.id.questionLanguage)).setText(StaticConfig.langMap.get("a043"));
        ((TextView) findViewById(R.id.questionRace)).setText(StaticConfig.langMap.get("a044"));
        final Spinner language = findViewById(R.id.languageSpinner);
        final Spinner race = findViewById(R.id.raceSpinner);
        language.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, StaticConfig.languageList));
        race.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, StaticConfig.raceList));
        Button submit = findViewById(R.id.questionSubmit);
        submit.setText(StaticConfig.langMap.get("a045"));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: speaker uid "u1" in area "cn" gives CONFIGDIR + "u1_cn_question.txt"
                // and "u1_cn_questionOther.txt".
                String prefix = fileDir.CONFIGDIR + StaticConfig.speakeruid + "_" + StaticConfig.areaVerson;
                // Both files are overwritten. A write failure is only logged, and finish() still
                // runs so the caller is released.
                try (FileWriter answers = new FileWriter(prefix + "_question.txt", false);
                     FileWriter other = new FileWriter(prefix + "_questionOther.txt", false)) {
                    answers.write("language\t" + language.getSelectedItem() + "\n");
                    answers.write("race\t" + race.getSelectedItem() + "\n");
                    other.write("uid\t" + StaticConfig.speakeruid + "\n");
                    other.write("time\t" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + "\n");
                } catch (Exception e) {
                    errorlog.writelog("Questionnaire---" + e);
                }
                finish();
            }
        });
    }

    @Override
    public void finish() {
        if (!isReleased) {
            isReleased = true;
            // "Upload" selects UpdataFragment.mHandler; any other value, or no extra at all,
            // selects toRecordnext.myHandler.
            Handler waiting = "Upload".equals(getIntent().getStringExtra("entryPage"))
                    ? UpdataFragment.mHandler : toRecordnext.myHandler;
            // With a null handler nothing is posted, but the activity still finishes.
            if (waiting != null) {
                waiting.sendMessage(waiting.obtainMessage());
            }
        }
        super.finish();
    }
}
