/*
 * Opens a doodle editor on the stitched output image: the horizontal editor when stitch mode is 3,
 * the vertical one otherwise.
 */
package bos.consoar.imagestitch.ui;

import android.content.Intent;
import android.view.View;

import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.ui.activity.DoodleImageHorizontalActivity;
import bos.consoar.imagestitch.ui.activity.DoodleImageVerticalActivity;

class DoodleClickListener implements View.OnClickListener {
    final MainActivity activity;

    DoodleClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Mode 3 is the only value that picks the horizontal editor; every other mode, including
        // values outside the dialog list, falls through to the vertical one.
        if (this.activity.stitchMode == 3) {
            Intent intent = new Intent(activity, DoodleImageHorizontalActivity.class);
            intent.putExtra("uri", BitmapLoader.getOutputPath(activity.getApplicationContext()));
            // Both branches pass the output path under the "uri" extra with request code 2, so the
            // activity gets the result under the same code whichever editor ran.
            activity.startActivityForResult(intent, 2);
            return;
        }
        Intent intent = new Intent(activity, DoodleImageVerticalActivity.class);
        intent.putExtra("uri", BitmapLoader.getOutputPath(activity.getApplicationContext()));
        activity.startActivityForResult(intent, 2);
    }
}
