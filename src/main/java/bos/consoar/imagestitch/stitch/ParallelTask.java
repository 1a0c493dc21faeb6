package bos.consoar.imagestitch.stitch;

import bos.consoar.imagestitch.support.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 把结果数组按下标分段，交给线程池并行处理
 */
public abstract class ParallelTask<A, R> {
    static final String TAG = Logger.getTag(ParallelTask.class);
    private final Object lock = new Object();
    private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() * 4;
    private int activeThreads = 0;
    private ExecutorService executor;
    CountDownLatch latch;
    private R[] results;
    A input;

    public ParallelTask(A input, R[] results) {

        this.results = results;
        this.input = input;
        // The pool allows four threads per core, but execute submits at most threadCount ranges.
        executor = Executors.newFixedThreadPool(POOL_SIZE);
    }

    /**
     * Writes go through one lock because several ranges store into the shared array.
     */
    protected void setResult(int i, R result) {
        synchronized (lock) {
            results[i] = result;
        }
    }

    protected abstract void processRange(A input, int taskStart, int taskEnd);

    /**
     * results must be non-empty and threadCount positive, or the division by rangeCount fails.
     * Example: length 7, threadCount 3 gives ranges 0–1, 2–3 and 4–6; the last range takes the
     * remainder.
     */
    public void execute(final int threadCount) {
        final int length = results.length;
        final int rangeCount = threadCount > length ? length : threadCount;
        activeThreads = rangeCount;
        // One latch count per range, so await returns only after every range has finished.
        latch = new CountDownLatch(activeThreads);
        int taskSize = length / rangeCount;
        int excess = length % rangeCount;
        Logger.log(TAG ,"threadCount "+rangeCount+" length "+length);
        Logger.log(TAG ,"taskSize "+taskSize);

        for (int i = 0; i < rangeCount; i++) {
            int taskStart = (i * taskSize);
            int taskEnd = (taskStart + taskSize - 1);
            if (i == rangeCount - 1) {
                taskEnd = taskStart + taskSize + excess - 1;
            }
            executor.execute(new RangeRunnable(this, taskStart, taskEnd));
        }
        // The ranges already submitted still run; the pool's threads end once they are done.
        executor.shutdown();
    }

    public void await() throws InterruptedException {
        latch.await();
    }
}
