/*
 * Runs one inclusive index range of a parallel task on a pool thread and passes it the task's
 * shared input.
 */
package bos.consoar.imagestitch.stitch;

import bos.consoar.imagestitch.support.util.Logger;

/**
 * 处理一段下标范围的任务
 */
class RangeRunnable implements Runnable {
    final ParallelTask owner;
    final int start;
    final int end;

    RangeRunnable(ParallelTask owner, int start, int end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        try {
            Logger.log(ParallelTask.TAG, "taskStart " + start + " taskEnd " + end + " Start");
           owner.processRange(owner.input, start, end);
            Logger.log(ParallelTask.TAG, "taskStart " + start + " taskEnd " + end + " End");
        }catch (Exception e) {
            // 异常时直接结束，计数仍在finally中完成
        } finally {
            // Counted down even after an exception, so await never waits on a range that failed.
            owner.latch.countDown();
        }

    }
}
