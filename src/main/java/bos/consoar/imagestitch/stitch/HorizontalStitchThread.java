/*
 * Runs on its own thread to lay a list of images side by side into one ARGB_8888 bitmap, save it,
 * and decode a scaled preview from the saved file. A first pass reads only each image's size and
 * rotation to size the canvas. A second pass loads each full bitmap through the shared
 * BitmapCache, copies the rows between the top and bottom crops, and writes them at a running x
 * offset. Progress and outcome reach the caller's Handler as messages: what 1 carries a value
 * under "process", then 0 on success, 2 when the crops leave no rows, and 3 on OutOfMemoryError.
 */
package bos.consoar.imagestitch.stitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.prefs.CropSettings;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.DensityUtils;
import bos.consoar.imagestitch.support.util.Logger;

import java.util.List;

public class HorizontalStitchThread extends Thread {
    private static final String TAG = Logger.getTag(HorizontalStitchThread.class);

    private List<ImageBox> images;
    private Context context;
    private Handler handler;
    private Bitmap stitchedBitmap;
    private BitmapCache bitmapCache;
    private Paint paint;
    private CropSettings settings;
    /**
     * These crop flags are read once from CropSettings when the thread is built. A crop applies
     * only when its own flag and cropEnabled are both true.
     */
    private boolean topCropEnabled = false;
    private boolean bottomCropEnabled = false;
    private boolean cropEnabled = false;

    public HorizontalStitchThread(Context context, Handler handler,
                                  List<ImageBox> images) {
        this.images = images;
        this.handler = handler;
        this.context = context;
        bitmapCache = BitmapCache.getInstance();
        // initialize must run after context is assigned, because it reads CropSettings through
        // context.getApplicationContext().
        initialize();
    }

    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        settings = new CropSettings(context.getApplicationContext());
        topCropEnabled = settings.isTopCropEnabled();
        bottomCropEnabled = settings.isBottomCropEnabled();
        cropEnabled = settings.isCropEnabled();
    }

    @Override
    public void run() {
        try {
            long t0 = System.currentTimeMillis();
            long t1, t2;
            reportProgress(0);

            // minHeight starts at Integer.MAX_VALUE so that the first image's height always
            // replaces it.
            int totalWidth = 0, maxHeight = 0, minHeight = Integer.MAX_VALUE;
            for (int i = 0; i < images.size(); i++) {
                // Only outWidth and outHeight are taken from these options, and they are swapped
                // below when the file carries a quarter-turn rotation.
                BitmapFactory.Options options = BitmapLoader.decodeBounds(images.get(i)
                        .getPath());
                int width = options.outWidth;
                int height = options.outHeight;
                int degree = BitmapUtils.readRotation(images.get(i).getPath());
                // a quarter turn swaps the image's width and height
                if (degree == 90 || degree == 270) {
                    width = options.outHeight;
                    height = options.outWidth;
                }
                totalWidth = totalWidth + width;
                maxHeight = height > maxHeight ? height : maxHeight;
                minHeight = height < minHeight ? height : minHeight;
            }
            // For example, with only the top crop on and a status bar of 72 px, cropTop is 72 and
            // cropBottom is 0.
            int cropTop = (topCropEnabled && cropEnabled) ? DensityUtils.getStatusBarHeight(context)
                    : 0;
            int cropBottom = (bottomCropEnabled && cropEnabled) ? DensityUtils.getBottomBarHeight(context)
                    : 0;
            // An image no taller than both crops together has no rows left, so the run stops with
            // the calculation error.
            if (minHeight <= cropTop + cropBottom) {
                handler.sendEmptyMessage(2);
                return;
            }
            // The width is the sum of all widths, and the height is the tallest image less both
            // crops. For example, images of 1080x1920 and 720x1280 with crops of 72 and 0 give a
            // 1800 x 1848 canvas.
            int stitchedHeight = maxHeight - cropTop - cropBottom;

            stitchedBitmap = Bitmap.createBitmap(totalWidth, stitchedHeight,
                    Bitmap.Config.ARGB_8888);
            Logger.log(TAG, "SaveImage Width " + totalWidth + " Height "
                    + stitchedHeight);

            int x = 0;
            for (int i = 0; i < images.size(); i++) {
                // loadBitmap returns the bitmap already rotated, so its width here matches the
                // swapped width used for the canvas in the first pass.
                Bitmap bitmap = loadBitmap(images.get(i).getPath());
                // Each image is taller than cropTop plus cropBottom, as checked above.
                int[] pixels = new int[bitmap.getWidth()
                        * (bitmap.getHeight() - cropTop - cropBottom)];
                // Reading starts at row cropTop with a stride of the bitmap's width, so the array
                // holds the kept rows packed one after another.
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, cropTop,
                        bitmap.getWidth(),
                        bitmap.getHeight() - cropTop - cropBottom);
                // Every image is written at y 0, so each one is top-aligned. Rows below a shorter
                // image keep the canvas's pixels as created.
                stitchedBitmap.setPixels(pixels, 0, bitmap.getWidth(), x, 0,
                        bitmap.getWidth(), bitmap.getHeight() - cropTop
                                - cropBottom);
                // x advances by the full width because horizontal stitching crops no columns. In
                // the example above, the second image starts at x = 1080.
                x += bitmap.getWidth();
                // Drawing fills progress up to 90. For example, after 2 of 3 images the value is
                // (int)(90.0 * 2 / 3) = 60.
                reportProgress((int) (90.0 * (i + 1) / images.size()));
            }

            t2 = System.currentTimeMillis();
            long drawImageTime = t2 - t0;

            t1 = System.currentTimeMillis();
            Logger.log(TAG, "TimeCount: drawImageTime "
                    + drawImageTime);

            // Saving must come before the preview, because the preview is decoded back from the
            // output path rather than scaled from stitchedBitmap.
            BitmapLoader.saveBitmap(context, stitchedBitmap);

            t2 = System.currentTimeMillis();
            long saveImageTime = t2 - t1;

            t1 = System.currentTimeMillis();
            Logger.log(TAG, "TimeCount: saveImageTime "
                    + saveImageTime);

            // Here 240 dp bounds the preview's height and 4096 its width, so a wide strip becomes
            // a fixed-height preview.
            int previewHeight = DensityUtils.dpToPx(context, 240.0F);
            Bitmap previewBitmap = BitmapLoader.decodeScaled(
                    BitmapLoader.getOutputPath(context), 4096,
                    previewHeight);
            Logger.log(TAG, "PreviewBitmap Width " + previewBitmap.getWidth()
                    + " Height " + previewBitmap.getHeight());

            // The preview is stored on the application object before message 0 is sent, so it is
            // already set when success is reported.
            AppApplication.getInstance().setResultBitmap(previewBitmap);

            // The full-size canvas is released once it has been saved and previewed. The field is
            // nulled so the catch block cannot recycle it a second time.
            stitchedBitmap.recycle();
            stitchedBitmap = null;

            // This is the last progress value; completion itself is signalled by message 0.
            reportProgress(99);

            t2 = System.currentTimeMillis();
            long processPreviewImageTime = t2 - t1;

            t1 = System.currentTimeMillis();
            Logger.log(TAG, "TimeCount: processPreviewImageTime "
                    + processPreviewImageTime);

            // t1 was taken just after the preview step, so totTime spans the whole run.
            long totTime = t1 - t0;
            Logger.log(TAG, "TimeCount: totTime " + totTime);

            System.gc();
            handler.sendEmptyMessage(0);

        } catch (OutOfMemoryError e) {
            // Only OutOfMemoryError is caught. The caller gets message 3, and any canvas already
            // allocated is recycled.
            handler.sendEmptyMessage(3);

            if (stitchedBitmap != null) {
                stitchedBitmap.recycle();
                stitchedBitmap = null;
            }
        }
    }

    /**
     * Returns the cached bitmap for path. If there is none, it decodes the file, applies its
     * stored rotation, and caches the rotated result, so every cached entry is already upright and
     * a later lookup skips both decoding and rotation.
     */
    private Bitmap loadBitmap(String path) {
        Bitmap bitmap = bitmapCache.getBitmap(path);
        int degree = 0;
        if (bitmap == null) {
            bitmap = BitmapLoader.decodeFile(path);
            degree = BitmapUtils.readRotation(path);
            if (degree != 0) {
                bitmap = BitmapUtils.rotate(bitmap, degree);
            }
            bitmapCache.putBitmap(path, bitmap);
        }
        return bitmap;
    }

    /**
     * Sends a what-1 message whose bundle holds the value under "process". The value is clamped at
     * 99, so this method never reports 100.
     */
    void reportProgress(int val) {
        val = val > 99 ? 99 : val;
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.what = 1;
        bundle.putInt("process", val);
        msg.setData(bundle);
        handler.sendMessage(msg);

    }
}
