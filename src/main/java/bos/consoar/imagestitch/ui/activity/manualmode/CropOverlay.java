/*
 * Draws and edits a vertical crop band over an image shown in a View. cropRectF holds the band in
 * the coordinates of imageBounds, and imageMatrix maps it to the screen rectangle viewCropRect
 * that draw paints. initialize must run first, since it sets the matrix, crop, bounds, paints,
 * drawables and source image size that the other methods read. A caller passes a touch to hitTest
 * and gives the returned code to applyDrag. moveTop or moveBottom then change cropRectF, recompute
 * viewCropRect and invalidate the view. draw records the handle rectangles that hitTest checks, so
 * hit testing depends on the last frame drawn.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.DensityUtils;
import bos.consoar.imagestitch.support.util.Logger;

public class CropOverlay {
    private static final String TAG = Logger.getTag(CropOverlay.class);
    private GestureDetector gestureDetector;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private boolean active;

    /**
     * None draws only a grey outline. Grow draws a grip on both edges. TopPixel and BottomPixel
     * draw up and down arrows on one edge for one-pixel steps.
     */
    public enum DragMode {None, Grow, TopPixel, BottomPixel}

    /**
     * Crop band in the same space as imageBounds. initialize stores the caller's RectF itself, so
     * drags change that object too.
     */
    public RectF cropRectF;
    /**
     * Screen-space form of cropRectF, rounded by mapToScreen. It is only current after initialize,
     * updateViewCropRect or an accepted move recomputes it.
     */
    public Rect viewCropRect;
    public RectF imageBounds;
    /**
     * A copy made in initialize, so later changes to the caller's matrix do not reach it.
     */
    public Matrix imageMatrix;
    private View view;
    /**
     * Width over height of the crop at initialize. It is read only when keepAspect is set.
     */
    private float aspectRatio;
    private DragMode dragMode = DragMode.None;
    public boolean enabled;
    /**
     * Grip and arrow hit rectangles are filled in by draw and read by hitTest. Each stays null
     * until a frame in its mode has been drawn.
     */
    public Rect topGripRect;
    public Rect bottomGripRect;
    private String path;
    private boolean keepAspect = false;
    private Paint enabledFillPaint = new Paint();
    private Paint disabledFillPaint = new Paint();
    private Paint linePaint = new Paint();
    /**
     * ARGB colours. draw replaces their alpha with 0x8a, and activeLineColor is used only for the
     * top line in TopPixel mode while active.
     */
    private int lineColor = 0xff2196f3;
    private int activeLineColor = 0xfff44336;
    /**
     * Source image size, read from BitmapLoader.decodeUprightBounds on path. The one-pixel arrow
     * step and getBitmapCropRect divide by these.
     */
    private int imageWidth;
    private int imageHeight;

    public Rect topPixelUpRect;
    public Rect topPixelDownRect;
    public Rect bottomPixelUpRect;
    public Rect bottomPixelDownRect;

    public CropOverlay(View view, String filename) {
        this.view = view;
        this.path = filename;
    }

    /**
     * Runs at the end of initialize. Every draw mode except None reads these drawables, so handles
     * can only be painted afterwards.
     */
    private void loadResources() {
        BitmapFactory.Options options = BitmapLoader.decodeUprightBounds(this.path);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        Resources res = view.getResources();
        // Each grip and arrow has its own Drawable, so setting one's bounds in draw does not move
        // another drawn in the same frame.
        growTopDrawable = res.getDrawable(R.drawable.cut_36dp);
        growBottomDrawable = res.getDrawable(R.drawable.cut_36dp);

        topPixelUpDrawable = res.getDrawable(R.drawable.cut_up_36dp);
        topPixelDownDrawable = res.getDrawable(R.drawable.cut_down_36dp);
        bottomPixelUpDrawable = res.getDrawable(R.drawable.cut_up_36dp);
        bottomPixelDownDrawable = res.getDrawable(R.drawable.cut_down_36dp);

        gestureDetector = new GestureDetector(view.getContext(), new CropGestureListener());
    }


    private Drawable growTopDrawable;
    private Drawable growBottomDrawable;

    private Drawable topPixelUpDrawable;
    private Drawable topPixelDownDrawable;
    private Drawable bottomPixelUpDrawable;
    private Drawable bottomPixelDownDrawable;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Paints the band for the current mode: a grey outline when disabled or in None. Otherwise it
     * paints a shaded surround, two guide lines and the mode's handles, and stores the handle
     * bounds for hitTest.
     */
    public void draw(Canvas canvas) {
        int ts;
        int bs;

        // Each branch calls restore exactly once, after the outline or the shading, so save and
        // restore stay balanced.
        canvas.save();


        if (!isEnabled() || dragMode == DragMode.None) {
            //still draw a crop rectangle, but without the drag handles
            linePaint.setColor(0xffaaaaaa);
            // setAlpha after setColor replaces the colour's alpha, giving a half-transparent grey.
            linePaint.setAlpha(127);
            canvas.drawRect(viewCropRect, linePaint);
            canvas.restore();
        } else {
            if (dragMode == DragMode.TopPixel) {
                // An 8dp margin in pixels keeps the lines and arrows away from the screen edges.
                int padding = DensityUtils.dpToPx(AppApplication.getAppContext(), 8f);
                Rect drawingRect = new Rect();
                view.getDrawingRect(drawingRect);
                linePaint.setColor(lineColor);
                linePaint.setAlpha(0x8a);
                // Takes the whole drawing rect minus the crop rect. RegionIterator then yields the
                // rectangles around the band, and each one is shaded.
                Region region = new Region();
                region.set(drawingRect);
                region.op(viewCropRect, Region.Op.DIFFERENCE);
                RegionIterator iterator = new RegionIterator(region);
                Rect r = new Rect();
                //draw shaded area outside crop rect
                while (iterator.next(r)) {
                    canvas.drawRect(r, isEnabled() ? enabledFillPaint : disabledFillPaint);
                }
                canvas.restore();

                ts = viewCropRect.top;
                bs = viewCropRect.bottom;

                // Lines and handles are placed from the app's screen width, not from the view's
                // width.
                int screenWidth = AppApplication.getInstance().getScreenWidth();

                int gripWidth = topPixelUpDrawable.getIntrinsicWidth();
                int gripHeight = topPixelUpDrawable.getIntrinsicHeight();

                //draw guide lines
                if (isActive()) {
                    // Only the top line takes activeLineColor. The bottom line is set back to
                    // lineColor below.
                    linePaint.setColor(activeLineColor);
                    linePaint.setAlpha(0x8a);
                } else {
                    linePaint.setColor(lineColor);
                    linePaint.setAlpha(0x8a);
                }
                canvas.drawLine(padding, ts, screenWidth - padding, ts, linePaint);

                linePaint.setColor(lineColor);
                linePaint.setAlpha(0x8a);
                canvas.drawLine(padding, bs, screenWidth - padding, bs, linePaint);

                //draw up arrow
                topPixelUpDrawable.setBounds(screenWidth - padding - gripWidth, ts - gripHeight - padding / 2, screenWidth - padding, ts - padding / 2);
                topPixelUpDrawable.draw(canvas);
                // Bounds are kept for hitTest. The up arrow sits right-aligned, padding/2 above
                // the top line, and the down arrow sits the same gap below it; a 24px padding
                // gives a 12px gap.
                topPixelUpRect = topPixelUpDrawable.getBounds();

                //draw down arrow
                topPixelDownDrawable.setBounds(screenWidth - padding - gripWidth, ts + padding / 2, screenWidth - padding, ts + padding / 2 + gripHeight);
                topPixelDownDrawable.draw(canvas);
                topPixelDownRect = topPixelDownDrawable.getBounds();
            } else if (dragMode == DragMode.BottomPixel) {
                // Same layout as TopPixel, but the arrows bracket the bottom line and both lines
                // use lineColor whatever isActive returns.
                int padding = DensityUtils.dpToPx(AppApplication.getAppContext(), 8f);
                Rect drawingRect = new Rect();
                view.getDrawingRect(drawingRect);
                linePaint.setColor(lineColor);
                linePaint.setAlpha(0x8a);
                Region region = new Region();
                region.set(drawingRect);
                region.op(viewCropRect, Region.Op.DIFFERENCE);
                RegionIterator iterator = new RegionIterator(region);
                Rect r = new Rect();
                //draw shaded area outside crop rect
                while (iterator.next(r)) {
                    canvas.drawRect(r, isEnabled() ? enabledFillPaint : disabledFillPaint);
                }
                canvas.restore();

                ts = viewCropRect.top;
                bs = viewCropRect.bottom;

                int screenWidth = AppApplication.getInstance().getScreenWidth();

                int gripWidth = bottomPixelUpDrawable.getIntrinsicWidth();
                int gripHeight = bottomPixelUpDrawable.getIntrinsicHeight();

                //draw guide lines
                canvas.drawLine(padding, ts, screenWidth - padding, ts, linePaint);
                canvas.drawLine(padding, bs, screenWidth - padding, bs, linePaint);

                //draw up arrow
                bottomPixelUpDrawable.setBounds(screenWidth - padding - gripWidth, bs - gripHeight - padding / 2, screenWidth - padding, bs - padding / 2);
                bottomPixelUpDrawable.draw(canvas);
                bottomPixelUpRect = bottomPixelUpDrawable.getBounds();

                //draw down arrow
                bottomPixelDownDrawable.setBounds(screenWidth - padding - gripWidth, bs + padding / 2, screenWidth - padding, bs + padding / 2 + gripHeight);
                bottomPixelDownDrawable.draw(canvas);
                bottomPixelDownRect = bottomPixelDownDrawable.getBounds();
            } else {
                // Grow mode puts one grip on each edge, centred on the line.
                int padding = DensityUtils.dpToPx(AppApplication.getAppContext(), 8f);
                Rect drawingRect = new Rect();
                view.getDrawingRect(drawingRect);
                linePaint.setColor(lineColor);
                linePaint.setAlpha(0x8a);
                Region region = new Region();
                region.set(drawingRect);
                region.op(viewCropRect, Region.Op.DIFFERENCE);
                RegionIterator iterator = new RegionIterator(region);
                Rect r = new Rect();
                //draw shaded area outside crop rect
                while (iterator.next(r)) {
                    canvas.drawRect(r, isEnabled() ? enabledFillPaint : disabledFillPaint);
                }
                canvas.restore();

                ts = viewCropRect.top;
                bs = viewCropRect.bottom;

                int screenWidth = AppApplication.getInstance().getScreenWidth();

                // The lines stop at screenWidth - padding - gripWidth / 2, the grip's horizontal
                // centre.
                int gripWidth = growTopDrawable.getIntrinsicWidth();
                int gripHeight = growTopDrawable.getIntrinsicHeight();

                //draw guide lines
                canvas.drawLine(padding, ts, screenWidth - padding - gripWidth / 2, ts, linePaint);

                canvas.drawLine(padding, bs, screenWidth - padding - gripWidth / 2, bs, linePaint);

                //draw top grip
                growTopDrawable.setBounds(screenWidth - padding - gripWidth, ts - gripHeight / 2, screenWidth - padding, ts + gripHeight / 2);
                growTopDrawable.draw(canvas);
                topGripRect = growTopDrawable.getBounds();
                // The hit rect is widened after drawing. right grows by a quarter of the already
                // widened width, so a 96px grip becomes 96 + 24 + 30 = 150px wide, and the height
                // grows the same way.
                topGripRect.left -= topGripRect.width() / 4;
                topGripRect.right += topGripRect.width() / 4;
                topGripRect.top -= topGripRect.height() / 4;
                topGripRect.bottom += topGripRect.height() / 4;
                //draw bottom grip
                growBottomDrawable.setBounds(screenWidth - padding - gripWidth, bs - gripHeight / 2, screenWidth - padding, bs + gripHeight / 2);
                growBottomDrawable.draw(canvas);
                bottomGripRect = growBottomDrawable.getBounds();
                // The bottom grip's hit rect is enlarged in the same steps as the top grip's.
                bottomGripRect.left -= bottomGripRect.width() / 4;
                bottomGripRect.right += bottomGripRect.width() / 4;
                bottomGripRect.top -= bottomGripRect.height() / 4;
                bottomGripRect.bottom += bottomGripRect.height() / 4;
            }

        }
    }


    /**
     * Repaints only when the mode actually changes, since draw picks the handles from it.
     */
    public void setDragMode(DragMode mode) {
        if (mode != dragMode) {
            dragMode = mode;
            view.invalidate();
        }
    }

    /**
     * Each override returns the base listener's result, so gestures fed to gestureDetector leave
     * the crop unchanged.
     */
    protected class CropGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }


    /**
     * Returns 1 when disabled or when nothing is hit. Otherwise it returns 8 or 16 for the top
     * arrows in TopPixel, 32 or 64 for the bottom arrows in BottomPixel, and 2 or 4 for the top or
     * bottom grip; the first match in that order wins.
     */
    public int hitTest(float x, float y) {
        Rect r = mapToScreen();
        int hit = 1;
        if (isEnabled()) {
            hit = (y >= r.top - 20 && y < r.bottom + 20) ? hit : hit | 1;
            hit = (x >= r.left - 20 && x < r.right + 20) ? hit : hit | 1;
            // Touch coordinates are truncated to int for Rect.contains. Grips are checked in any
            // mode, against the rectangles from the last Grow frame.
            if (dragMode == DragMode.TopPixel && topPixelUpRect != null && topPixelUpRect.contains((int) x, (int) y)) {
                hit = 8;
            } else if (dragMode == DragMode.TopPixel && topPixelDownRect != null && topPixelDownRect.contains((int) x, (int) y)) {
                hit = 16;
            } else if (dragMode == DragMode.BottomPixel && bottomPixelUpRect != null && bottomPixelUpRect.contains((int) x, (int) y)) {
                hit = 32;
            } else if (dragMode == DragMode.BottomPixel && bottomPixelDownRect != null && bottomPixelDownRect.contains((int) x, (int) y)) {
                hit = 64;
            } else if (topGripRect != null && topGripRect.contains((int) x, (int) y)) {
                hit = 2;
            } else if (bottomGripRect != null && bottomGripRect.contains((int) x, (int) y)) {
                hit = 4;
            }
        }

        return hit;
    }


    // Handles drag operations
    public void applyDrag(int edge, float dx, float dy) {
        // edge is a hitTest code. A grip drag scales screen dy by the crop-to-screen height ratio:
        // a crop 200 units tall shown 400px tall moves 0.5 per screen pixel. Arrow codes ignore
        // the drag size and step by imageBounds.height()/imageHeight, one original pixel, only
        // when dy's sign matches; dy of 0 passes either check. For example, bounds 1000 tall over
        // imageHeight 2000 give a step of 0.5.
        Rect r = mapToScreen();
        // Code 1 is hitTest's no-handle result, so nothing moves. Other codes are tested flag by
        // flag.
        if (edge != 1) {
            float w = cropRectF.width();
            float sx = w / r.width();
            float h = cropRectF.height();
            float sy = h / r.height();

            dx = sx * dx;
            float scaledDy = sy * dy;

            if ((edge & 2) != 0) {
                moveTop(scaledDy);
            }
            if ((edge & 4) != 0) {
                moveBottom(scaledDy);
            }
            // the arrow buttons move an edge by one image pixel
            if ((edge & 8) != 0 && dy <= 0) {
                dy = imageBounds.height() / imageHeight;
                moveTop(-dy);
            }
            if ((edge & 16) != 0 && dy >= 0) {
                dy = imageBounds.height() / imageHeight;
                moveTop(dy);
            }
            if ((edge & 32) != 0 && dy <= 0) {
                dy = imageBounds.height() / imageHeight;
                moveBottom(-dy);
            }
            if ((edge & 64) != 0 && dy >= 0) {
                dy = imageBounds.height() / imageHeight;
                moveBottom(dy);
            }

        }
    }

    /**
     * Moves the bottom edge by dy in crop coordinates, clamped to imageBounds.bottom. A result
     * narrower than 25 or shorter than the minimum drops the whole move rather than clamping it:
     * top 100, bottom 130 and dy -10 give height 20, so nothing changes.
     */
    void moveBottom(float dy) {
        RectF r = new RectF(cropRectF);
        r.bottom = r.bottom + dy;
        if (r.bottom > imageBounds.bottom) r.bottom = imageBounds.bottom;
        float min = 25F;
        if ((r.width() < min)) return;
        // With keepAspect the minimum height is divided by the ratio from initialize: ratio 2
        // gives 12.5 and ratio 0.5 gives 50.
        if (keepAspect) min = min / aspectRatio;
        if (r.height() < min) return;
        // Only an accepted move reaches here. viewCropRect is refreshed before invalidate, so the
        // next draw uses the new band.
        cropRectF.set(r);
        viewCropRect = mapToScreen();
        view.invalidate();
    }

    /**
     * Mirror of moveBottom for the top edge, clamped to imageBounds.top. A top pushed past the
     * bottom gives a negative height, which fails the minimum check.
     */
    void moveTop(float dy) {
        RectF r = new RectF(cropRectF);
        r.top = r.top + dy;
        if (r.top < imageBounds.top) r.top = imageBounds.top;
        float min = 25F;
        if ((r.width() < min)) return;
        if (keepAspect) min = min / aspectRatio;
        if (r.height() < min) return;
        cropRectF.set(r);
        viewCropRect = mapToScreen();
        view.invalidate();
    }


    /**
     * Crop in imageBounds coordinates with each edge truncated, so 10.9 becomes 10.
     */
    public Rect getCropRect() {
        return new Rect((int) cropRectF.left, (int) cropRectF.top, (int) cropRectF.right, (int) cropRectF.bottom);
    }


    /**
     * Scales top and bottom by imageHeight / imageBounds.height() and right by imageWidth /
     * imageBounds.width(), truncating each result. Bounds 1000 tall over a 2000-pixel image map a
     * crop top of 150 to 300.
     */
    public Rect getBitmapCropRect() {
        int l = (int) cropRectF.left;
        int t = (int) (imageHeight / imageBounds.height() * cropRectF.top);
        int r = (int) (imageWidth / imageBounds.width() * cropRectF.right);
        int b = (int) (imageHeight / imageBounds.height() * cropRectF.bottom);
        return new Rect(l, t, r, b);
    }


    /**
     * Maps a copy of cropRectF through imageMatrix and rounds each edge to the nearest pixel,
     * leaving cropRectF unchanged.
     */
    public Rect mapToScreen() {
        RectF r = new RectF(cropRectF.left, cropRectF.top, cropRectF.right, cropRectF.bottom);
        imageMatrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }


    /**
     * Call after imageMatrix or cropRectF is changed by other means, so that draw and hitTest see
     * the current screen rectangle.
     */
    public void updateViewCropRect() {
        viewCropRect = mapToScreen();
    }


    /**
     * Sets the matrix, crop and bounds, then aspectRatio, screen rect, paints and mode. It loads
     * resources last, and calling it again builds new drawables and a new gesture detector.
     */
    public void initialize(Matrix imageMatrix, Rect bounds, RectF crop, boolean keepAspect) {
        this.imageMatrix = new Matrix(imageMatrix);
        cropRectF = crop;
        imageBounds = new RectF(bounds);
        this.keepAspect = keepAspect;
        aspectRatio = cropRectF.width() / cropRectF.height();

        // mapToScreen needs imageMatrix and cropRectF, both set just above.
        viewCropRect = mapToScreen();
        enabledFillPaint.setColor(0x7f303030);
        disabledFillPaint.setColor(0x7f303030);
        // A 2dp line width in pixels. STROKE makes drawRect draw an outline instead of a filled
        // rectangle.
        linePaint.setStrokeWidth(DensityUtils.dpToPx(view.getContext(), 2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        dragMode = DragMode.None;
        loadResources();
    }

}
