/*
 * Stores the tapped dialog row as the activity's image link priority and sets the link button text
 * to the owner's priorityValues entry at that index.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

class ImageLinkSelectListener implements MaterialDialog.ListCallback {
    final ImageLinkClickListener owner;

    ImageLinkSelectListener(ImageLinkClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        owner.activity.imageLinkPriority = which;
        owner.activity.imageLinkButton.setText(owner.priorityValues[owner.activity.imageLinkPriority]);
    }
}
