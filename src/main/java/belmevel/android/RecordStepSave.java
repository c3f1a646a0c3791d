package belmevel.android;

/**
 * Saves a take that passed the check: a .seg range (aio) or the item's wav, then moves the aio
 * base past the take. A skip saves an empty range.
 */
public class RecordStepSave extends RecordStep {
    private final long mStartOffset;
    private final long mEndOffset;
    private final boolean mIsSkip;
    private boolean mSaved;

    public RecordStepSave(Session session, long startOffset, long endOffset, boolean isSkip) {
        super(session);
        mStartOffset = startOffset;
        mEndOffset = endOffset;
        mIsSkip = isSkip;
    }

    @Override
    public void doWork() {
        // Read by the listener through isSaved on the same worker, after doWork returns.
        mSaved = session.saveOutput(session.getTemFile(), mStartOffset, mEndOffset, mIsSkip);
        // The base moves past the take even when saving failed; a skip passes 0.
        session.addAioLength(mEndOffset);
        if (!mSaved) {
            session.setLastRecordInfo(StaticConfig.langMap.get("a102"));
            // Queued behind this step, so it runs after this step's listener call.
            RecordController.getInstance().setStep(new RecordStepDelay(session));
        }
    }

    public boolean isSaved() {
        return mSaved;
    }
}
