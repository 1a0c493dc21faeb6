/*
 * Pairs a bitmap with a rotation in degrees. From these it derives the displayed size and a matrix
 * that turns the bitmap about its centre into a box of that size.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import bos.consoar.imagestitch.support.util.Logger;

public class RotatableBitmap {
    private static final String TAG = Logger.getTag(RotatableBitmap.class);
    private int rotation;
    private Bitmap bitmap;

    public RotatableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        rotation = 0;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Matrix getRotationMatrix() {
        Matrix matrix = new Matrix();

        if (rotation != 0) {
            // The centre moves to the origin, rotation applies, then the result shifts to the
            // rotated box's centre, all with integer halves. A 200x100 bitmap at 90 degrees uses
            // -100,-50, then 50,100.
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            matrix.postRotate(rotation);
            matrix.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
        }

        return matrix;
    }

    public boolean isRotated() {
        // True for odd multiples of 90: 90 and 270 swap width and height, but 180 does not. The
        // angle is divided by 90 first, so 45 counts as unrotated.
        return ((rotation / 90) % 2) != 0;
    }

    public int getRotatedHeight() {
        return isRotated() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public int getRotatedWidth() {
        return isRotated() ? bitmap.getHeight() : bitmap.getWidth();
    }
}
