package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import bos.consoar.imagestitch.support.util.BitmapLoader;

/**
 * Shows the previous image's crop band above the current image and edits the current image's
 * band through a CropOverlay. The overlay works in coordinates where the current image starts at
 * y = 0 (the previous band lies at negative y), so getBitmapCropRect scales against the current
 * image alone.
 */
public class CropImageView extends ImageViewTouchBase {
    private CropOverlay overlay;
    private CropOverlay.DragMode mode = CropOverlay.DragMode.None;
    /**
     * Height of the previous band in the composed bitmap, 0 for the first image.
     */
    private int previousHeight;
    private int originalHeight;
    private int motionEdge = 1;
    private float lastX;
    private float lastY;
    private boolean pixelMode;
    private Bitmap originalCurrent;
    private Bitmap originalPrevious;
    private int previousCropBottom;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both bitmaps have the same width. cropRect is in the original image's pixels.
     */
    public void setBitmaps(Bitmap previousCropped, Bitmap current, String path, Rect cropRect) {
        previousHeight = previousCropped == null ? 0 : previousCropped.getHeight();
        Bitmap composed = Bitmap.createBitmap(current.getWidth(), previousHeight + current.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composed);
        if (previousCropped != null) {
            canvas.drawBitmap(previousCropped, 0, 0, null);
        }
        canvas.drawBitmap(current, 0, previousHeight, null);
        setRotatableBitmap(new RotatableBitmap(composed), true);

        BitmapFactory.Options size = BitmapLoader.decodeUprightBounds(path);
        originalHeight = size.outHeight;
        float sx = (float) current.getWidth() / size.outWidth;
        float sy = (float) current.getHeight() / originalHeight;
        RectF crop = new RectF(cropRect.left * sx, cropRect.top * sy, cropRect.right * sx, cropRect.bottom * sy);
        overlay = new CropOverlay(this, path);
        overlay.initialize(getCropMatrix(), new Rect(0, 0, current.getWidth(), current.getHeight()), crop, false);
        setMode(mode);
    }

    /**
     * Full-size bitmaps of the current image and of the previous one, whose band ends at
     * previousCropBottom. The pixel modes draw the join from them. Null for the first image.
     */
    public void setOriginalBitmaps(Bitmap current, Bitmap previous, int previousCropBottom) {
        originalCurrent = current;
        originalPrevious = previous;
        this.previousCropBottom = previousCropBottom;
    }

    /**
     * The mode may be set before setBitmaps; it is applied to the overlay once that exists.
     */
    public void setMode(CropOverlay.DragMode mode) {
        this.mode = mode;
        if (overlay != null) {
            overlay.setDragMode(mode);
            overlay.setEnabled(mode != CropOverlay.DragMode.None);
        }
    }

    public void startTopPixelMode() {
        zoomToEdge(overlay.viewCropRect.top);
    }

    public void startBottomPixelMode() {
        zoomToEdge(overlay.viewCropRect.bottom);
    }

    public void exitPixelMode() {
        pixelMode = false;
        suppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * The band in the original image's pixels.
     */
    public Rect getOriginalCropRect() {
        return overlay.getBitmapCropRect();
    }

    /**
     * Zooms in about the edge's screen line until one original pixel covers at least one screen
     * pixel, so single-pixel nudges can be seen.
     */
    private void zoomToEdge(float y) {
        pixelMode = true;
        float[] values = new float[9];
        baseMatrix.getValues(values);
        float screenPerOriginal = values[Matrix.MSCALE_Y] * overlay.imageBounds.height() / originalHeight;
        zoomTo(Math.max(1F, 1F / screenPerOriginal), getWidth() / 2F, y, 300F);
    }

    private Matrix getCropMatrix() {
        Matrix matrix = getImageViewMatrix();
        matrix.preTranslate(0, previousHeight);
        return matrix;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        if (overlay != null) {
            overlay.imageMatrix = getCropMatrix();
            overlay.updateViewCropRect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlay == null) {
            return;
        }
        int count = canvas.save();
        if (pixelMode && originalCurrent != null) {
            // Zoomed in, the half-size copies blur single pixels, so the join is drawn again
            // from the originals.
            canvas.concat(overlay.imageMatrix);
            float scale = overlay.imageBounds.width() / originalCurrent.getWidth();
            canvas.scale(scale, scale);
            canvas.drawBitmap(originalCurrent, 0, 0, null);
            if (originalPrevious != null) {
                int h = Math.round(previousHeight / scale);
                canvas.drawBitmap(originalPrevious,
                        new Rect(0, previousCropBottom - h, originalPrevious.getWidth(), previousCropBottom),
                        new Rect(0, -h, originalCurrent.getWidth(), 0), null);
            }
            canvas.restoreToCount(count);
            count = canvas.save();
        }
        // The overlay may leave a save of its own unrestored.
        overlay.draw(canvas);
        canvas.restoreToCount(count);
    }

    /**
     * A press remembers the handle under it; in a pixel mode a press on an arrow moves its edge
     * by one original pixel. In Grow mode moves drag the grip pressed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (overlay == null || !overlay.isEnabled()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                motionEdge = overlay.hitTest(x, y);
                overlay.setActive(motionEdge != 1);
                if (motionEdge >= 8) {
                    overlay.applyDrag(motionEdge, 0, 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == CropOverlay.DragMode.Grow) {
                    overlay.applyDrag(motionEdge, x - lastX, y - lastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionEdge = 1;
                overlay.setActive(false);
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
