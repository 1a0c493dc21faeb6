/*
 * Wipes the drawing on the vertical doodle screen when its clear control is clicked, by calling
 * doodleView.clear() on the activity.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

class VerticalClearClickListener implements View.OnClickListener {

    final DoodleImageVerticalActivity activity;

    VerticalClearClickListener(DoodleImageVerticalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.doodleView.clear();
    }
}
