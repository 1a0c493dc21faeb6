/*
 * Robolectric checks of the launcher as a user first meets it: the toolbar title and menu items,
 * an empty image grid, the result and settings panels hidden, a showcase hint on the very first
 * launch only, and the help and about dialogs opened from the menu.
 */
package bos.consoar.imagestitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bos.consoar.imagestitch.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheEmptyGridAndItsHintOnce() {
        // Built directly rather than through TestSupport.startMain, so the first-run flag keeps
        // the fresh state Robolectric gives each test and the hint can appear.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(first.getString(R.string.app_name), first.getToolbar().getTitle());
        assertNotNull(first.getToolbar().getMenu().findItem(R.id.action_choice_image));
        assertNotNull(first.getToolbar().getMenu().findItem(R.id.action_stitch_start));
        assertEquals(0, ((RecyclerView) first.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Both panels start INVISIBLE rather than GONE, and the assertions hold the code to that.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.main_result_layout).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.main_stitch_setting_layout).getVisibility());
        assertTrue(hasHint(first));

        // A second activity built in the same test must show no hint, so the first launch has to
        // leave the first-run state cleared behind it.
        assertFalse(hasHint(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void helpAndAboutOpenFromTheMenu() {
        MainActivity activity = TestSupport.startMain();
        TestSupport.clickMenu(activity, R.id.action_help);
        MaterialDialog help = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.help), help.getTitleView().getText().toString());
        // Only one fixed phrase of the help text is checked, not the whole body.
        assertTrue(help.getContentView().getText().toString().contains("智能垂直拼接"));
        TestSupport.clickMenu(activity, R.id.action_about);
        assertEquals(activity.getString(R.string.about),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    /**
     * True when a ShowcaseView sits anywhere in the window's view tree, found by the depth-first
     * search in TestSupport.find.
     */
    private static boolean hasHint(Activity activity) {
        return TestSupport.find(activity.getWindow().getDecorView(), ShowcaseView.class) != null;
    }
}
