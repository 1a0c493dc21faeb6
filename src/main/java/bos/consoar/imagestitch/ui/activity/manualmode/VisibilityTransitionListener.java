/*
 * Shows the activity's image list once the showcase overlay has finished hiding. The other
 * showcase callbacks do nothing.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

class VisibilityTransitionListener implements OnShowcaseEventListener {
    final ManualModeActivity activity;

    VisibilityTransitionListener(final ManualModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        activity.recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }
}
