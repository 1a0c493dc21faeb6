/*
 * Hands the stitched output image to any app that can view images, by firing an ACTION_VIEW
 * intent.
 */
package bos.consoar.imagestitch.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import bos.consoar.imagestitch.support.util.BitmapLoader;

import java.io.File;

class OpenOutputClickListener implements View.OnClickListener {
    final MainActivity activity;

    OpenOutputClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        File file = new File(BitmapLoader.getOutputPath(activity.getApplicationContext()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.getPath()), "image/*");
        activity.startActivity(intent);
    }
}
