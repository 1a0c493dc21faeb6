/*
 * Opens the crop screen for a tapped image and passes its path and crop rectangle. After the first
 * item it also passes the previous image's crop rectangle, and the result returns to the activity
 * under request code 1.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.Intent;
import android.view.View;

import bos.consoar.imagestitch.support.listener.OnItemClickListener;

class ImageItemClickListener implements OnItemClickListener {
    final ManualModeActivity activity;

    ImageItemClickListener(ManualModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View v, int position) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("uri", activity.images.get(position).getPath());
        intent.putExtra("cropRect", activity.images.get(position).getCropRect());
        if (position > 0) {
            intent.putExtra("preBitmapCropRect", activity.images.get(position - 1).getCropRect());
        }
        activity.startActivityForResult(intent, 1);
    }
}
