/*
 * Opens the full-screen image viewer for a tapped grid item, passing that item's file path under
 * the "uri" extra.
 */
package bos.consoar.imagestitch.ui;

import android.content.Intent;
import android.view.View;

import bos.consoar.imagestitch.support.listener.OnItemClickListener;
import bos.consoar.imagestitch.ui.activity.ViewPagerTouchImageViewActivity;

class ImageItemClickListener implements OnItemClickListener {
    final MainActivity activity;

    ImageItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(activity, ViewPagerTouchImageViewActivity.class);
        // position indexes activity.imageItems directly, so it must match the list's current
        // order; a position past the end makes List.get throw.
        intent.putExtra("uri", activity.imageItems.get(position).getPath());
        activity.startActivity(intent);
    }
}
