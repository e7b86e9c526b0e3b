// Stand-in for the host platform's batch-query state of a report query.
package kd.bos.entity.report;

public class ByBatchInfo {
    private int countPerBatch;
    private int currentBatchIndex;

    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }
}
