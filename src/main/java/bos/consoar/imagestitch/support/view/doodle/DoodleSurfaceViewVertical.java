package bos.consoar.imagestitch.support.view.doodle;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Doodle view whose long image scrolls up and down, the image fitted to the view's width.
 */
public class DoodleSurfaceViewVertical extends DoodleSurfaceView {

    public DoodleSurfaceViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }
}
