package bos.consoar.imagestitch.support.view.doodle;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Doodle view whose long image scrolls sideways, the image fitted to the view's height.
 */
public class DoodleSurfaceViewHorizontal extends DoodleSurfaceView {

    public DoodleSurfaceViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }
}
