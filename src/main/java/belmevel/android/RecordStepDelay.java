package belmevel.android;

/**
 * A take that failed: the session shows its last record info again and stays on the same item,
 * so the speaker can retry.
 */
public class RecordStepDelay extends RecordStep {

    public RecordStepDelay(Session session) {
        super(session);
    }

    @Override
    public void doWork() {
        // Runs on the worker, after the failed save's listener call.
        session.goNext();
    }
}
