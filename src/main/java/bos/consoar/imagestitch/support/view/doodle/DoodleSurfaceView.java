package bos.consoar.imagestitch.support.view.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Doodle view over one long image. The image is fitted to the view across its short axis and
 * scrolled along the long one: a drag scrolls in view mode and draws in edit mode. Drawing goes
 * into an image-sized layer, in image coordinates, so getBitmap can lay it over the background at
 * full size. The vertical and horizontal views differ only in the scroll axis.
 */
public abstract class DoodleSurfaceView extends View {

    public enum PaintType {Path, Line, Rect, Circle, FilledRect, FilledCircle, Mosaic, Blur, Eraser}

    /**
     * Blur works on a copy of the image shrunk by this factor, box-blurred with this radius.
     */
    private static final int BLUR_SHRINK = 4;
    private static final int BLUR_RADIUS = 2;

    /**
     * True when the long image scrolls up and down, false when it scrolls sideways.
     */
    private final boolean vertical;
    private Bitmap background;
    private Bitmap drawing;
    private Canvas drawingCanvas;
    /**
     * Mosaic or blur version of the background, painted through the stroke of those two types.
     */
    private Bitmap effect;
    private String imagePath;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int size = 5;
    private int color = Color.BLACK;
    private PaintType type = PaintType.Path;
    private boolean editMode;
    /**
     * Scroll offset along the long axis, in view pixels.
     */
    private float scroll;
    private float lastTouch;
    /**
     * The stroke in progress, in image coordinates; null when no stroke is being drawn.
     */
    private Path path;
    private Paint strokePaint;
    private float downX, downY, curX, curY;

    protected DoodleSurfaceView(Context context, AttributeSet attrs, boolean vertical) {
        super(context, attrs);
        this.vertical = vertical;
    }

    /**
     * Shows the image and starts an empty drawing layer of the same size.
     */
    public void setBackground(Bitmap bitmap) {
        background = bitmap;
        if (drawing != null) {
            drawing.recycle();
        }
        drawing = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawing);
        scroll = 0;
        invalidate();
    }

    /**
     * The file the background was read from.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Stroke width in view pixels; mosaic blocks have the same size.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setType(PaintType type) {
        this.type = type;
    }

    /**
     * Switching mode drops a stroke still in progress.
     */
    public void setEditModeEnabled(boolean enabled) {
        editMode = enabled;
        path = null;
        invalidate();
    }

    /**
     * Drops everything drawn, mosaic and blur included.
     */
    public void clear() {
        if (drawing != null) {
            drawing.eraseColor(Color.TRANSPARENT);
        }
        path = null;
        invalidate();
    }

    public void release() {
        if (drawing != null) {
            drawing.recycle();
        }
        if (effect != null) {
            effect.recycle();
        }
        drawing = null;
        drawingCanvas = null;
        effect = null;
        background = null;
    }

    /**
     * A new bitmap of the image's own size: the background with the drawing over it, or null
     * without a background.
     */
    public Bitmap getBitmap() {
        if (background == null || drawing == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(drawing, 0, 0, null);
        return result;
    }

    /**
     * View pixels per image pixel: the image's short axis fills the view.
     */
    private float fitScale() {
        int view = vertical ? getWidth() : getHeight();
        int image = vertical ? background.getWidth() : background.getHeight();
        return view > 0 ? view / (float) image : 1f;
    }

    private void clampScroll() {
        float length = (vertical ? background.getHeight() : background.getWidth()) * fitScale();
        float max = Math.max(0, length - (vertical ? getHeight() : getWidth()));
        scroll = Math.max(0, Math.min(scroll, max));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (background != null) {
            clampScroll();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background == null || drawing == null) {
            return;
        }
        canvas.save();
        canvas.translate(vertical ? 0 : -scroll, vertical ? -scroll : 0);
        float scale = fitScale();
        canvas.scale(scale, scale);
        canvas.drawBitmap(background, 0, 0, bitmapPaint);
        canvas.drawBitmap(drawing, 0, 0, bitmapPaint);
        // The eraser works straight on the drawing layer, so it has no preview.
        if (path != null && type != PaintType.Eraser) {
            drawStroke(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (background == null || drawing == null) {
            return false;
        }
        if (!editMode) {
            float pos = vertical ? event.getY() : event.getX();
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                scroll += lastTouch - pos;
                clampScroll();
                invalidate();
            }
            lastTouch = pos;
            return true;
        }
        // Touch points move into image coordinates: the scroll is added back, the fit undone.
        float scale = fitScale();
        float x = (event.getX() + (vertical ? 0 : scroll)) / scale;
        float y = (event.getY() + (vertical ? scroll : 0)) / scale;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startStroke(x, y, scale);
        } else if (path != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            path.lineTo(x, y);
            curX = x;
            curY = y;
            // Shapes are previewed while dragging and committed to the drawing layer on up.
            if (action == MotionEvent.ACTION_UP || type == PaintType.Eraser) {
                drawStroke(drawingCanvas);
            }
            if (action == MotionEvent.ACTION_UP) {
                path = null;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            path = null;
        }
        invalidate();
        return true;
    }

    /**
     * Sets up the paint for a new stroke. The stroke keeps its on-screen size, so in image pixels
     * it is size / scale wide; mosaic and blur paint a changed copy of the background through it,
     * and the eraser clears the drawing under it.
     */
    private void startStroke(float x, float y, float scale) {
        path = new Path();
        path.moveTo(x, y);
        downX = curX = x;
        downY = curY = y;
        float width = Math.max(1f, size / scale);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(width);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        boolean filled = type == PaintType.FilledRect || type == PaintType.FilledCircle;
        strokePaint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        if (type == PaintType.Eraser) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        if (type == PaintType.Mosaic || type == PaintType.Blur) {
            if (effect != null) {
                effect.recycle();
            }
            boolean mosaic = type == PaintType.Mosaic;
            // A mosaic keeps one pixel per block and is enlarged without smoothing.
            int factor = mosaic ? Math.max(2, Math.round(width)) : BLUR_SHRINK;
            effect = Bitmap.createScaledBitmap(background, Math.max(1, background.getWidth() / factor),
                    Math.max(1, background.getHeight() / factor), !mosaic);
            if (!mosaic) {
                effect = blur(effect);
            }
            Matrix matrix = new Matrix();
            matrix.setScale(background.getWidth() / (float) effect.getWidth(),
                    background.getHeight() / (float) effect.getHeight());
            BitmapShader shader = new BitmapShader(effect, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            strokePaint.setShader(shader);
            strokePaint.setFilterBitmap(!mosaic);
        }
    }

    /**
     * Line, rectangle and circle run from the down point to the current point (the circle is
     * centred on the down point); path, mosaic, blur and the eraser follow the finger.
     */
    private void drawStroke(Canvas canvas) {
        switch (type) {
            case Line:
                canvas.drawLine(downX, downY, curX, curY, strokePaint);
                break;
            case Rect:
            case FilledRect:
                canvas.drawRect(Math.min(downX, curX), Math.min(downY, curY),
                        Math.max(downX, curX), Math.max(downY, curY), strokePaint);
                break;
            case Circle:
            case FilledCircle:
                canvas.drawCircle(downX, downY, (float) Math.hypot(curX - downX, curY - downY), strokePaint);
                break;
            default:
                canvas.drawPath(path, strokePaint);
                break;
        }
    }

    /**
     * Box blur, one horizontal and one vertical pass.
     */
    private static Bitmap blur(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        src.recycle();
        boxPass(pixels, temp, w, h, 1, 0);
        boxPass(temp, pixels, w, h, 0, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void boxPass(int[] src, int[] dst, int w, int h, int dx, int dy) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -BLUR_RADIUS; k <= BLUR_RADIUS; k++) {
                    int sx = x + k * dx, sy = y + k * dy;
                    if (sx < 0 || sy < 0 || sx >= w || sy >= h) {
                        continue;
                    }
                    int c = src[sy * w + sx];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                dst[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
