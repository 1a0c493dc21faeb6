/*
 * Robolectric tests that drive MainActivity through a real stitch, open the doodle screens with
 * the intent it starts, and check pixels of the DoodleSurfaceView bitmap after simulated drags.
 * The helpers run in order: stitched produces the output file, doodleIntent checks the launch
 * intent, startEditing waits for the loading dialog to close before touching the view, and drag
 * sends a down, a midpoint move and an up. Coordinates passed to drag are view pixels. The
 * assertions turn them into image pixels by adding back any scroll and dividing by the fit scale
 * s.
 */
package bos.consoar.imagestitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bos.consoar.imagestitch.support.ResourceIds;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceView;
import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceView.PaintType;
import bos.consoar.imagestitch.ui.MainActivity;
import bos.consoar.imagestitch.ui.activity.DoodleImageHorizontalActivity;
import bos.consoar.imagestitch.ui.activity.DoodleImageVerticalActivity;

/**
 * The doodle screens, opened from the result panel: edit toggle, colour picker, drawing in image
 * coordinates, undo, save and cancel; then the drawing rules of each paint type.
 */
@RunWith(RobolectricTestRunner.class)
public class DoodleTest {

    /**
     * Two 200x300 pages joined in the given simple mode, the result panel showing.
     */
    private static MainActivity stitched(int mode) throws Exception {
        MainActivity main = TestSupport.startMain();
        File dir = TestSupport.imagesDir();
        TestSupport.setImages(main, TestSupport.writePng(new File(dir, "a.png"), TestSupport.page(200, 300, 0)),
                TestSupport.writePng(new File(dir, "b.png"), TestSupport.page(200, 300, 500)));
        // stitchMode is set by reflection to force the join. The tests pair 2 with the vertical
        // doodle screen and 3 with the horizontal one.
        Field stitchMode = MainActivity.class.getDeclaredField("stitchMode");
        stitchMode.setAccessible(true);
        stitchMode.setInt(main, mode);
        TestSupport.clickMenu(main, R.id.action_stitch_start);
        View panel = main.findViewById(R.id.main_result_layout);
        // Stitching does not finish within the click. The result panel becoming visible is what
        // the test waits on before it reads the output path.
        TestSupport.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Clicks the doodle button; checks which screen it asks for and with which image.
     */
    private static Intent doodleIntent(MainActivity main, Class<?> screen) {
        main.findViewById(R.id.result_doodle).performClick();
        // Robolectric records the started intent instead of launching it, so the test later builds
        // the doodle activity from this same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen gets the output file as a plain path in the "uri" extra.
        assertEquals(BitmapLoader.getOutputPath(main), intent.getStringExtra("uri"));
        return intent;
    }

    /**
     * Starts the screen and waits until its image is loaded, then switches to edit mode.
     */
    private static <T extends Activity> T startEditing(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The screen shows a dialog while it loads the image. Waiting for it to close means later
        // getBitmap calls see the loaded image.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        TextView toggle = activity.findViewById(R.id.edit_mode_switch);
        // Screens open in view mode, where drags scroll rather than draw, until the toggle is
        // pressed.
        assertEquals("查看", toggle.getText().toString());
        toggle.performClick();
        assertEquals("编辑", toggle.getText().toString());
        return activity;
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // The move goes to the midpoint, so shapes that follow the finger get one point in
        // between. For example, the Path case passes image (150, 130) between (100, 100) and (200,
        // 160).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static GridLayout swatches(Activity activity) {
        // Idling lets the DialogFragment shown by the click attach before it is looked up by its
        // colorpick tag.
        TestSupport.idle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("colorpick");
        return TestSupport.find(picker.getDialog().getWindow().getDecorView(), GridLayout.class);
    }

    private static int[] secondaryColors() {
        // These are the expected colours in resource order, the same order as the swatch grid, so
        // index i of both refers to one colour.
        int[] colors = new int[ResourceIds.secondaryResourceIds.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = RuntimeEnvironment.getApplication().getResources().getColor(ResourceIds.secondaryResourceIds[i]);
        }
        return colors;
    }

    @Test
    public void verticalDoodleDrawsInPickedColourAndSaves() throws Exception {
        MainActivity main = stitched(2);
        Intent intent = doodleIntent(main, DoodleImageVerticalActivity.class);
        DoodleImageVerticalActivity doodle = Robolectric.buildActivity(DoodleImageVerticalActivity.class, intent)
                .setup().get();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        DoodleSurfaceView view = doodle.findViewById(R.id.doodle_surfaceview_vertical);
        // original is the loaded image before any stroke, and sameAs against it detects any
        // drawing at all.
        Bitmap original = view.getBitmap();
        assertTrue(original.sameAs(BitmapFactory.decodeFile(BitmapLoader.getOutputPath(main))));

        // View mode: a drag scrolls the image up by 60 view pixels and draws nothing.
        drag(view, 100, 200, 100, 140);
        assertTrue(view.getBitmap().sameAs(original));
        TextView toggle = doodle.findViewById(R.id.edit_mode_switch);
        // After the toggle, drags draw instead of scroll, but the 60-pixel scroll from the first
        // drag stays in effect.
        toggle.performClick();
        assertEquals("编辑", toggle.getText().toString());

        // The picker offers the eight secondary colours with the current one (black) checked.
        int[] colors = secondaryColors();
        doodle.findViewById(R.id.color_picker).performClick();
        GridLayout grid = swatches(doodle);
        assertEquals(8, grid.getChildCount());
        for (int i = 0; i < colors.length; i++) {
            TextView swatch = (TextView) grid.getChildAt(i);
            assertEquals(colors[i], ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
            // Only the swatch of the current colour carries label text, here index 0.
            assertEquals(i == 0, swatch.getText().length() > 0);
        }
        grid.getChildAt(2).performClick();
        TestSupport.idle();
        // Picking a swatch dismisses the picker and paints the colour button with the picked
        // colour.
        assertNull(doodle.getFragmentManager().findFragmentByTag("colorpick"));
        assertEquals(colors[2], ((ColorDrawable) doodle.findViewById(R.id.color_picker).getBackground()).getColor());

        // A rectangle from view (40, 100) to (280, 250): image points undo the scroll and the fit.
        float s = view.getWidth() / (float) original.getWidth();
        view.setType(PaintType.Rect);
        view.setSize(20);
        drag(view, 40, 100, 280, 250);
        Bitmap drawn = view.getBitmap();
        // Worked point with the 60-pixel scroll: the left edge at view x 40 is image x 40/s, and
        // the vertical middle (100+250)/2 = 175 is image y (175+60)/s.
        int edgeX = Math.round(40 / s), midX = Math.round(160 / s), midY = Math.round((175 + 60) / s);
        // unscrolledTopY is where the top edge would land if the scroll were ignored. It must stay
        // unpainted, which proves the scroll offset is applied.
        int topY = Math.round((100 + 60) / s), unscrolledTopY = Math.round(100 / s);
        assertEquals(colors[2], drawn.getPixel(edgeX, midY));
        assertEquals(colors[2], drawn.getPixel(midX, topY));
        // Rect draws only an outline, so the centre keeps the image's pixel.
        assertEquals(original.getPixel(midX, midY), drawn.getPixel(midX, midY));
        assertEquals(original.getPixel(midX, unscrolledTopY), drawn.getPixel(midX, unscrolledTopY));

        // Undo drops the drawing.
        doodle.findViewById(R.id.undo).performClick();
        // Back to sameAs after one undo, so the single stroke was the only change.
        assertTrue(view.getBitmap().sameAs(original));

        // Save writes the drawing into the output and the main screen shows the new preview.
        drag(view, 40, 100, 280, 250);
        TestSupport.clickMenu(doodle, R.id.action_save);
        // Saving does not complete inside the menu click, so the test waits for finishing before
        // it decodes the file.
        TestSupport.waitFor(doodle::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(doodle).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(BitmapLoader.getOutputPath(main));
        assertEquals(colors[2], saved.getPixel(midX, topY));
        assertEquals(original.getPixel(midX, midY), saved.getPixel(midX, midY));
        // Feeding RESULT_OK back to MainActivity makes its preview show the application's shared
        // result bitmap instance.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        ImageView preview = main.findViewById(R.id.main_resultImage_vertical);
        assertSame(AppApplication.getInstance().getResultBitmap(), ((BitmapDrawable) preview.getDrawable()).getBitmap());
    }

    @Test
    public void horizontalDoodleScrollsSidewaysAndCancelKeepsOutput() throws Exception {
        MainActivity main = stitched(3);
        File output = new File(BitmapLoader.getOutputPath(main));
        // The output's bytes are taken before any doodling, so each exit can be checked to leave
        // the file byte for byte unchanged.
        byte[] before = Files.readAllBytes(output.toPath());
        int[] colors = secondaryColors();
        // The same session runs twice, leaving once by the cancel menu item and once by the up
        // arrow.
        for (int exit : new int[]{R.id.action_cancel, android.R.id.home}) {
            Intent intent = doodleIntent(main, DoodleImageHorizontalActivity.class);
            DoodleImageHorizontalActivity doodle = Robolectric.buildActivity(DoodleImageHorizontalActivity.class, intent)
                    .setup().get();
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            DoodleSurfaceView view = doodle.findViewById(R.id.doodle_surfaceview_horizontal);
            Bitmap original = view.getBitmap();
            // Two 200-wide pages joined sideways give 200 + 200 = 400.
            assertEquals(400, original.getWidth());

            // White is dark-labelled and checked when the picker opens again.
            doodle.findViewById(R.id.color_picker).performClick();
            swatches(doodle).getChildAt(1).performClick();
            TestSupport.idle();
            TextView button = doodle.findViewById(R.id.color_picker);
            // A light colour gets dark text on the colour button.
            assertEquals(doodle.getResources().getColor(R.color.material_black_87), button.getCurrentTextColor());
            button.performClick();
            GridLayout grid = swatches(doodle);
            // On reopening, index 1 is checked and index 0 no longer is, so the picker starts from
            // the last pick.
            assertEquals(0, ((TextView) grid.getChildAt(0)).getText().length());
            assertTrue(((TextView) grid.getChildAt(1)).getText().length() > 0);
            // Picking white again closes the picker with paintColor still white for the stroke
            // below.
            grid.getChildAt(1).performClick();
            TestSupport.idle();

            // Scrolled right by 50 view pixels, a filled rectangle lands 50 / scale further on.
            drag(view, 200, 100, 150, 100);
            // The drag above ran in view mode and scrolled. The toggle now turns editing on for
            // the filled rectangle.
            doodle.findViewById(R.id.edit_mode_switch).performClick();
            view.setType(PaintType.FilledRect);
            drag(view, 20, 20, 60, 60);
            float s = view.getHeight() / (float) original.getHeight();
            Bitmap drawn = view.getBitmap();
            // Worked point: the rectangle's middle at view (40, 40), plus the 50-pixel scroll, is
            // image (90/s, 40/s). Image (30/s, 40/s), where it would sit unscrolled, must keep the
            // original pixel.
            assertEquals(colors[1], drawn.getPixel(Math.round(90 / s), Math.round(40 / s)));
            assertEquals(original.getPixel(Math.round(30 / s), Math.round(40 / s)),
                    drawn.getPixel(Math.round(30 / s), Math.round(40 / s)));

            TestSupport.clickMenu(doodle, exit);
            assertTrue(doodle.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(doodle).getResultCode());
            // Neither exit writes the output, whatever was drawn.
            assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(output.toPath())));
        }
    }

    /**
     * Each type on a fresh layer, on a 300x300 image that does not scroll: where it paints and
     * where it leaves the image alone. The circle is centred on the down point, radius 117.
     */
    @Test
    public void paintTypesDrawTheirShapes() {
        File file = TestSupport.writePng(new File(TestSupport.imagesDir(), "square.png"), TestSupport.page(300, 300, 7));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoodleImageVerticalActivity.class)
                .putExtra("uri", file.getPath());
        DoodleImageVerticalActivity doodle = startEditing(DoodleImageVerticalActivity.class, intent);
        DoodleSurfaceView view = doodle.findViewById(R.id.doodle_surfaceview_vertical);
        Bitmap original = view.getBitmap();
        // s turns image pixels into view pixels, so the drags below land at whole image
        // coordinates.
        float s = view.getWidth() / 300f;
        int red = 0xFFFF0000;
        view.setColor(red);
        view.setSize(Math.round(8 * s));
        // In image pixels: down at (100, 100), up at (200, 160), passing (150, 130).
        float x1 = 100 * s, y1 = 100 * s, x2 = 200 * s, y2 = 160 * s;
        // Path follows the finger through (150, 130). Circle's radius is the down-to-up distance
        // sqrt(100² + 60²) ≈ 116.6, so (216, 100) and (100, 216) sit on the outline while the
        // centre stays. FilledRect fills only (100, 100)-(200, 160), and FilledCircle fills around
        // the centre.
        Object[][] cases = {
                // type, points that turn red, points left as they were
                {PaintType.Path, new int[]{150, 130, 200, 160}, new int[]{150, 100, 100, 160}},
                {PaintType.Line, new int[]{150, 130, 125, 115}, new int[]{150, 100, 200, 100}},
                {PaintType.Circle, new int[]{216, 100, 100, 216}, new int[]{100, 100, 150, 130}},
                {PaintType.FilledRect, new int[]{150, 130, 105, 155}, new int[]{90, 130, 150, 170}},
                {PaintType.FilledCircle, new int[]{100, 100, 40, 100}, new int[]{250, 250, 100, 250}},
        };
        for (Object[] c : cases) {
            // Undo removes the previous case's stroke, so each case is compared with the untouched
            // image. On the first pass there is nothing to undo.
            doodle.findViewById(R.id.undo).performClick();
            view.setType((PaintType) c[0]);
            drag(view, x1, y1, x2, y2);
            Bitmap drawn = view.getBitmap();
            int[] in = (int[]) c[1], out = (int[]) c[2];
            for (int i = 0; i < in.length; i += 2) {
                assertEquals(c[0] + " at " + in[i] + "," + in[i + 1], red, drawn.getPixel(in[i], in[i + 1]));
                assertEquals(c[0] + " keeps " + out[i] + "," + out[i + 1],
                        original.getPixel(out[i], out[i + 1]), drawn.getPixel(out[i], out[i + 1]));
            }
        }

        // Mosaic and blur change only pixels under the stroke, in colours taken from the image.
        for (PaintType type : new PaintType[]{PaintType.Mosaic, PaintType.Blur}) {
            doodle.findViewById(R.id.undo).performClick();
            view.setType(type);
            drag(view, x1, y1, x2, y2);
            Bitmap drawn = view.getBitmap();
            int changed = 0;
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (drawn.getPixel(x, y) != original.getPixel(x, y)) {
                        changed++;
                        // The allowed box is the stroke's extent, x 100..200 and y 100..160, with
                        // a margin of 10 on each side.
                        assertTrue(type + " at " + x + "," + y, x >= 90 && x <= 210 && y >= 90 && y <= 170);
                        assertNotEquals(red, drawn.getPixel(x, y));
                    }
                }
            }
            // Needing more than 300 changed pixels rules out a stroke that touched almost nothing.
            assertTrue(type + " changed " + changed, changed > 300);
        }
        // A wider eraser along the same stroke takes the blur off, down to the image.
        doodle.findViewById(R.id.eraser_picker).performClick();
        view.setSize(Math.round(20 * s));
        drag(view, x1, y1, x2, y2);
        // Erasing brings the bitmap back to exactly the bare image.
        assertTrue(view.getBitmap().sameAs(original));
    }
}
