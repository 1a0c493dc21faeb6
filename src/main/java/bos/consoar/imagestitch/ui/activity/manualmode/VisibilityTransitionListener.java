package bos.consoar.imagestitch.ui.activity.manualmode;

import android.view.View;

import com.a.a.a.m;

class VisibilityTransitionListener implements com.a.a.a.g {
    final ManualModeActivity activity;

    VisibilityTransitionListener(final ManualModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(m transition) {

    }

    @Override
    public void b(m transition) {
        activity.recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void c(m transition) {

    }
}
