package bos.consoar.imagestitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bos.consoar.imagestitch.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheEmptyGrid() {
        MainActivity activity = TestSupport.startMain();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_result_layout).getVisibility());
        assertTrue(AppApplication.getInstance().getImageBoxes().isEmpty());
    }
}
