/*
 * Robolectric tests of stitching at xhdpi, driven through MainActivity's menu, settings panel and
 * result panel. Fake screenshots are cut from TestSupport.page: screen() lays a header and a
 * footer taken from far-off seeds over the body, so those bands match across screens while the
 * body shows the page scrolled, and shade() shifts colours to mimic a toolbar shadow or a
 * brightness change. Each test writes the images to Pictures, hands them in through the picker,
 * starts a run, waits for the result panel and decodes the output file. setUp clears the bitmap
 * cache and starts a fresh activity for every test.
 */
package bos.consoar.imagestitch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.TestSupport;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.DensityUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class StitchTest {
    /**
     * Screen size in pixels; W is also the row stride that copy and shade assume, so every bitmap
     * they touch must be W wide.
     */
    private static final int W = 600;
    private static final int H = 300;
    private static final int HEAD = 60;
    private static final int FOOT = 30;
    /**
     * Fewer rows than the app's 6dp shadow height, as the first test asserts, so the grown header
     * covers all of the painted shadow.
     */
    private static final int SHADOW = 8;

    private MainActivity main;

    @Before
    public void setUp() {
        // Clears the shared BitmapCache so no test starts with bitmaps left from another.
        BitmapCache.getInstance().clearCache();
        main = TestSupport.startMain();
    }

    /** One screen of a tall page scrolled down by scroll rows, under a fixed header and above a fixed footer. */
    private static Bitmap screen(int height, int scroll) {
        // Example: screen(300, 100) shows page rows 160 to 369 in its body rows 60 to 269, with
        // the seed-1000000 rows in 0 to 59 and the seed-2000000 rows in 270 to 299.
        Bitmap bitmap = TestSupport.page(W, height, scroll);
        copy(TestSupport.page(W, HEAD, 1000000), 0, bitmap, 0, HEAD);
        copy(TestSupport.page(W, FOOT, 2000000), 0, bitmap, height - FOOT, FOOT);
        return bitmap;
    }

    private static void copy(Bitmap from, int fromRow, Bitmap to, int toRow, int rows) {
        int[] px = new int[W * rows];
        from.getPixels(px, 0, W, 0, fromRow, W, rows);
        to.setPixels(px, 0, W, 0, toRow, W, rows);
    }

    /** Moves every colour channel of rows from to to - 1 by amount, up below 128 and down above. */
    private static Bitmap shade(Bitmap bitmap, int from, int to, int amount) {
        // Blue, green and red each move by amount toward the middle, so values stay within 0 to
        // 255 for amounts up to 128 and each channel ends exactly amount away; alpha is forced
        // opaque. Example with amount 12: 200 becomes 188 and 10 becomes 22, so every channel is
        // 12 away and the pixel as a whole 36.
        int[] px = new int[W * (to - from)];
        bitmap.getPixels(px, 0, W, 0, from, W, to - from);
        for (int i = 0; i < px.length; i++) {
            int shaded = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int v = px[i] >> shift & 0xFF;
                shaded |= (v < 128 ? v + amount : v - amount) << shift;
            }
            px[i] = shaded;
        }
        bitmap.setPixels(px, 0, W, 0, from, W, to - from);
        return bitmap;
    }

    /** A screen whose toolbar casts a shadow over the first content rows. */
    private static Bitmap shadowed(Bitmap screen) {
        // Shifts rows 60 to 67, just under the header, by 100 per channel.
        return shade(screen, HEAD, HEAD + SHADOW, 100);
    }

    private static File[] write(Bitmap... bitmaps) {
        File[] files = new File[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            files[i] = TestSupport.writePng(new File(TestSupport.imagesDir(), "shot" + i + ".png"), bitmaps[i]);
            // Timestamps one second apart keep the files' modification times in argument order;
            // the names shot0, shot1 and so on are reused, so a later call overwrites earlier
            // files.
            files[i].setLastModified(1000000000000L + i * 1000L);
        }
        return files;
    }

    /**
     * Compares a w-by-h block of expected at (ex, ey) with one of actual at (ax, ay), both read
     * with row stride w.
     */
    private static void assertRegion(Bitmap expected, int ex, int ey, Bitmap actual, int ax, int ay, int w, int h) {
        int[] e = new int[w * h];
        int[] a = new int[w * h];
        expected.getPixels(e, 0, w, ex, ey, w, h);
        actual.getPixels(a, 0, w, ax, ay, w, h);
        assertArrayEquals(e, a);
    }

    /**
     * Commits synchronously; any value that is not a Boolean is cast to String.
     */
    private void prefs(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString(key, (String) value).commit();
        }
    }

    private View result() {
        return main.findViewById(R.id.main_result_layout);
    }

    /** Starts from the menu and waits for the result panel. */
    private Bitmap stitch() {
        // The result is read back from the output file, not from the preview.
        TestSupport.clickMenu(main, R.id.action_stitch_start);
        TestSupport.waitFor(() -> result().getVisibility() == View.VISIBLE);
        return BitmapFactory.decodeFile(BitmapLoader.getOutputPath(main));
    }

    private void cancelResult() {
        main.findViewById(R.id.result_cancel).performClick();
        assertEquals(View.INVISIBLE, result().getVisibility());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the list dialog's row, as a user picks it. */
    private void pick(int buttonId, int row) {
        // Idles after the button click so the list dialog is showing, then clicks the row in its
        // RecyclerView; the row must already be laid out, or findViewHolderForAdapterPosition
        // returns null.
        main.findViewById(buttonId).performClick();
        TestSupport.idle();
        TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class)
                .findViewHolderForAdapterPosition(row).itemView.performClick();
        TestSupport.idle();
    }

    /**
     * Three screens scrolled by 100 and 80 rows join into the page itself. The header is taller
     * than the status bar, so it grows by the shadow height (6dp) and the toolbar shadow of the
     * later screens is left out. Link priority 1 trims each overlap from the earlier screen, so
     * the slightly brighter last screen starts right under the grown header. The same result
     * comes single- and multi-threaded.
     */
    @Test
    public void autoVerticalJoinsScrolledScreensSingleAndMultiThreaded() {
        // Preconditions for the expected picture: the header is taller than the status bar, and
        // the painted shadow is shorter than the app's shadow height.
        assertTrue(HEAD > DensityUtils.getStatusBarHeight(main) && SHADOW < main.shadowHeightPx);
        // Screens scrolled 0, 100 and 180 rows, each with a toolbar shadow; the last one is also
        // shaded by 12 all over.
        TestSupport.setImages(main, write(shadowed(screen(H, 0)), shadowed(screen(H, 100)),
                shade(shadowed(screen(H, 180)), 0, H, 12)));
        // The last screen contributes from its row HEAD + shadowHeightPx on; at xhdpi 6dp is 12
        // px, so its row 72 lands at output row 60 + 12 + 180 = 252.
        int seam = HEAD + main.shadowHeightPx + 180;
        // Expected: the whole 480-row page carrying only the first screen's shadow, with rows 252
        // to 479, footer included, shaded as in the last screen.
        Bitmap expected = shade(shadowed(screen(H + 180, 0)), seam, H + 180, 12);
        Bitmap out = stitch();
        assertEquals(main.getString(R.string.autovertical_mode_start_hint), toast());
        assertTrue(expected.sameAs(out));
        assertEquals(100, ((NumberProgressBar) main.findViewById(R.id.number_progress_bar)).getProgress());

        cancelResult();
        // The same images run again with the multi_thread preference on and must give the same
        // bitmap.
        prefs("multi_thread", true);
        assertTrue(expected.sameAs(stitch()));
        // the workers' threads end with the run
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("pool-")));
    }

    /**
     * Pixels that differ by 12 in every channel are 36 of 765 apart: within the 0.05 header and
     * footer tolerance and, with 36 samples a row, within the 4000 overlap sum. Link priority 0
     * trims the overlap from the later screen, so the seam falls above the footer.
     */
    @Test
    public void toleranceCountsChannelDifferencesOutOf765() {
        main.imageLinkPriority = 0;
        // The second screen is scrolled 70 rows and shaded by 12 everywhere, header and footer
        // included, so no band matches exactly.
        TestSupport.setImages(main, write(screen(H, 0), shade(screen(H, 70), 0, H, 12)));
        Bitmap out = stitch();
        // Expected: a 370-row page whose rows from 270 on come from the shaded second screen (its
        // rows 200 to 299, as it sits 70 rows down), so the first screen keeps everything above
        // its footer.
        assertTrue(shade(screen(H + 70, 0), H - FOOT, H + 70, 12).sameAs(out));
    }

    @Test
    public void autoVerticalErrorsToastAndLeaveThePanelHidden() throws Exception {
        // Screens of 300 and 299 rows fail the image check at once: a toast, and no output file is
        // written.
        TestSupport.setImages(main, write(screen(H, 0), screen(H - 1, 0)));
        TestSupport.clickMenu(main, R.id.action_stitch_start);
        assertEquals(main.getString(R.string.autovertical_mode_imagecheck_hint), toast());
        assertFalse(new File(BitmapLoader.getOutputPath(main)).exists());

        // identical screens are all header and footer
        TestSupport.setImages(main, write(screen(H, 0), screen(H, 0)));
        // Run twice: after a failed calculation the start item must accept a new run, showing the
        // start hint rather than the busy hint.
        for (int run = 0; run < 2; run++) {
            TestSupport.clickMenu(main, R.id.action_stitch_start);
            assertEquals(main.getString(R.string.autovertical_mode_start_hint), toast());
            TestSupport.waitFor(() -> main.getString(R.string.calculate_error_hint).equals(toast()));
        }
        assertEquals(View.INVISIBLE, result().getVisibility());

        // Reaches the private handler by reflection and sends message 3 directly; the test expects
        // the out-of-memory hint, the progress hint GONE and the result panel still hidden.
        Field field = MainActivity.class.getDeclaredField("messageHandler");
        field.setAccessible(true);
        ((Handler) field.get(main)).sendEmptyMessage(3);
        TestSupport.idle();
        assertEquals(main.getString(R.string.oom_error_hint), toast());
        assertEquals(View.GONE, main.findViewById(R.id.progress_hint).getVisibility());
        assertEquals(View.INVISIBLE, result().getVisibility());
    }

    @Test
    public void startWithoutImagesOrWhileRunningOnlyToasts() {
        TestSupport.clickMenu(main, R.id.action_stitch_start);
        assertEquals(main.getString(R.string.image_less_than_one_hint), toast());

        // Mode 2 is the simple vertical join, used here with a single screen.
        main.stitchMode = 2;
        TestSupport.setImages(main, write(screen(H, 0)));
        // Two clicks with no idling between, so the second arrives while the first run is still
        // going and only toasts the busy hint; the first run must still finish.
        shadowOf(main).clickMenuItem(R.id.action_stitch_start);
        shadowOf(main).clickMenuItem(R.id.action_stitch_start);
        assertEquals(main.getString(R.string.stitching_hint), toast());
        TestSupport.waitFor(() -> result().getVisibility() == View.VISIBLE);
    }

    /**
     * Simple joins add up heights (vertical) or widths (horizontal); the crops take the status
     * bar rows off the top and the navigation bar rows off the bottom of every image.
     */
    @Test
    public void simpleJoinsAddUpSizesLessTheCrops() {
        // With all three crop switches on, each image loses the status-bar rows at its top and the
        // navigation-bar rows at its bottom.
        prefs("crop", true);
        prefs("top_crop", true);
        prefs("bottom_crop", true);
        int top = DensityUtils.getStatusBarHeight(main);
        int bottom = DensityUtils.getBottomBarHeight(main);
        assertTrue(top > 0 && bottom > 0);
        Bitmap a = TestSupport.page(W, H, 0);
        // A 260-row page from a distant seed, so none of its rows match a's.
        Bitmap b = TestSupport.page(W, 260, 5000);
        TestSupport.setImages(main, write(a, b));
        main.stitchMode = 2;
        Bitmap out = stitch();
        assertEquals(W, out.getWidth());
        // (300 - top - bottom) + (260 - top - bottom); with, say, top 50 and bottom 96 that is 154
        // + 114 = 268.
        assertEquals(H + 260 - 2 * (top + bottom), out.getHeight());
        // Each image's kept rows start at its row top and stack with no gap between them.
        assertRegion(a, 0, top, out, 0, 0, W, H - top - bottom);
        assertRegion(b, 0, top, out, 0, H - top - bottom, W, 260 - top - bottom);
        cancelResult();

        // A 200-column image of the same height; mode 3 joins side by side, so widths add and the
        // height is one cropped image.
        Bitmap c = TestSupport.page(200, H, 9000);
        TestSupport.setImages(main, write(a, c));
        main.stitchMode = 3;
        out = stitch();
        assertEquals(W + 200, out.getWidth());
        assertEquals(H - top - bottom, out.getHeight());
        assertRegion(c, 0, top, out, W, 0, 200, H - top - bottom);
        ImageView preview = (ImageView) main.findViewById(R.id.main_resultImage_horizontal);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_resultImage_layout_horizontal).getVisibility());
        // The horizontal preview shows the very bitmap the application holds as its result, and
        // tapping it opens the output file with ACTION_VIEW.
        assertSame(AppApplication.getInstance().getResultBitmap(),
                ((BitmapDrawable) preview.getDrawable()).getBitmap());
        preview.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(BitmapLoader.getOutputPath(main), view.getData().getPath());

        // An image no taller than both crops leaves no rows, which either join reports.
        cancelResult();
        // The second image is exactly top + bottom rows tall, leaving zero rows once cropped.
        TestSupport.setImages(main, write(a, TestSupport.page(W, top + bottom, 0)));
        for (int mode : new int[]{2, 3}) {
            main.stitchMode = mode;
            TestSupport.clickMenu(main, R.id.action_stitch_start);
            TestSupport.waitFor(() -> main.getString(R.string.calculate_error_hint).equals(toast()));
            assertEquals(View.INVISIBLE, result().getVisibility());
            // Resets the toasts so the next mode's wait cannot be met by this mode's error toast.
            ShadowToast.reset();
        }
    }

    /**
     * One image goes the simple vertical way even in auto mode; the panel previews it at most
     * 240dp wide, the preview opens the output, save copies it and cancel deletes it.
     */
    @Test
    public void resultPanelPreviewsSavesAndCancels() throws Exception {
        // Saves go to a folder in the cache directory, chosen through the save_path preference.
        File folder = new File(main.getCacheDir(), "saved");
        prefs("save_path", folder.getPath());
        File[] originals = write(screen(H, 0));
        TestSupport.setImages(main, originals);
        Bitmap out = stitch();
        // With only one image the simple vertical hint appears, and the output is pixel for pixel
        // the input.
        assertEquals(main.getString(R.string.simplevertical_mode_start_hint), toast());
        assertTrue(BitmapFactory.decodeFile(originals[0].getPath()).sameAs(out));

        ImageView preview = (ImageView) main.findViewById(R.id.main_resultImage_vertical);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertSame(AppApplication.getInstance().getResultBitmap(), shown);
        // At xhdpi 240dp is 480 px, narrower than the 600-px output, so the preview must be scaled
        // down to exactly that width.
        assertEquals(DensityUtils.dpToPx(main, 240), shown.getWidth());
        preview.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(BitmapLoader.getOutputPath(main), view.getData().getPath());

        main.findViewById(R.id.result_save).performClick();
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The saved file must be a byte-for-byte copy of the output file.
        assertArrayEquals(Files.readAllBytes(new File(BitmapLoader.getOutputPath(main)).toPath()),
                Files.readAllBytes(saved[0].toPath()));
        // delete_original is not set in this test, so the source file and its list item remain.
        assertTrue(originals[0].exists());
        assertEquals(1, main.imageItems.size());

        cancelResult();
        assertFalse(new File(BitmapLoader.getOutputPath(main)).exists());
    }

    @Test
    public void settingsPanelAppliesOrKeepsTheBars() {
        TestSupport.clickMenu(main, R.id.action_settings);
        View panel = main.findViewById(R.id.main_stitch_setting_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The fast tolerance label starts at 4000.
        assertEquals(main.getString(R.string.setting_tolerance_fast_label) + 4000, main.fastToleranceLabel.getText().toString());
        // Moving the bars updates their labels at once, before save or cancel.
        main.slowToleranceBar.setProgress(9);
        main.shadowHeightBar.setProgress(10);
        assertEquals(main.getString(R.string.setting_tolerance_slow_label) + 9, main.slowToleranceLabel.getText().toString());
        assertEquals(main.getString(R.string.setting_shadowHeight_label) + "10DP", main.shadowHeightLabel.getText().toString());
        // Cancel hides the panel and keeps the old values: slow tolerance 0.05 and 6dp of shadow.
        main.findViewById(R.id.main_stitch_setting_cancel).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(0.05, main.slowTolerance, 1e-9);
        assertEquals(DensityUtils.dpToPx(main, 6), main.shadowHeightPx);

        TestSupport.clickMenu(main, R.id.action_settings);
        // Reopening puts the stored values back on the bars: progress 5 for 0.05 and 6 for 6dp;
        // the slow bar counts hundredths, as 3 becoming 0.03 below also shows.
        assertEquals(5, main.slowToleranceBar.getProgress());
        assertEquals(6, main.shadowHeightBar.getProgress());
        // Preset row 2 sets the slow bar to 3 and the fast tolerance to 2000.
        pick(R.id.main_stitch_setting_preset, 2);
        assertEquals(3, main.slowToleranceBar.getProgress());
        assertEquals(main.getString(R.string.setting_tolerance_fast_label) + 2000, main.fastToleranceLabel.getText().toString());
        // Each row number here equals the value it sets: mode row 3 gives stitchMode 3, shown as
        // simple horizontal, and row 0 gives statusbarMode 0 and imageLinkPriority 0.
        pick(R.id.main_stitch_mode_button, 3);
        assertEquals(3, main.stitchMode);
        assertEquals(main.getString(R.string.setting_stitch_mode_simple_horizontal), main.stitchModeButton.getText().toString());
        pick(R.id.main_statusbar_mode_button, 0);
        assertEquals(0, main.statusbarMode);
        assertEquals("状态栏参与比较", main.statusbarModeButton.getText().toString());
        pick(R.id.main_imagelink_button, 0);
        assertEquals(0, main.imageLinkPriority);
        assertEquals("前图优先", main.imageLinkButton.getText().toString());
        main.shadowHeightBar.setProgress(10);
        // Save applies the panel: slow 0.03, fast 2000, and the shadow bar's 10dp turned into
        // pixels.
        main.findViewById(R.id.main_stitch_setting_save).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(0.03, main.slowTolerance, 1e-9);
        assertEquals(2000, main.fastTolerance, 1e-9);
        assertEquals(DensityUtils.dpToPx(main, 10), main.shadowHeightPx);
    }
}
