/*
 * Robolectric tests of manual vertical stitching. stitchMode is forced to 1 by reflection and
 * images are set, so the stitch menu starts ManualModeActivity for a result. Tapping a row there
 * starts CropImageActivity, whose "cropRect" result updates that image's ImageBox. Preview and
 * save then join the cropped bands top to bottom. The crop screen is driven by synthetic touches
 * on hit rects that CropOverlay computes only when drawn, so draw() runs before each lookup.
 */
package bos.consoar.imagestitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.prefs.FirstRunPrefs;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.ui.MainActivity;
import bos.consoar.imagestitch.ui.activity.manualmode.CropImageActivity;
import bos.consoar.imagestitch.ui.activity.manualmode.CropImageView;
import bos.consoar.imagestitch.ui.activity.manualmode.CropOverlay;
import bos.consoar.imagestitch.ui.activity.manualmode.ManualModeActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** Manual vertical mode: the width check, the crop screen, preview and save back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualModeTest {

    /**
     * Three pages 320 wide, of heights 400, 300 and 200. The later size checks add them as 400 +
     * B's band + 200.
     */
    private static final Bitmap A = TestSupport.page(320, 400, 0);
    private static final Bitmap B = TestSupport.page(320, 300, 380);
    private static final Bitmap C = TestSupport.page(320, 200, 660);

    /** Writes the pages as PNGs, oldest first, so the grid keeps this order. */
    private static File[] pngs(Bitmap... pages) {
        // Times of 1,000,000 ms times (i+1) rise with i, so the oldest-first grid keeps the given
        // order.
        File[] files = new File[pages.length];
        for (int i = 0; i < pages.length; i++) {
            files[i] = TestSupport.writePng(new File(TestSupport.imagesDir(), "m" + i + ".png"), pages[i]);
            assertTrue(files[i].setLastModified(1000000L * (i + 1)));
        }
        return files;
    }

    /**
     * getDeclaredField on the runtime class finds only fields declared by that class itself, not
     * inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The first getNextStartedActivityForResult drains anything already queued. The returned value
     * is then only what the stitch menu starts, or null when it starts nothing, as with the width
     * check.
     */
    private static IntentForResult startStitching(MainActivity main, File... files) throws Exception {
        Field mode = MainActivity.class.getDeclaredField("stitchMode");
        mode.setAccessible(true);
        mode.setInt(main, 1);
        TestSupport.setImages(main, files);
        shadowOf(main).getNextStartedActivityForResult();
        TestSupport.clickMenu(main, R.id.action_stitch_start);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Draws the view once, which is where the overlay places its grips and arrows. */
    private static CropOverlay draw(CropImageView view) throws Exception {
        // The offscreen bitmap has the view's own size, so the view must already be laid out.
        // createBitmap rejects a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return (CropOverlay) field(view, "overlay");
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event at (x, y) with zero down and event times, recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up at the same centre point with no move between them, so it acts as a tap rather
     * than a drag.
     */
    private static void tap(CropImageView view, Rect r) {
        touch(view, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(view, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
    }

    /** Drags from the centre of r down by dy screen pixels. */
    private static void drag(CropImageView view, Rect r, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(view, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY() + dy);
        touch(view, MotionEvent.ACTION_UP, r.centerX(), r.centerY() + dy);
    }

    /**
     * Idling lets work the activity posted during setup run before the test reads or touches its
     * views.
     */
    private static CropImageActivity openCrop(Intent intent) {
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        TestSupport.idle();
        return crop;
    }

    /**
     * Clicks menu id 3, then requires the screen to finish with RESULT_OK and returns the
     * "cropRect" extra of its result.
     */
    private static Rect save(CropImageActivity crop) {
        TestSupport.clickMenu(crop, 3);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent().getParcelableExtra("cropRect");
    }

    /**
     * Samples every 7th column and compares whole ARGB values. Both rows must lie inside their
     * bitmaps.
     */
    private static boolean sameRow(Bitmap a, int ya, Bitmap b, int yb) {
        for (int x = 0; x < a.getWidth(); x += 7) {
            if (a.getPixel(x, ya) != b.getPixel(x, yb)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void manualModeFromMainCropsPreviewsAndSaves() throws Exception {
        MainActivity main = TestSupport.startMain();
        File[] files = pngs(A, B, C);
        File narrow = TestSupport.writePng(new File(TestSupport.imagesDir(), "narrow.png"), TestSupport.page(300, 300, 0));

        // Another width only toasts.
        assertNull(startStitching(main, files[0], narrow));
        assertEquals(main.getString(R.string.manualvertical_mode_imagecheck_hint), ShadowToast.getTextOfLatestToast());

        IntentForResult started = startStitching(main, files);
        assertEquals(ManualModeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.requestCode);
        ManualModeActivity manual = Robolectric.buildActivity(ManualModeActivity.class, started.intent).setup().get();
        TestSupport.idle();

        // The first-run hint hides the list until it is dismissed.
        RecyclerView list = (RecyclerView) manual.findViewById(R.id.recyclerView);
        assertEquals(View.INVISIBLE, list.getVisibility());
        ViewGroup content = (ViewGroup) manual.findViewById(android.R.id.content);
        ShowcaseView hint = null;
        // Scans every child of the content view and keeps the last ShowcaseView found.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) {
                hint = (ShowcaseView) content.getChildAt(i);
            }
        }
        hint.hide();
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(3, list.getAdapter().getItemCount());

        // Open the second image and drag its top grip down in edit mode.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        IntentForResult opened = shadowOf(manual).getNextStartedActivityForResult();
        // The crop screen is started with request code 1. It gets the row's path, plus the
        // previous image's crop (A's full 0,0,320,400) as preBitmapCropRect.
        assertEquals(1, opened.requestCode);
        assertEquals(files[1].getPath(), opened.intent.getStringExtra("uri"));
        assertEquals(new Rect(0, 0, 320, 400), opened.intent.getParcelableExtra("preBitmapCropRect"));
        CropImageActivity crop = openCrop(opened.intent);
        CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        // Menu id 2 turns on edit mode before the grips are dragged.
        TestSupport.clickMenu(crop, 2);
        CropOverlay overlay = draw(view);
        // The image matrix is read before the drag to convert screen pixels back. With a vertical
        // scale of 1.6, 40 screen pixels are 40 / 1.6 * 2 = 50 original pixels; the tolerance of
        // 1.0 absorbs rounding.
        float[] m = new float[9];
        overlay.imageMatrix.getValues(m);
        drag(view, overlay.topGripRect, 40);
        Rect band = save(crop);
        // 40 screen pixels over the half-size preview, in original pixels.
        assertEquals(40 / m[Matrix.MSCALE_Y] * 2, band.top, 1.0);
        // Only the top moves; the sides and the bottom keep B's full 320x300.
        assertEquals(new Rect(0, band.top, 320, 300), band);

        // Feeds the crop result back so ManualModeActivity stores the band in ImageBox 1. The wait
        // then holds until that row's thumbnail is redrawn at half the band's height.
        shadowOf(manual).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        List<ImageBox> images = AppApplication.getInstance().getImageBoxes();
        assertEquals(band, images.get(1).getCropRect());
        TestSupport.waitFor(() -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
            return row != null && ((ImageView) row.itemView.findViewById(R.id.image)).getHeight() == band.height() / 2;
        });

        // Preview: the bands one under another.
        TestSupport.clickMenu(manual, 2);
        View preview = manual.findViewById(R.id.preview_image);
        TestSupport.waitFor(() -> preview.getVisibility() == View.VISIBLE);
        Bitmap stitched = ((BitmapDrawable) ((ImageView) preview).getDrawable()).getBitmap();
        // A and C join whole and B only as its band. Row 399 is A's last row, row 400 is B at
        // band.top, and the last row is C's row 199.
        int height = 400 + band.height() + 200;
        assertEquals(320, stitched.getWidth());
        assertEquals(height, stitched.getHeight());
        assertTrue(sameRow(stitched, 399, A, 399));
        assertTrue(sameRow(stitched, 400, B, band.top));
        assertTrue(sameRow(stitched, height - 1, C, 199));

        // Save: back to the main screen with the result panel.
        TestSupport.clickMenu(manual, 3);
        TestSupport.waitFor(manual::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_result_layout).getVisibility());
        assertNotNull(((ImageView) main.findViewById(R.id.main_resultImage_vertical)).getDrawable());
        // Only the bounds of the saved output are decoded. Its size must match the preview, 320 by
        // 400 + band + 200.
        BitmapFactory.Options out = BitmapLoader.decodeBounds(BitmapLoader.getOutputPath(main));
        assertEquals(height, out.outHeight);
        assertEquals(320, out.outWidth);
    }

    /**
     * A photo stored 400x320 whose tag turns it a quarter goes with a plain 320x400 one: the width
     * check, the crops, the crop screen and the join all take it upright. A crop one column
     * narrower, as the crop screen can return, joins too, and the canvas keeps the widest crop.
     */
    @Test
    public void taggedPhotosJoinUprightAndNarrowedCropsJoin() throws Exception {
        MainActivity main = TestSupport.startMain();
        // Clearing the manual-mode first-run flag skips the hint, so the list is usable without
        // dismissing anything.
        new FirstRunPrefs(main, "first_run_manual_mode").setFirstRun(false);
        File[] files = new File[2];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(TestSupport.imagesDir(), "turned" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // i=0 writes a 320x400 page tagged normal. i=1 writes a 400x320 page tagged
                // ROTATE_90, which is 320x400 once turned upright.
                TestSupport.page(320 + 80 * i, 400 - 80 * i, 500 * i).compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            ExifInterface exif = new ExifInterface(files[i].getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(i == 1
                    ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
            assertTrue(files[i].setLastModified(1000000L * (i + 1)));
        }
        ManualModeActivity manual = Robolectric.buildActivity(ManualModeActivity.class,
                startStitching(main, files).intent).setup().get();
        TestSupport.idle();
        List<ImageBox> images = AppApplication.getInstance().getImageBoxes();
        // The turned photo's default crop is in upright terms, 320x400, not its stored 400x320.
        assertEquals(new Rect(0, 0, 320, 400), images.get(1).getCropRect());

        RecyclerView list = (RecyclerView) manual.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        CropImageActivity crop = openCrop(shadowOf(manual).getNextStartedActivityForResult().intent);
        RectF shown = draw((CropImageView) crop.findViewById(R.id.cropImageView)).imageBounds;
        // The shown bounds have a height to width ratio of 400/320 = 1.25, which only the upright
        // image gives.
        assertEquals(400 / 320f, shown.height() / shown.width(), 0.01);
        assertEquals(new Rect(0, 0, 320, 400), save(crop));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        IntentForResult opened = shadowOf(manual).getNextStartedActivityForResult();
        // Skips the crop screen and returns a crop one column narrower, 319 wide, for image 0. The
        // join still works: width 320 from the widest crop, height 400 + 400 = 800.
        shadowOf(manual).receiveResult(opened.intent, Activity.RESULT_OK, new Intent()
                .putExtra("uri", files[0].getPath()).putExtra("cropRect", new Rect(0, 0, 319, 400)));
        TestSupport.clickMenu(manual, 2);
        View preview = manual.findViewById(R.id.preview_image);
        TestSupport.waitFor(() -> preview.getVisibility() == View.VISIBLE);
        Bitmap stitched = ((BitmapDrawable) ((ImageView) preview).getDrawable()).getBitmap();
        assertEquals(320, stitched.getWidth());
        assertEquals(800, stitched.getHeight());
    }

    @Test
    public void pixelModesNudgeOneOriginalPixelAndExcludeEachOther() throws Exception {
        MainActivity main = TestSupport.startMain();
        File[] files = pngs(A, B);
        TestSupport.setImages(main, files);
        // Opened directly with B's full crop, and the lower 300 rows of A as the previous image's
        // band.
        Intent intent = new Intent(main, CropImageActivity.class)
                .putExtra("uri", files[1].getPath())
                .putExtra("cropRect", new Rect(0, 0, 320, 300))
                .putExtra("preBitmapCropRect", new Rect(0, 100, 320, 400));
        CropImageActivity crop = openCrop(intent);
        CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        TestSupport.clickMenu(crop, 2);
        CropOverlay overlay = draw(view);

        // A grip drag first, so the band is no longer the whole image.
        drag(view, overlay.bottomGripRect, -30);
        Rect dragged = overlay.getBitmapCropRect();
        assertTrue(dragged.bottom < 300);

        // Menu id 4 enters the top fine mode. Three down taps and one up tap move the top one
        // original pixel each: 0 + 3 - 1 = 2. Each tap redraws first, so it hits where the arrow
        // is after the last step.
        TestSupport.clickMenu(crop, 4);
        for (int i = 0; i < 3; i++) {
            tap(view, draw(view).topPixelDownRect);
        }
        tap(view, draw(view).topPixelUpRect);
        assertEquals(2, overlay.getBitmapCropRect().top);
        // Menu id 5 is refused with a toast while the top mode is on. Clicking 4 again leaves it,
        // and 5 then enters the bottom mode.
        TestSupport.clickMenu(crop, 5);
        assertEquals("请先退出顶部微调~", ShadowToast.getTextOfLatestToast());

        TestSupport.clickMenu(crop, 4);
        TestSupport.clickMenu(crop, 5);
        for (int i = 0; i < 3; i++) {
            tap(view, draw(view).bottomPixelUpRect);
        }
        // Menu id 4 is now the one refused, and three up taps lift the bottom by exactly 3.
        TestSupport.clickMenu(crop, 4);
        assertEquals("请先退出底部微调~", ShadowToast.getTextOfLatestToast());
        assertEquals(dragged.bottom - 3, overlay.getBitmapCropRect().bottom);

        // Out of edit mode the grips do not move.
        TestSupport.clickMenu(crop, 2);
        drag(view, draw(view).topGripRect, 50);
        assertEquals(new Rect(0, 2, 320, dragged.bottom - 3), save(crop));
    }
}
