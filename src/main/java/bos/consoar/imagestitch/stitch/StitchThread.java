/*
 * Stitches a list of screenshots into one tall image on a background thread and reports to a
 * Handler. Message what 1 carries progress, 0 follows a saved result, 2 an unusable crop and 3 an
 * out-of-memory error. The thread first finds the header and footer rows shared by all images,
 * then an extra shared band below the header for images after the first, then the overlap between
 * each neighbouring pair, either in a loop or through OffsetWorker. From these values it sizes the
 * output, copies each image's kept slice into it, saves it and publishes a scaled preview. width
 * and height come from the first image and must be set before any row scan runs.
 */
package bos.consoar.imagestitch.stitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.model.ImageGeometry;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.prefs.CropSettings;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.DensityUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.util.PixelUtil;

import java.util.List;

/**
 * 将多张截图拼接为一张长图的线程
 */
public class StitchThread extends Thread {
    private static final String TAG = Logger.getTag(StitchThread.class);
    /**
     * 扫描线像素差值之和的阈值
     */
    private int overlapThreshold = 4000;
    /**
     * 扫描线对比允许的最大差异值
     */
    private double diffRatioThreshold = 0.05;
    /**
     * Size of the first image. Every row scan sizes its pixel buffers and row offsets from these
     * values, so later images must be at least this large or getPixels throws.
     */
    private int width, height;
    /**
     * 顶部要截取的高度
     */
    private int headHeight;
    /**
     * 底部要截取的高度
     */
    private int footHeight;
    /**
     * 后续图片顶部额外截取的高度
     */
    private int headHeightExtra;
    /**
     * Only ever set to zero, in init and calcHeadExtraHeights, yet it still enters every crop and
     * height sum alongside headHeightExtra.
     */
    private int footHeightExtra;
    /**
     * Receives progress and status messages from this thread and, in multithreaded mode, from pool
     * threads through reportProgress.
     */
    private Handler handler;

    /**
     * Scratch references for the pair under comparison: the reference stays fixed while curBitmap
     * advances through the list.
     */
    private Bitmap refBitmap;
    private Bitmap curBitmap;
    /**
     * contentOffsets[i] is the overlap in rows between image i and image i+1. It is filled in run,
     * either directly or by OffsetWorker, which also reads it to count progress.
     */
    Integer[] contentOffsets;
    private Bitmap resultBitmap;
    private Paint paint;
    private Context context;
    /**
     * First row the header scan compares; rows above it count as header without being checked.
     */
    private int startRow;
    private int linkPriority;
    private int shadowHeight;
    List<ImageBox> images;
    private CropSettings settings;
    private BitmapCache bitmapCache;
    /**
     * Plain field written on pool threads. Reading it after the latch's await still sees the
     * write, because each worker's countDown happens after the write.
     */
    boolean outOfMemory;//true if a worker ran out of memory
    /**
     * When true, OffsetWorker computes the overlaps instead of the sequential loop; read once from
     * CropSettings in init.
     */
    private boolean multiThreadEnabled = false;
    private boolean topInsetEnabled = false;
    private boolean bottomInsetEnabled = false;

    /**
     * The top padding is the first row the header scan compares, the link priority picks the crop
     * mode, the shadow height is added to a large header, the fast tolerance becomes the row-sum
     * threshold truncated to int, and the slow tolerance the average-difference threshold.
     */
    public StitchThread(Context context, Handler handler, List<ImageBox> images, ImageGeometry geometry) {
        this.handler = handler;
        this.context = context;
        this.images = images;
        this.startRow = geometry.getTopPadding();
        this.linkPriority = geometry.getLinkPriority();
        this.shadowHeight = geometry.getShadowHeight();
        this.overlapThreshold = (int) geometry.getFastTolerance();
        this.diffRatioThreshold = geometry.getSlowTolerance();
        // Must run after context is set, since it reads settings through the application context.
        this.init();
    }

    private void init() {
        headHeight = 0;
        footHeight = 0;
        headHeightExtra = 0;
        footHeightExtra = 0;
        // Shared instance that loadBitmap consults before decoding a file.
        bitmapCache = BitmapCache.getInstance();
        settings = new CropSettings(context.getApplicationContext());
        multiThreadEnabled = settings.isMultiThreadEnabled();
        topInsetEnabled = settings.isTopInsetEnabled();
        bottomInsetEnabled = settings.isBottomInsetEnabled();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    /**
     * 截取多图并合成为一张大图，然后经剪切得到结果
     * 大图合成过程中,遍历每一个像素点,计算过程中可能会出现性能问题<br/>
     *
     * @see ImageGeometry ImageGeometry class
     */
    @Override
    public void run() {
        // Any OutOfMemoryError raised in the scans, drawing or saving, including the one rethrown
        // after OffsetWorker, lands in the catch below, which sends message 3.
        try {
            long startTime = System.currentTimeMillis();
            long headFootTime;
            long headExtraTime;
            long totTime;
            long drawTime;
            long saveTime;
            long offsetTime;
            long totalCalcTime;
            long previewTime;
            long headExtraStart;
            long saveStart;
            long previewStart;
            long offsetStart;
            long drawStart;

            // Must be loaded first, because the scans below size their buffers from width and
            // height.
            Bitmap firstBitmap = loadBitmap(images.get(0).getPath());
            width = firstBitmap.getWidth();
            height = firstBitmap.getHeight();

            // Also reports progress from 0 to 20.
            this.calcHeadAndFootHeights();//计算公共的页眉和页脚高度

            // shadowHeight is added only when the common header is taller than the top inset, and
            // before the extra header scan, which starts at headHeight.
            if ( headHeight>DensityUtils.getStatusBarHeight(context) ){
                headHeight+=shadowHeight;
            }

            headFootTime = System.currentTimeMillis() - startTime;
            headExtraStart = System.currentTimeMillis();
            Logger.log(TAG, "TimeCount: calcHeadAndFootTime " + headFootTime);
            //页眉和页脚不能占满一张图片的高度
            if (headHeight + footHeight >= firstBitmap.getHeight()) {
                // The header and footer alone would fill the image and leave no content, so
                // message 2 ends the run without output.
                handler.sendEmptyMessage(2);
            } else {
                // The extra header band is measured from image 1 onward and needs at least three
                // images. With two images it stays zero and progress jumps straight to 40.
                if (images.size() > 2) {
                    this.calcHeadExtraHeights();//计算加入的新图的偏移值
                } else {
                    reportProgress(20 * 2);
                }

                headExtraTime = System.currentTimeMillis() - headExtraStart;
                offsetStart = System.currentTimeMillis();
                Logger.log(TAG, "TimeCount: calcHeadExtraAndFootExtraTime " + headExtraTime);
                //计算重叠区域高度
                contentOffsets = new Integer[images.size() - 1];
                if (!multiThreadEnabled) {
                    Logger.log(TAG, "MultiThreadProcess Disabled");
                    Bitmap bitmap1;
                    Bitmap bitmap2;
                    // Stops at index size-2 so that image i+1 exists. Progress moves from 40 to
                    // 60: with 5 images, i = 1 gives 20*2/4 = 10, reported as 50.
                    for (int i = 0; i <= images.size() - 2; i++) {
                        bitmap1 = loadBitmap(images.get(i).getPath());
                        bitmap2 = loadBitmap(images.get(i + 1).getPath());
                        contentOffsets[i] = calcContentOverlap(i, bitmap1, bitmap2);
                        reportProgress((int) (20 * (i + 1) / (double) (images.size() - 1)) + 20 * 2);
                    }
                } else {
                    Logger.log(TAG, "MultiThreadProcess Enabled");
                    OffsetWorker offsetWorker = new OffsetWorker(this, images, contentOffsets);
                    outOfMemory = false;
                    // Asks for one range per core; execute caps this at the number of pairs, and
                    // await blocks until every range has counted down.
                    offsetWorker.execute(Runtime.getRuntime().availableProcessors());

                    try {
                        offsetWorker.await();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    // Rethrown so the catch below sends message 3 and frees any result bitmap.
                    if (outOfMemory) {
                        throw new OutOfMemoryError();
                    }


                }
                offsetTime = System.currentTimeMillis() - offsetStart;
                drawStart = System.currentTimeMillis();
                Logger.log(TAG, "TimeCount: calContentOverlayOffsetTime " + offsetTime);
                totalCalcTime = System.currentTimeMillis() - startTime;
                Logger.log(TAG, "TimeCount: calTime " + totalCalcTime);
                // Output height is every image's full height, minus the header, footer and extra
                // bands removed from all but one image each, minus every overlap, then minus the
                // insets. Example: height 2000, 3 images, header 200, footer 100, extras 0,
                // overlaps 500 and 400, no insets gives 6000 - 600 - 900 = 4500.
                int ch = firstBitmap.getHeight() * images.size()
                        - headHeight * (images.size() - 1)
                        - footHeight * (images.size() - 1)
                        - headHeightExtra * (images.size() - 1)
                        - footHeightExtra * (images.size() - 1);
                for (int i = 0; i < contentOffsets.length; i++) {
                    ch -= contentOffsets[i];
                }

                int top;
                int bottom;
                // The status bar height is cut only from the top of the first image, and the
                // bottom bar only from the bottom of the last, matching the rectangles below.
                if (topInsetEnabled) {
                    top = DensityUtils.getStatusBarHeight(context);
                } else {
                    top = 0;
                }
                if (bottomInsetEnabled) {
                    bottom = DensityUtils.getBottomBarHeight(context);
                } else {
                    bottom = 0;
                }
                ch = ch - top - bottom;

                Bitmap bitmap;
                // Guards the case where all four crop bands together reach the image height;
                // message 2 is sent instead of drawing.
                if (headHeight + footHeight + headHeightExtra + footHeightExtra < firstBitmap.getHeight()) {
                    // ARGB_8888 uses four bytes per pixel, so width times ch times four bytes must
                    // fit in memory at once.
                    resultBitmap = Bitmap.createBitmap(firstBitmap.getWidth(), ch, Bitmap.Config.ARGB_8888);
                    Logger.log(TAG, "SaveImage Width " + firstBitmap.getWidth() + " Height " + ch);
                    int cht = 0;
                    Rect oldRect;
                    Rect newRect;
                    for (int i = 0; i < images.size(); i++) {
                        bitmap = loadBitmap(images.get(i).getPath());
                        // Link priority 0 removes each overlap from the top of the later image; the
                        // other removes it from the bottom of the earlier one. Both give the same
                        // total height.
                        if (linkPriority == 0) {
                            // 模式1
                            if (i == 0) {
                                // The first image keeps its header from the top inset down and
                                // loses its footer bands; in the example above it supplies rows 0
                                // to 1900.
                                oldRect = new Rect(0, top, bitmap.getWidth(), bitmap.getHeight() - footHeight - footHeightExtra);
                            } else if (i == images.size() - 1) {
                                // The last image keeps its footer down to the bottom inset. Its
                                // top skips the header bands plus the overlap with the previous
                                // image, e.g. 200 + 400 = 600, giving rows 600 to 2000, or 1400
                                // rows.
                                oldRect = new Rect(0, headHeight + headHeightExtra + contentOffsets[i - 1],
                                        bitmap.getWidth(), bitmap.getHeight() - bottom);
                            } else {
                                // Middle images lose both bands and the overlap with the previous
                                // image. In the example, image 1 gives rows 700 to 1900, so 1900 +
                                // 1200 + 1400 = 4500, which matches ch.
                                oldRect = new Rect(0, headHeight + headHeightExtra + contentOffsets[i - 1],
                                        bitmap.getWidth(), bitmap.getHeight() - footHeight - footHeightExtra);
                            }
                        } else {
                            // 模式2
                            if (i == 0) {
                                // In this mode the overlap comes off the earlier image instead:
                                // the first image ends contentOffsets[0] rows above its footer.
                                oldRect = new Rect(0, top, bitmap.getWidth(),
                                        bitmap.getHeight() - footHeight - footHeightExtra - contentOffsets[i]);
                            } else if (i == images.size() - 1) {
                                // The last image has no following overlap to drop, so only the
                                // header bands and the bottom inset are removed.
                                oldRect = new Rect(0, headHeight + headHeightExtra, bitmap.getWidth(), bitmap.getHeight() - bottom);
                            } else {
                                oldRect = new Rect(0, headHeight + headHeightExtra, bitmap.getWidth(),
                                        bitmap.getHeight() - footHeight - footHeightExtra - contentOffsets[i]);
                            }
                        }

                        // A negative slice height means the bands and overlap exceed this image.
                        // Message 2 is sent and the partial result is freed before returning.
                        if (oldRect.top > oldRect.bottom) {
                            handler.sendEmptyMessage(2);
                            resultBitmap.recycle();
                            resultBitmap = null;
                            return;
                        }
                        // Slices are stacked at the running offset cht, so each starts where the
                        // previous one ended; cht ends equal to ch when all images share the first
                        // image's height.
                        newRect = new Rect(0, cht, oldRect.width(), oldRect.height() + cht);
                        cht += oldRect.height();

                        // A buffer per slice, sized to the slice rather than the whole image,
                        // carries the rows across.
                        int[] localpixels = new int[oldRect.width() * oldRect.height()];
                        bitmap.getPixels(localpixels, 0, oldRect.width(), oldRect.left, oldRect.top, oldRect.width(), oldRect.height());
                        resultBitmap.setPixels(localpixels, 0, newRect.width(), newRect.left, newRect.top, newRect.width(), newRect.height());

                        // Drawing fills the 60 to 90 band, with slice i of n reporting 30*(i+1)/n
                        // above 60.
                        reportProgress((int) (30 * (i + 1) / (double) images.size()) + 20 * 3);

                    }
                    drawTime = System.currentTimeMillis() - drawStart;
                    saveStart = System.currentTimeMillis();
                    Logger.log(TAG, "TimeCount: drawImageTime " + drawTime);

                    // Saved before the preview is made, because the preview is decoded back from
                    // the output path.
                    BitmapLoader.saveBitmap(context, resultBitmap);
                    saveTime = System.currentTimeMillis() - saveStart;
                    previewStart = System.currentTimeMillis();
                    Logger.log(TAG, "TimeCount: saveImageTime " + saveTime);
                    // The preview is decoded from the saved file with 240 dp as the width and 4096
                    // as the second bound, and the full result is recycled right after.
                    int previewWidth = DensityUtils.dpToPx(context, 240);
                    Bitmap previewBitmap = BitmapLoader.decodeScaled(BitmapLoader.getOutputPath(context),
                            previewWidth, 4096);
                    Logger.log(TAG, "PreviewBitmap Width " + previewBitmap.getWidth() + " Height " + previewBitmap.getHeight());
                    AppApplication.getInstance().setResultBitmap(previewBitmap);
                    resultBitmap.recycle();
                    resultBitmap = null;
                    // 99 is the highest value reportProgress sends; completion itself is signalled
                    // by message 0.
                    reportProgress(99);
                    previewTime = System.currentTimeMillis() - previewStart;
                    Logger.log(TAG, "TimeCount: processPreviewImageTime " + previewTime);
                    totTime = System.currentTimeMillis() - startTime;
                    Logger.log(TAG, "TimeCount: totTime " + totTime);

                    System.gc();
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        } catch (OutOfMemoryError e) {
            handler.sendEmptyMessage(3);
            // resultBitmap is non-null only if the error struck after it was allocated and before
            // it was recycled.
            if (resultBitmap != null) {
                resultBitmap.recycle();
                resultBitmap = null;
            }
        }
    }

    /**
     * 计算重叠区域像素高度,使当前图片的底部与下一张图片顶部无缝对接<br/>
     * 从最大可能的重叠高度开始逐行对比扫描线,所有扫描线的像素差值都不超过阈值时即以此高度作为重叠区域像素高度<br/>
     *
     * @param processId 图片下标
     * @param topBitmap 上方的图片
     * @param downBitmap 下方的图片
     * @return int 重叠区域的像素高度
     */
    final int calcContentOverlap(int processId, Bitmap topBitmap, Bitmap downBitmap) {
        try {
            int curFootHeight, curHeadHeight, curLength;

            // For the first pair the upper image has no extra footer band; the lower image always
            // skips the header plus the extra header band. curLength caps the overlap at the
            // content height of the smaller side.
            if (processId == 0) {
                curFootHeight = footHeight;
                curHeadHeight = headHeight + headHeightExtra;
                curLength = Math.min(topBitmap.getHeight() - headHeight - footHeight,
                        downBitmap.getHeight() - headHeight - footHeight - headHeightExtra);
            } else {
                curFootHeight = footHeight + footHeightExtra;
                curHeadHeight = headHeight + headHeightExtra;
                curLength = Math.min(topBitmap.getHeight() - headHeight - footHeight,
                        downBitmap.getHeight() - headHeight - footHeight - headHeightExtra - footHeightExtra);
            }
            int[] pixelsTop;
            int[] pixelsDown;
            // Full-frame buffers sized from the first image, so both bitmaps must be at least
            // width by height, and each call holds two whole frames of ints.
            pixelsTop = new int[width * height];
            pixelsDown = new int[width * height];
            topBitmap.getPixels(pixelsTop, 0, width, 0, 0, width, height);
            downBitmap.getPixels(pixelsDown, 0, width, 0, 0, width, height);
            int difference = 0;
            int step = 1;

            /* 以下代码为解决扫描线效率问题采用的性能优化手段 */
            if (overlapThreshold > 0) {
                //把差异值的阈值和跳跃步长进行动态调整
                double thresholdPower = overlapThreshold;
                // Sampling stride is derived from the threshold, and larger thresholds give a
                // smaller step. With threshold 4000 and width 1080: range 0, offset 0.15,
                // curHeight 26667, 26667/765 is about 34.9, and 1080/34.9 truncates to 30, which
                // lies inside the 10 to 40 clamp.
                double thresholdRange = (thresholdPower - 4000) / 2000;
                double thresholdOffset = 0.15 + thresholdRange * 0.05;
                double curHeight = overlapThreshold / thresholdOffset;
                int roughlyStep = (int) (width / (curHeight / 765));
                Logger.log(TAG, "calcContentOverlayOffsetFast Step " + roughlyStep);
                //容错默认值
                if (roughlyStep < 10) {
                    roughlyStep = 10;
                } else if (roughlyStep > 40) {
                    roughlyStep = 40;
                }
                // With a threshold of zero or less the step stays 1 and every column is compared.
                step = roughlyStep;
            }

            // Tries the largest overlap first, so the first length whose rows all match is
            // returned; 0 comes back when none matches or curLength is not positive.
            for (int i = curLength; i > 0; i--) {
                // topIndex is the first of the last i content rows above the upper image's footer.
                // Row j from there is compared with row j below the lower image's header bands:
                // height 2000, footer 100 and i 500 give rows 1400 to 1899.
                int topIndex = topBitmap.getHeight() - curFootHeight - i;
                for (int j = 0; j < i; j++) {
                    difference = rowDiffSum(pixelsTop, pixelsDown, topIndex + j, curHeadHeight + j, step);
                    // Stops at the first mismatched row; difference then stays above the threshold
                    // and the check below rejects this length.
                    if (difference > overlapThreshold)
                        break;
                }
                if (difference <= overlapThreshold) {
                    return i;
                }
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            throw err;
        }
        return 0;
    }


    /**
     * 计算页脚的像素高度,通过扫描线对比,如果扫描线对比出来的像素差值小,继续下一条线<br/>
     *
     * @param topBitmap 第一张图片
     * @param downBitmap 对比的图片
     * @return int 页脚的像素高度
     */
    private int calcFootHeight(Bitmap topBitmap, Bitmap downBitmap) {
        try {
            double difference;
            int[] pixelsTop;
            int[] pixelsDown;
            int footHeight = 0;
            int topIndex = 0;
            pixelsTop = new int[width * height];
            pixelsDown = new int[width * height];
            // Scans upward from the last row and counts rows whose average difference stays within
            // diffRatioThreshold; the first mismatch ends the footer, and identical images return
            // the full height.
            topIndex = height - 1;

            topBitmap.getPixels(pixelsTop, 0, width, 0, 0, width, height);
            downBitmap.getPixels(pixelsDown, 0, width, 0, 0, width, height);

            for (int i = topIndex; i >= 0; i--) {
                difference = rowDiffAverage(pixelsTop, pixelsDown, i, i, 1);
                if (difference > diffRatioThreshold)
                    break;
                footHeight++;
            }
            return footHeight;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            throw err;
        }
    }

    /**
     * 计算页眉的像素高度,从起始行开始通过扫描线对比,如果扫描线对比出来的像素差值小,继续下一条线<br/>
     *
     * @param topBitmap 第一张图片
     * @param downBitmap 对比的图片
     * @return int 页眉的像素高度（包含起始行）
     */
    private int calcHeadHeight(Bitmap topBitmap, Bitmap downBitmap) {
        try {
            double difference;
            int[] pixelsTop;
            int[] pixelsDown;
            // Counting starts at startRow, so rows above it are included unchecked: startRow 10
            // with rows 10 to 59 matching and row 60 differing returns 60.
            int headHeight = startRow;
            int topIndex = 0;
            pixelsTop = new int[width * height];
            pixelsDown = new int[width * height];
            topIndex = startRow;

            topBitmap.getPixels(pixelsTop, 0, width, 0, 0, width, height);
            downBitmap.getPixels(pixelsDown, 0, width, 0, 0, width, height);

            for (int i = topIndex; i < height; i++) {
                difference = rowDiffAverage(pixelsTop, pixelsDown, i, i, 1);
                if (difference > diffRatioThreshold)
                    break;
                headHeight++;
            }
            return headHeight;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            throw err;
        }
    }

    /**
     * 计算页眉以下额外的相同区域的像素高度,通过扫描线对比,如果扫描线对比出来的像素差值小,继续下一条线<br/>
     *
     * @param topBitmap 参照的图片
     * @param downBitmap 对比的图片
     * @return int 额外相同区域的像素高度
     */
    private int calcHeadExtraHeight(Bitmap topBitmap, Bitmap downBitmap) {
        try {
            int difference;
            int[] pixelsTop;
            int[] pixelsDown;
            int headExtraHeight = 0;
            int topIndex = 0;
            pixelsTop = new int[width * height];
            pixelsDown = new int[width * height];
            // Starts right below the header, so headHeight, shadow included, must be final before
            // this runs. It uses the row-sum test with step 2 rather than the average ratio.
            topIndex = headHeight;

            topBitmap.getPixels(pixelsTop, 0, width, 0, 0, width, height);
            downBitmap.getPixels(pixelsDown, 0, width, 0, 0, width, height);

            for (int i = topIndex; i < height; i++) {
                difference = rowDiffSum(pixelsTop, pixelsDown, i, i, 2);
                if (difference > overlapThreshold)
                    break;
                headExtraHeight++;
            }
            return headExtraHeight;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            throw err;
        }
    }

    /**
     * 计算所有图片共同的头部和底部高度
     */
    private void calcHeadAndFootHeights() {
        int pairHeadHeight, pairFootHeight;
        // Every image is compared with the first, and the smallest header and footer over all
        // pairs are kept, so a band counts only if all images share it.
        refBitmap = loadBitmap(images.get(0).getPath());
        curBitmap = loadBitmap(images.get(1).getPath());
        headHeight = calcHeadHeight(refBitmap, curBitmap);
        footHeight = calcFootHeight(refBitmap, curBitmap);
        //loop to the last but one
        for (int i = 0; i <= images.size() - 2; i++) {
            curBitmap = loadBitmap(images.get(i + 1).getPath());
            pairHeadHeight = calcHeadHeight(refBitmap, curBitmap);
            pairFootHeight = calcFootHeight(refBitmap, curBitmap);

            if (headHeight > pairHeadHeight)
                headHeight = pairHeadHeight;

            if (footHeight > pairFootHeight)
                footHeight = pairFootHeight;

            // Fills the 0 to 20 progress band, one step per pair.
            reportProgress((int) ((20 * (i + 1)) / (double) (images.size() - 1)));

        }
        // Bands no taller than 5 dp are treated as absent.
        int minHeight = DensityUtils.dpToPx(context, 5);
        if (headHeight <= minHeight) {
            headHeight = 0;
        }
        if (footHeight <= minHeight) {
            footHeight = 0;
        }
        Logger.log(TAG, "headHeight: " + headHeight + " footHeight: " + footHeight);
    }

    /**
     * 计算从第二张图片起的额外头部高度
     */
    private void calcHeadExtraHeights() {
        int pairHeadExtraHeight;
        // Image 1 is the reference because only images after the first lose this band when
        // drawing; images 2 onward are compared against it and the smallest band is kept.
        refBitmap = loadBitmap(images.get(1).getPath());
        curBitmap = loadBitmap(images.get(2).getPath());
        headHeightExtra = calcHeadExtraHeight(refBitmap, curBitmap);
        //loop to the last but one
        for (int i = 1; i <= images.size() - 2; i++) {
            curBitmap = loadBitmap(images.get(i + 1).getPath());
            pairHeadExtraHeight = calcHeadExtraHeight(refBitmap, curBitmap);

            if (headHeightExtra > pairHeadExtraHeight)
                headHeightExtra = pairHeadExtraHeight;

            // Fills 20 to 40: with 4 images, i runs from 1 to 2 and reports 20 + 13 and then 20 +
            // 20.
            reportProgress(20 + (int) ((20 * (i + 1)) / (double) (images.size() - 1)));

        }
        int minHeight = DensityUtils.dpToPx(context, 5);
        if (headHeightExtra <= minHeight) {
            headHeightExtra = 0;
        }
        footHeightExtra = 0;
        Logger.log(TAG, "headHeightExtra: " + headHeightExtra + " footHeightExtra: " + footHeightExtra);
    }

    /**
     * 对比两个图片扫描线像素差值，取平均值
     *
     * @param pixelsTop 第一张图片的像素
     * @param pixelsDown 第二张图片的像素
     * @param top 顶部扫描线下标
     * @param down 底部扫描线下标
     * @param step 每次步长
     * @return double 扫描线像素差平均值
     */
    private double rowDiffAverage(int[] pixelsTop, int[] pixelsDown, int top, int down, int step) {
        // Averages diffRatio over the sampled columns; counter is at least 1 whenever width is
        // positive, so the division is defined.
        double difference = 0;
        int counter = 0;
        for (int i = 0; i < width; i += step) {
            difference += PixelUtil.diffRatio(pixelsTop[top * width + i], pixelsDown[down * width + i]);
            counter++;
        }
        return (difference / counter);
    }


    /**
     * 对比两个图片扫描线像素差值之和，如果超过overlapThreshold差值则直接放弃
     *
     * @param pixelsTop 第一张图片的像素
     * @param pixelsDown 第二张图片的像素
     * @param top 顶部扫描线下标
     * @param down 底部扫描线下标
     * @param step 步长
     * @return int 扫描线像素差
     */
    private int rowDiffSum(int[] pixelsTop, int[] pixelsDown, int top, int down, int step) {
        // Sums diffSum over every step-th column and returns as soon as the total passes
        // overlapThreshold. A result above the threshold is therefore only a lower bound, which is
        // enough because callers only compare it against that threshold.
        int difference = 0;
        for (int i = 0; i < width; i += step) {

            difference += PixelUtil.diffSum(pixelsTop[top * width + i], pixelsDown[down * width + i]);
            if (difference > overlapThreshold) {
                return difference;
            }
        }
        return difference;
    }

    /**
     * 从缓存中读取图片，如果没有就从本地读取，取得后通过BitmapUtils判断图片是否经过旋转，是则调正
     *
     * @param path String
     * @return Bitmap
     */
    Bitmap loadBitmap(String path) {
        // A cache hit is returned as stored, already rotated. A miss is decoded, turned upright by
        // its recorded rotation and cached under the same path, so the rotation is not repeated
        // while the entry stays cached.
        Bitmap bitmap = bitmapCache.getBitmap(path);
        if (bitmap == null) {
            bitmap = BitmapLoader.decodeFile(path);
            int degree = BitmapUtils.readRotation(path);
            if (degree != 0) {
                bitmap = BitmapUtils.rotate(bitmap, degree);
            }
            bitmapCache.putBitmap(path, bitmap);
        }

        return bitmap;
    }

    void reportProgress(int percent) {

        // Capped at 99. The stages use 0 to 20 for header and footer, 20 to 40 for the extra
        // header, 40 to 60 for overlaps, 60 to 90 for drawing, and 99 after the preview.
        if (percent > 99) {
            percent = 99;
        }

        // Progress goes out as what 1 with the percent stored under the key "process".
        Message message = new Message();
        Bundle dataBundle = new Bundle();
        message.what = 1;
        dataBundle.putInt("process", percent);
        message.setData(dataBundle);

        handler.sendMessage(message);
    }
}
