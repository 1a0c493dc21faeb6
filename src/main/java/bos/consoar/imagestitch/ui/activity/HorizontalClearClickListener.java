/*
 * Wipes the drawing on the horizontal doodle screen when its clear control is clicked, by calling
 * doodleView.clear() on the activity.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

class HorizontalClearClickListener implements View.OnClickListener {

    final DoodleImageHorizontalActivity activity;

    HorizontalClearClickListener(DoodleImageHorizontalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.doodleView.clear();
    }
}
