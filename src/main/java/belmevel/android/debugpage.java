/*
 * Builds the fault check screen from StaticConfig: a title, three labelled lines (version, device
 * model and system version), and a button whose click packs and uploads the diagnostics on a
 * background thread.
 */
package belmevel.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import belmevel.android.util.Utils;

/**
 * The fault check page: shows the device and version, and packs and uploads the diagnostics.
 */
public class debugpage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debugpage);
        // The text is built once here and captured by the click handler, so each upload carries
        // the text as it stood when the page opened.
        final String info = StaticConfig.langMap.get("a181") + "：" + StaticConfig.personSystemVersion
                + StaticConfig.areaVerson + "_" + StaticConfig.packageVERSION + "\n"
                + StaticConfig.langMap.get("a182") + "：" + StaticConfig.systemModel + "\n"
                + StaticConfig.langMap.get("a183") + "：" + StaticConfig.systemVersion;
        ((TextView) findViewById(R.id.debugTitle)).setText(StaticConfig.langMap.get("a047"));
        ((TextView) findViewById(R.id.debugInfo)).setText(info);
        Button check = findViewById(R.id.debugCheckBtn);
        check.setText(StaticConfig.langMap.get("a048"));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.createDebugZip runs on a new thread for each click, which keeps the
                // packing and upload off the main thread. Repeated clicks start threads that run
                // side by side.
                new Thread() {
                    @Override
                    public void run() {
                        Utils.createDebugZip("debugpage---" + info, debugpage.this, "error");
                    }
                }.start();
            }
        });
    }
}
