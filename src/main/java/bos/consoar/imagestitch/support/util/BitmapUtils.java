package bos.consoar.imagestitch.support.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.IOException;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The EXIF orientation in degrees, 0 when the file has none or cannot be read.
     */
    public static int readRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap crop(Bitmap bitmap, Rect rect) {
        return draw(bitmap, rect, rect.width(), rect.height());
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return draw(bitmap, null, width, height);
    }

    /**
     * Always a new bitmap, never the source: callers recycle the source or the result on their
     * own, and the source may sit in BitmapCache.
     */
    private static Bitmap draw(Bitmap bitmap, Rect source, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, source, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
