/*
 * Computes in parallel the overlap between each image and the next, storing it at the earlier
 * image's index, so the results array needs one slot fewer than there are images. Bitmap loading,
 * the scan itself and progress reporting all go through the owning stitch thread.
 */
package bos.consoar.imagestitch.stitch;

import android.graphics.Bitmap;

import bos.consoar.imagestitch.model.ImageBox;

import java.util.List;

/**
 * 多线程计算相邻图片的重叠高度
 */
class OffsetWorker extends ParallelTask<List<ImageBox>, Integer> {
    final StitchThread owner;

    OffsetWorker(StitchThread thread, List<ImageBox> input, Integer[] results) {
        super(input, results);
        this.owner = thread;
    }


    @Override
    protected void processRange(List<ImageBox> imageInput, int taskStart, int taskEnd) {
        Bitmap bitmap1;
        Bitmap bitmap2;
        int offset;
        int count;
        int currentProgress;

        for (int i = taskStart; i <= taskEnd; i++) {
            try {
                bitmap1 = owner.loadBitmap(owner.images.get(i).getPath());
                bitmap2 = owner.loadBitmap(owner.images.get(i + 1).getPath());

                offset = owner.calcContentOverlap(i, bitmap1, bitmap2);
                count = 0;
                for (int j=0;j<owner.contentOffsets.length;j++){
                    if (owner.contentOffsets[j]!=null){
                        count++;
                    }
                }

                // Counts the offsets already stored plus this one to place progress in the 40 to
                // 60 band: with 5 images and 2 offsets stored, 20*3/4 gives 15, reported as 55.
                currentProgress = (int) ((20 * (count+1)) / (double) (owner.images.size() - 1));
                owner.reportProgress(currentProgress + 20 * 2);

                setResult(i, offset);

            } catch (OutOfMemoryError oom) {
                // Sets the flag the owner checks after await; the rest of this range is skipped.
                owner.outOfMemory = true;
                break;
            }
        }
    }


}
