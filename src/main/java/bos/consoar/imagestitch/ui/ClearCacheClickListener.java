/*
 * Hides the result panel, then clears the bitmap cache through BitmapLoader, passing the
 * application context rather than the activity.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import bos.consoar.imagestitch.support.util.BitmapLoader;

class ClearCacheClickListener implements View.OnClickListener {
    final MainActivity activity;

    ClearCacheClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.hideResultLayout();
        BitmapLoader.clearCache(this.activity.getApplicationContext());
    }
}
