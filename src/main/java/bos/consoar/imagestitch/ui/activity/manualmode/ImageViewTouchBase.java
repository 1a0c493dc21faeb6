package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows a RotatableBitmap fitted and centred in the view by baseMatrix. Zooming changes only
 * suppMatrix; the matrix drawn is baseMatrix followed by suppMatrix.
 */
public class ImageViewTouchBase extends AppCompatImageView {
    final Handler handler = new Handler();
    protected final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    private Runnable onLayoutRunnable;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Runnable r = onLayoutRunnable;
        if (r != null) {
            onLayoutRunnable = null;
            r.run();
        }
    }

    /**
     * The fit needs the view's size, so before the first layout the call is kept and repeated
     * once the view has been laid out.
     */
    public void setRotatableBitmap(RotatableBitmap bitmap, boolean resetMatrix) {
        if (getWidth() <= 0) {
            onLayoutRunnable = new BitmapResetRunnable(this, bitmap, resetMatrix);
            return;
        }
        setImageBitmap(bitmap.getBitmap());
        if (resetMatrix) {
            float w = bitmap.getRotatedWidth();
            float h = bitmap.getRotatedHeight();
            float scale = Math.min(getWidth() / w, getHeight() / h);
            baseMatrix.set(bitmap.getRotationMatrix());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - w * scale) / 2F, (getHeight() - h * scale) / 2F);
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    protected Matrix getImageViewMatrix() {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        return matrix;
    }

    protected float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Sets the zoom to scale (1 = fitted), keeping the screen point (centerX, centerY) in place.
     */
    public void zoomTo(float scale, float centerX, float centerY) {
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * The same zoom, animated over durationMs: ZoomAnimationRunnable steps it on each frame.
     */
    public void zoomTo(float scale, float centerX, float centerY, float durationMs) {
        float startScale = getScale();
        handler.post(new ZoomAnimationRunnable(this, durationMs, System.currentTimeMillis(),
                startScale, (scale - startScale) / durationMs, centerX, centerY));
    }
}
