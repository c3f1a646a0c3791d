package belmevel.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the record steps one after another on a single worker thread. A step may set the next
 * step from inside its own doWork; that one runs once the current one has returned. The
 * listener hears each step that has run.
 */
public class RecordController {

    public interface StepListener {
        void onStepDone(RecordStep step);
    }

    private static RecordController sInstance;
    /**
     * One thread, so steps never overlap and run in the order they were set.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private StepListener mListener;

    /**
     * Synchronized so callers on different threads share one instance.
     */
    public static synchronized RecordController getInstance() {
        if (sInstance == null) {
            sInstance = new RecordController();
        }
        return sInstance;
    }

    public void setListener(StepListener listener) {
        mListener = listener;
    }

    public void setStep(final RecordStep step) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A step that throws is logged, and its listener is still called.
                try {
                    step.doWork();
                } catch (Exception e) {
                    errorlog.writelog("RecordController---" + e);
                }
                // Read once, so a setListener(null) from the UI thread cannot clear it between the
                // check and the call.
                StepListener listener = mListener;
                if (listener != null) {
                    // Runs before any step this one queued, since that step waits for this
                    // runnable to end.
                    listener.onStepDone(step);
                }
            }
        });
    }
}
