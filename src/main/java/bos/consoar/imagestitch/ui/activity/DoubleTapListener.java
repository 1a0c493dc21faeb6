package bos.consoar.imagestitch.ui.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap listener of a pager page. It consumes nothing, so the TouchImageView does its own
 * double-tap zoom.
 */
class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
    final ViewPagerTouchImageViewActivity.ImagePagerAdapter adapter;

    DoubleTapListener(ViewPagerTouchImageViewActivity.ImagePagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
