/*
 * Opens a list dialog of link-priority choices when the bound view is clicked, and passes itself
 * to ImageLinkSelectListener so the selection handler can reach the activity and these labels.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.R;

class ImageLinkClickListener implements View.OnClickListener {
    final MainActivity activity;
    /**
     * The same labels the dialog lists; MainActivity shows the entry at imageLinkPriority as the
     * button text.
     */
    final String[] priorityValues;

    ImageLinkClickListener(MainActivity activity, String[] priorityValues) {
        this.activity = activity;
        this.priorityValues = priorityValues;
    }

    @Override
    public void onClick(View v) {
        // Offers the entries of image_link_priority_values. ImageLinkSelectListener, given this
        // listener, handles the choice.
        new MaterialDialog.Builder(activity)
                .items(R.array.image_link_priority_values)
                .itemsCallback(new ImageLinkSelectListener(this))
                .show();
    }
}
