package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceView;

/**
 * Turns the doodle view's stroke into the eraser, which takes drawing off and leaves the image.
 * Picking a shape draws again.
 */
class EraserClickListener implements View.OnClickListener {

    final DoodleSurfaceView doodleView;

    EraserClickListener(DoodleSurfaceView doodleView) {
        this.doodleView = doodleView;
    }

    @Override
    public void onClick(View v) {
        doodleView.setType(DoodleSurfaceView.PaintType.Eraser);
    }
}
