package bos.consoar.imagestitch.support.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Decodes images and keeps the one stitched output, a PNG in the external cache folder that other
 * apps may read. Saving copies it into the user's folder.
 */
public final class BitmapLoader {
    private static final String TAG = Logger.getTag(BitmapLoader.class);

    private BitmapLoader() {
    }

    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The bounds of the image turned upright, as the stitchers and the crop screen load it: a
     * quarter turn in its rotation tag swaps width and height.
     */
    public static BitmapFactory.Options decodeUprightBounds(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        int degree = BitmapUtils.readRotation(path);
        if (degree == 90 || degree == 270) {
            int width = options.outWidth;
            options.outWidth = options.outHeight;
            options.outHeight = width;
        }
        return options;
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Halves the resolution until the height fits maxSize.
     */
    public static Bitmap decodeSampled(String path, int maxSize) {
        int height = decodeBounds(path).outHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (height / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Fits the image inside maxWidth by maxHeight, keeping its aspect; samples on decode while the
     * sampled image is still at least the fitted size.
     */
    public static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = decodeBounds(path);
        float scale = Math.min((float) maxWidth / bounds.outWidth, (float) maxHeight / bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * scale <= 1) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        Bitmap scaled = scaleToFit(decoded, maxWidth, maxHeight);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * A copy that fits inside maxWidth by maxHeight with the same aspect, or the bitmap itself
     * when it already fits.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return BitmapUtils.scale(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }

    public static String getOutputPath(Context context) {
        return new File(context.getExternalCacheDir(), "stitch_output.png").getPath();
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        try {
            OutputStream out = new FileOutputStream(getOutputPath(context));
            try {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.log(TAG, "saveBitmap " + e);
            return false;
        }
    }

    public static Bitmap loadSavedBitmap(Context context) {
        return decodeFile(getOutputPath(context));
    }

    /**
     * Copies the output into folder under a new name and returns its path, or null when there is
     * no output or the copy fails.
     */
    public static String saveImage(Context context, String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File target = new File(dir, "ImageStitch_" + name + ".png");
        try {
            InputStream in = new FileInputStream(getOutputPath(context));
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return target.getPath();
        } catch (IOException e) {
            Logger.log(TAG, "saveImage " + e);
            return null;
        }
    }

    public static boolean deleteImage(Context context, String path) {
        return new File(path).delete();
    }

    public static void clearCache(Context context) {
        new File(getOutputPath(context)).delete();
    }
}
