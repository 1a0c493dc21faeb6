/*
 * Model for one selected image. Only the file path and crop rectangle have accessors; the other
 * fields appear only in toString. The adapters read the path to load the file and the crop
 * rectangle to size, crop and scale the displayed picture.
 */
package bos.consoar.imagestitch.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ImageBox {
    private Bitmap originalBitmap;
    private Bitmap displayBitmap;
    private int originalWidth;
    private int originalHeight;
    private int resourceId;
    private String path;
    private float scale;
    private Rect cropRect;

    public ImageBox() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the stored Rect itself, so a caller that changes it changes this box. It stays null
     * until set, and the manual-mode adapter uses it without a null check.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    @Override
    public String toString() {
        return "ImageBox{" +
                "originalBitmap=" + originalBitmap +
                ", displayBitmap=" + displayBitmap +
                ", path='" + path + '\'' +
                ", resourceId=" + resourceId +
                ", originalHeight=" + originalHeight +
                ", originalWidth=" + originalWidth +
                ", scale=" + scale +
                ", cropRect=" + cropRect +
                '}';
    }
}
