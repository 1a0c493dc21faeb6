/*
 * Robolectric tests of how images reach the app: the picker launched from MainActivity's menu,
 * single and multiple shares, the grid's click and drag callbacks, and the two viewers. Each test
 * writes PNGs whose modification times set the order the app sorts them into. Order assertions
 * read the app's shared ImageBox list held by AppApplication, not the views. Cell counts come from
 * a RecyclerView that grid() measures and lays out by hand.
 */
package bos.consoar.imagestitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.prefs.FirstRunPrefs;
import bos.consoar.imagestitch.support.view.ExtendedViewPager;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.MainActivity;
import bos.consoar.imagestitch.ui.activity.TouchImageViewActivity;
import bos.consoar.imagestitch.ui.activity.ViewPagerTouchImageViewActivity;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Images in: the picker, shared images, the grid and the two image viewers. */
@RunWith(RobolectricTestRunner.class)
public class ImagesInTest {

    /** Writes small PNGs into Pictures, each with the given modification time in seconds. */
    private static File[] pngs(long... times) {
        // Each file gets its own third argument to page, so the files are distinct images. Times
        // are seconds turned into milliseconds, so 3000 becomes 3,000,000 ms. setLastModified
        // reports failure with false, so the assertion stops a test whose order could not be set.
        File[] files = new File[times.length];
        for (int i = 0; i < times.length; i++) {
            files[i] = TestSupport.writePng(new File(TestSupport.imagesDir(), "img" + i + ".png"),
                    TestSupport.page(20, 30, i));
            assertTrue(files[i].setLastModified(times[i] * 1000L));
        }
        return files;
    }

    /**
     * Reads AppApplication's ImageBox list, the state the activities write to, so order checks see
     * what the app holds rather than what the grid happens to show.
     */
    private static List<String> gridPaths() {
        List<String> paths = new ArrayList<>();
        for (ImageBox box : AppApplication.getInstance().getImageBoxes()) {
            paths.add(box.getPath());
        }
        return paths;
    }

    /**
     * Absolute paths match the form ImageBox.getPath returns in these tests, so the two lists
     * compare with equals.
     */
    private static List<String> paths(File... files) {
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Under Robolectric a RecyclerView binds no cells until it is measured and laid out. The exact
     * 600x900 pass makes getChildCount and findViewHolderForAdapterPosition reflect the adapter.
     * Calling it again after a data change rebinds the cells.
     */
    private static RecyclerView grid(MainActivity main) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 900);
        return grid;
    }

    /**
     * Clears the first-run flag before each launch, so every share starts MainActivity with it
     * false. setClass makes the share explicit, because the intents here carry only an action, a
     * type and streams. setup() drives the activity through create, start and resume, so the share
     * is handled before this returns.
     */
    private static MainActivity share(Intent intent) {
        new FirstRunPrefs(RuntimeEnvironment.getApplication()).setFirstRun(false);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void choosingImagesFromThePickerFillsTheGridOldestFirst() {
        // Times 3000, 1000 and 2000 make files[1] the oldest, then files[2], then files[0]. That
        // is the order the final assertion expects.
        File[] files = pngs(3000, 1000, 2000);
        MainActivity main = TestSupport.startMain();
        TestSupport.clickMenu(main, R.id.action_choice_image);
        // The picker must be started for a result with request code 1. The extras allow at most 99
        // images, use mode 1 and hide the camera.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(MultiImageSelectorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(99, started.intent.getIntExtra("max_select_count", 0));
        assertEquals(1, started.intent.getIntExtra("select_count_mode", 0));
        assertFalse(started.intent.getBooleanExtra("show_camera", true));

        // The stand-in lists the Pictures files; the user ticks all three and taps the button.
        MultiImageSelectorActivity picker = Robolectric
                .buildActivity(MultiImageSelectorActivity.class, started.intent).setup().get();
        // Finds the picker's widgets by position under the content root: child 1 is the list and
        // child 0 the confirm button.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        // Only rows whose item is one of the three written paths are clicked. Any other file in
        // Pictures stays unselected, and the result holds exactly 3.
        for (int i = 0; i < list.getCount(); i++) {
            if (paths(files).contains(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        ((Button) root.getChildAt(0)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(3, result.getStringArrayListExtra("select_result").size());

        // Hands the picker's result back to MainActivity as the system would, keyed by the
        // original intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(paths(files[1], files[2], files[0]), gridPaths());
        assertEquals(3, grid(main).getChildCount());
    }

    @Test
    public void sharedImagesFillTheGridAndTooManyOnlyToast() {
        // Only files[0] (2000) and files[1] (1000) are shared at first, so sorting by time puts
        // files[1] first. files[2] is kept for the single share.
        File[] files = pngs(2000, 1000, 3000);
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png");
        many.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(files[0]), Uri.fromFile(files[1]))));
        MainActivity main = share(many);
        assertEquals(paths(files[1], files[0]), gridPaths());
        assertEquals(2, grid(main).getChildCount());

        // One shared image, here through the media store's content: Uri, replaces the list.
        final String path = files[2].getAbsolutePath();
        // Registers a provider under the "media" authority, so the content: Uri below resolves
        // inside the test. Whatever projection the app asks for, query answers with one row
        // holding files[2]'s path.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(p);
                cursor.addRow(new Object[]{path});
                return cursor;
            }
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri content = Uri.parse("content://media/external/images/media/7");
        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, content));
        // A fresh activity is built for this share, and its list holds only files[2]; the two
        // earlier images are gone.
        assertEquals(paths(files[2]), gridPaths());

        // The 100 Uris cycle through the three files with duplicates. Only the count, one over the
        // 99 limit, matters here.
        ArrayList<Uri> tooMany = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            tooMany.add(Uri.fromFile(files[i % 3]));
        }
        many.putParcelableArrayListExtra(Intent.EXTRA_STREAM, tooMany);
        // More than 99 only toasts: no image of them reaches the list.
        share(many);
        // The toast text is compared exactly, and the list left behind is empty.
        assertEquals("超过最大支持导入图片数量！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, gridPaths().size());
    }

    @Test
    public void gridReordersDropsAndOpensThePager() throws Exception {
        // Ascending times keep the grid in the same order as files.
        File[] files = pngs(1000, 2000, 3000);
        MainActivity main = TestSupport.startMain();
        TestSupport.setImages(main, files);
        RecyclerView grid = grid(main);

        // Tapping the second cell opens the pager on that image.
        grid.getChildAt(1).performClick();
        // The pager is started with a plain startActivity, and the tapped cell's absolute path
        // travels in "uri".
        Intent pagerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerTouchImageViewActivity.class.getName(), pagerIntent.getComponent().getClassName());
        assertEquals(files[1].getAbsolutePath(), pagerIntent.getStringExtra("uri"));
        ViewPagerTouchImageViewActivity pager = Robolectric
                .buildActivity(ViewPagerTouchImageViewActivity.class, pagerIntent).setup().get();
        // The title carries a one-based number: cell index 1 shows 2. Paging to index 2 changes it
        // to 3, so the title follows the pager and not only the intent.
        assertEquals("第2张图", pager.getToolbar().getTitle().toString());
        ((ExtendedViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertEquals("第3张图", pager.getToolbar().getTitle().toString());

        // The grid's touch helper: a drag from 0 to 2 moves the first image last, a left swipe
        // drops one.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(grid.getItemDecorationAt(0));
        // Moving position 0 to 2 turns [0,1,2] into [1,2,0]. onMove must return true to accept the
        // move.
        assertTrue(callback.onMove(grid, grid.findViewHolderForAdapterPosition(0),
                grid.findViewHolderForAdapterPosition(2)));
        assertEquals(paths(files[1], files[2], files[0]), gridPaths());
        // Re-lays out the grid so the view holder found at position 0 is bound to files[1] after
        // the move.
        grid(main);
        // A left swipe on position 0 drops files[1], leaving [2,0].
        callback.onSwiped(grid.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals(paths(files[2], files[0]), gridPaths());
    }

    @Test
    public void singleImageViewerShowsTallImagesScaledAndClosesOnAMissingFile() {
        // A 40x7680 image is shown at half size in each dimension, 20x3840. The viewer stays open.
        File tall = TestSupport.writePng(new File(TestSupport.imagesDir(), "tall.png"),
                Bitmap.createBitmap(40, 7680, Bitmap.Config.ARGB_8888));
        TouchImageViewActivity viewer = Robolectric.buildActivity(TouchImageViewActivity.class,
                new Intent().putExtra("uri", tall.getAbsolutePath())).setup().get();
        Bitmap shown = ((BitmapDrawable) ((TouchImageView) viewer.findViewById(R.id.touchimageview))
                .getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(3840, shown.getHeight());
        assertFalse(viewer.isFinishing());

        // Pointing "uri" at a file that does not exist makes the viewer finish during setup.
        viewer = Robolectric.buildActivity(TouchImageViewActivity.class,
                new Intent().putExtra("uri", new File(TestSupport.imagesDir(), "none.png").getAbsolutePath()))
                .setup().get();
        assertTrue(viewer.isFinishing());
    }
}
