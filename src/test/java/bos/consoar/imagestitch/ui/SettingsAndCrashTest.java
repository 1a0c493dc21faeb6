/*
 * Two end-to-end checks. Switches changed on the settings screen must steer the next simple
 * vertical stitch, the folder it is saved to and the deletion of its source files. The crash
 * handler installed as the process default must write a log to external storage holding device
 * fields and the full cause chain, then report through two toasts.
 */
package bos.consoar.imagestitch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.TestSupport;
import bos.consoar.imagestitch.support.CrashHandler;
import bos.consoar.imagestitch.support.prefs.CropSettings;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.DensityUtils;
import bos.consoar.imagestitch.ui.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndCrashTest {

    @Test
    public void settingsScreenDrivesTheNextStitchSaveAndDelete() {
        MainActivity main = TestSupport.startMain();
        TestSupport.clickMenu(main, R.id.action_other_settings);
        // Robolectric records the started intent instead of opening the screen, so the settings
        // activity is then built by hand from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_container);
        CropSettings cropSettings = new CropSettings(main);
        // All four switches start off, so the changes below are what turn cropping, top cropping
        // and deletion on; bottom_crop is never set here, and the expected height further down
        // takes off the top crop only.
        assertFalse(cropSettings.isCropEnabled() || cropSettings.isTopCropEnabled()
                || cropSettings.isDeleteOriginalEnabled() || cropSettings.isMultiThreadEnabled());
        File folder = new File(main.getCacheDir(), "saved");
        ((CheckBoxPreference) screen.findPreference("crop")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("top_crop")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("delete_original")).setChecked(true);
        ((EditTextPreference) screen.findPreference("save_path")).setText(folder.getPath());
        // The toolbar's navigation button is not looked up by id, so every ImageButton child is
        // clicked; afterwards the settings screen must be finishing.
        Toolbar toolbar = settings.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());

        // Two 200-row pages, the second scrolled 50 rows; mode 2 joins them simply, adding up
        // heights.
        File a = TestSupport.writePng(new File(TestSupport.imagesDir(), "a.png"), TestSupport.page(100, 200, 0));
        File b = TestSupport.writePng(new File(TestSupport.imagesDir(), "b.png"), TestSupport.page(100, 200, 50));
        TestSupport.setImages(main, a, b);
        main.stitchMode = 2;
        TestSupport.clickMenu(main, R.id.action_stitch_start);
        View result = main.findViewById(R.id.main_result_layout);
        TestSupport.waitFor(() -> result.getVisibility() == View.VISIBLE);
        int top = DensityUtils.getStatusBarHeight(main);
        assertTrue(top > 0);
        // Each of the two 200-row images loses the status-bar rows from its top and none from its
        // bottom; with a 50-row status bar that would give 400 - 100 = 300.
        assertEquals(400 - 2 * top, BitmapLoader.decodeBounds(BitmapLoader.getOutputPath(main)).outHeight);

        // Saving must write exactly one file of the same height into the chosen folder, and,
        // because delete_original is on, remove both sources and empty the image list.
        main.findViewById(R.id.result_save).performClick();
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertEquals(400 - 2 * top, BitmapFactory.decodeFile(saved[0].getPath()).getHeight());
        assertFalse(a.exists() || b.exists());
        assertTrue(main.imageItems.isEmpty());
    }

    @Test
    public void handledExceptionWritesTheCrashLog() throws Exception {
        // Marks external storage as mounted before the handler writes beneath it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(Environment.getExternalStorageDirectory(), "ImageStitch/crash/crash-imagestitch.txt");
        // The default uncaught-exception handler must already be a CrashHandler when the test
        // starts.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // A real throwable is reported as handled with true; the log must then hold the crash
        // time, the device model, the exception line and a Caused by line for its cause.
        assertTrue(CrashHandler.getInstance().handleException(
                new IllegalStateException("boom", new RuntimeException("root cause"))));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("CRASHTIME="));
        assertTrue(text.contains("MODEL="));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("Caused by: java.lang.RuntimeException: root cause"));
        // A null throwable is refused with false and, as the toast count below shows, adds no
        // third toast.
        assertFalse(CrashHandler.getInstance().handleException(null));
        // The saving and saved toasts come from threads of their own.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The second toast carries the log's full path.
        assertTrue(ShadowToast.showedToast("崩溃日志保存成功，路径：" + log.getPath()));
    }
}
