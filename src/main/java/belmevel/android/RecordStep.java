package belmevel.android;

/**
 * One step of handling a take (validate, save, delay); RecordController runs them in turn.
 */
public abstract class RecordStep {
    protected Session session;

    public RecordStep(Session session) {
        this.session = session;
    }

    /**
     * Called on the controller's worker thread.
     */
    public abstract void doWork();
}
