/*
 * Builds the app's modal dialogs, each made non-cancelable and sized as a fraction of the screen
 * by showWindow. The attention and user-select dialogs can release a caller blocked in a nested
 * Looper.loop(): endCallerLoop quits the clicking thread's own looper, or on the main thread posts
 * to a LoopEndHandler whose throw unwinds the loop. The upload dialog keeps its views and texts in
 * static fields that uploadAlertDialog fills. The later progress, log, button and dismiss calls go
 * through onUpDialog, which posts to that activity's UI thread. They change nothing until
 * uploadAlertDialog has run, and nothing once its dialog has closed or been replaced.
 */
package belmevel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shared dialogs: loading, attention, user choice, the code and info boxes before a session,
 * and the upload progress dialog. A caller that waits in a nested Looper.loop() is released when
 * its dialog closes: a worker's looper is quit, the main looper's loop is ended by a throwing
 * handler.
 */
public class AlertDialogUtils {

    /**
     * Implemented by the Context handed to the select dialogs, which is cast to this type on
     * click; the chosen item's uid comes back with the username and password passed in.
     */
    public interface UserSelectListener {
        void UserSelectComplete(String uid, String username, String password);

        void offlineUserSelectComplete(String uid, String username, String password);
    }

    /**
     * The current loading dialog; showLoadDialog replaces it, and hideLoadDialog dismisses it only
     * while it is showing.
     */
    private static AlertDialog loadDialog;
    /**
     * The upload dialog that onUpDialog compares against, so updates queued for an earlier dialog
     * are dropped once a new uploadAlertDialog call has replaced it.
     */
    private static AlertDialog upDialog;
    /**
     * Every upload-dialog update runs on this activity's UI thread.
     */
    private static Activity upActivity;
    private static TextView upText;
    private static ProgressBar upBar;
    private static Button upShareBtn;
    private static Button upCloseBtn;
    /**
     * Status and log are kept apart so that either update can rebuild the whole text as status, a
     * newline, then log.
     */
    private static String upStatus = "";
    private static String upLog = "";

    /**
     * Its only job is to throw, which unwinds a nested Looper.loop() on the main thread.
     */
    private static class LoopEndHandler extends Handler {
        /**
         * Bound to the main looper, so the throw happens on the main thread, inside whichever
         * nested loop is running there.
         */
        LoopEndHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            throw new RuntimeException();
        }
    }

    /**
     * Runs on the thread that handles the click. On the main thread it posts to the throwing
     * handler. On a worker with a looper it uses quitSafely, which handles the messages already
     * due and then ends loop(). On a thread without a looper it does nothing.
     */
    private static void endCallerLoop(Handler mainLoopEnd) {
        Looper looper = Looper.myLooper();
        if (looper == Looper.getMainLooper()) {
            mainLoopEnd.sendEmptyMessage(0);
        } else if (looper != null) {
            looper.quitSafely();
        }
    }

    /**
     * The layout is set after show(), so it replaces the content that AlertDialog builds while
     * showing. The size is screen size divided by the divisors: for example, 1080 x 1920 pixels
     * with divisors 1.4 and 6 give 771 x 320, the int casts dropping the fractions.
     */
    private static Window showWindow(AlertDialog dialog, Context ctx, int layout, double widthDiv, double heightDiv) {
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(layout);
        DisplayMetrics d = ctx.getResources().getDisplayMetrics();
        window.setLayout((int) (d.widthPixels / widthDiv), (int) (d.heightPixels / heightDiv));
        return window;
    }

    public static void showLoadDialog(Context ctx, String msg) {
        // A previous loading dialog is dismissed first, so its reference is not overwritten while
        // it is still on screen.
        hideLoadDialog();
        loadDialog = new AlertDialog.Builder(ctx).create();
        Window window = showWindow(loadDialog, ctx, R.layout.reloaddialog, 1.4, 6);
        ((TextView) window.findViewById(R.id.reloadText)).setText(msg);
    }

    public static void hideLoadDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    /**
     * A message with one confirm button. With flag set, the caller waits in Looper.loop() and is
     * released when the dialog closes.
     */
    public static void attentionAlertDialog(Context ctx, String msg, final boolean flag) {
        // Made on every call, but it gets a message only when flag is set and the click runs on
        // the main thread.
        final Handler mainLoopEnd = new LoopEndHandler();
        final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        Window window = showWindow(dialog, ctx, R.layout.attentiondialog, 1.2, 2);
        ((TextView) window.findViewById(R.id.attentionText)).setText(msg);
        // The shared layout has two buttons; this dialog hides the second and keeps only confirm.
        window.findViewById(R.id.dissattentionBtn).setVisibility(View.GONE);
        Button confirm = window.findViewById(R.id.attentionBtn);
        confirm.setText(StaticConfig.langMap.get("a172"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Without flag, the click only dismisses and no waiting loop is ended.
                if (flag) {
                    endCallerLoop(mainLoopEnd);
                }
            }
        });
    }

    public static void showUserSelectDialog(Context ctx, String title, String[] items, Map<String, String> nameToUid,
                                            String username, String password) {
        showSelectDialog(ctx, title, items, nameToUid, username, password, false);
    }

    public static void showOfflineUserSelectDialog(Context ctx, String title, String[] items, Map<String, String> nameToUid,
                                                   String username, String password) {
        showSelectDialog(ctx, title, items, nameToUid, username, password, true);
    }

    /**
     * Built on the calling thread, so the chosen uid signs in there; the caller's loop ends only
     * after the listener has returned.
     */
    private static void showSelectDialog(final Context ctx, String title, String[] items, final Map<String, String> nameToUid,
                                         final String username, final String password, final boolean offline) {
        final Handler mainLoopEnd = new LoopEndHandler();
        // Null entries are dropped, so a list position indexes names, not items: {"a", null, "b"}
        // gives names {"a", "b"}, and position 1 is "b".
        final List<String> names = new ArrayList<>();
        for (String item : items) {
            if (item != null) {
                names.add(item);
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        Window window = showWindow(dialog, ctx, R.layout.usertabledialog, 1.3, 2);
        TextView titleView = window.findViewById(R.id.selectusertitle);
        titleView.setText(title);
        ListView list = window.findViewById(R.id.selectuserlist);
        list.setAdapter(new ArrayAdapter<>(ctx, R.layout.usertablilistview, R.id.usertableText, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // A name that is not a key of nameToUid gives a null uid, which is passed to the
                // listener as it is.
                String uid = nameToUid.get(names.get(position));
                // Because of the finally, the waiting caller is released even if the listener
                // throws.
                try {
                    if (offline) {
                        ((UserSelectListener) ctx).offlineUserSelectComplete(uid, username, password);
                    } else {
                        ((UserSelectListener) ctx).UserSelectComplete(uid, username, password);
                    }
                } finally {
                    endCallerLoop(mainLoopEnd);
                }
            }
        });
    }

    /**
     * Shows the next session's page code; confirm starts the recording.
     */
    public static void showCodeDialog(Fragment f, String sessionCode) {
        showStartDialog(f, StaticConfig.langMap.get("a049") + sessionCode);
    }

    /**
     * Shows the project and speaker before the recording starts; confirm starts it.
     */
    public static void projectINofDialog(Fragment f) {
        // Four label and value lines joined with full-width colons; the values are read from
        // StaticConfig when the dialog is built.
        showStartDialog(f, StaticConfig.langMap.get("a067") + "：" + StaticConfig.ProjectNUM + "\n"
                + "UID：" + StaticConfig.speakeruid + "\n"
                + StaticConfig.langMap.get("a178") + "：" + StaticConfig.nameedittext + "\n"
                + "SpeakerCode：" + StaticConfig.SpeakerCode);
    }

    /**
     * Quit only dismisses. Start dismisses and then asks toRecordnext, built on the fragment, for
     * the next recording with an empty argument.
     */
    private static void showStartDialog(final Fragment f, String text) {
        Context ctx = f.getContext();
        final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        // A height divisor of 1.5 makes this window taller than the attention dialog's, which uses
        // 2.
        Window window = showWindow(dialog, ctx, R.layout.attentiondialog, 1.2, 1.5);
        ((TextView) window.findViewById(R.id.attentionText)).setText(text);
        Button start = window.findViewById(R.id.attentionBtn);
        Button quit = window.findViewById(R.id.dissattentionBtn);
        start.setText(StaticConfig.langMap.get("a062"));
        quit.setText(StaticConfig.langMap.get("a078"));
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new toRecordnext(f).StartNextRecord("");
            }
        });
    }

    /**
     * The upload progress dialog. Close cancels the running upload; share sends the log.
     */
    public static void uploadAlertDialog(final Context ctx, String projectNum, Activity act, String warnAndErr) {
        // The static state is reset on each call: the status is emptied and the log starts as
        // warnAndErr.
        upActivity = act;
        upStatus = "";
        upLog = warnAndErr;
        final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
        dialog.setTitle(StaticConfig.langMap.get("a068") + " " + projectNum);
        Window window = showWindow(dialog, ctx, R.layout.attentiondialog, 1.2, 2);
        upText = window.findViewById(R.id.attentionText);
        upText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The horizontal bar is made in code and inserted first in the text's parent, which must
        // be a LinearLayout for the cast to hold. Its 0..360 range matches the sweep values that
        // upcircleprogressbar passes straight through.
        upBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        upBar.setMax(360);
        ((LinearLayout) upText.getParent()).addView(upBar, 0);
        upShareBtn = window.findViewById(R.id.attentionBtn);
        upCloseBtn = window.findViewById(R.id.dissattentionBtn);
        upShareBtn.setText(StaticConfig.langMap.get("a115"));
        upCloseBtn.setText(StaticConfig.langMap.get("a078"));
        // Both buttons start hidden. setdissvisibility shows close once the upload may be
        // cancelled, and setvisibility shows both when the run has ended.
        upShareBtn.setVisibility(View.GONE);
        upCloseBtn.setVisibility(View.GONE);
        upShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // upLog is read at click time, so share sends the latest log set through
                // setWranmsg.
                UpdataFragment.shareuploadTag(ctx, upLog);
            }
        });
        upCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before dismissing, close sets the fragment's flag, drops the upload connection
                // and stops its zip timer.
                UpdataFragment.isCloseDialog = true;
                FileUploader.dissupconn();
                UpdataFragment.stopZipTimer();
                dialog.dismiss();
            }
        });
        // Set once the views are ready; any update captured for the previous dialog then fails the
        // identity check in onUpDialog.
        upDialog = dialog;
        showUpText();
    }

    /**
     * upDialog is captured when called and checked again on the UI thread, so change runs only if
     * that same dialog is still current and showing. With no dialog or activity yet, nothing is
     * posted.
     */
    private static void onUpDialog(final Runnable change) {
        final AlertDialog dialog = upDialog;
        if (dialog == null || upActivity == null) {
            return;
        }
        upActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == upDialog && dialog.isShowing()) {
                    change.run();
                }
            }
        });
    }

    /**
     * Rewrites the whole text each time instead of appending.
     */
    private static void showUpText() {
        upText.setText(upStatus + "\n" + upLog);
    }

    /**
     * sweep is on the bar's 0..360 scale; status replaces the previous status line.
     */
    public static void upcircleprogressbar(final int sweep, final String status) {
        onUpDialog(new Runnable() {
            @Override
            public void run() {
                upBar.setProgress(sweep);
                upStatus = status;
                showUpText();
            }
        });
    }

    /**
     * wholeLog replaces the log instead of adding to it.
     */
    public static void setWranmsg(final String wholeLog) {
        onUpDialog(new Runnable() {
            @Override
            public void run() {
                upLog = wholeLog;
                showUpText();
            }
        });
    }

    /** A run has ended: share and close. */
    public static void setvisibility() {
        onUpDialog(new Runnable() {
            @Override
            public void run() {
                upShareBtn.setVisibility(View.VISIBLE);
                upCloseBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /** The upload has started: it may be cancelled. */
    public static void setdissvisibility() {
        onUpDialog(new Runnable() {
            @Override
            public void run() {
                upCloseBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Goes through onUpDialog, so a call after the user has closed the dialog does nothing.
     */
    public static void dissupdialog() {
        onUpDialog(new Runnable() {
            @Override
            public void run() {
                upDialog.dismiss();
            }
        });
    }
}
