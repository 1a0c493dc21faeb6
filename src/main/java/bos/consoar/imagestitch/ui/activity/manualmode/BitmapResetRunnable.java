/*
 * Carries a bitmap and a reset flag so that setRotatableBitmap runs on the view later, whenever
 * this Runnable is executed.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

class BitmapResetRunnable implements Runnable {
    final ImageViewTouchBase view;
    final RotatableBitmap bitmap;
    final boolean resetMatrix;

    BitmapResetRunnable(ImageViewTouchBase view, RotatableBitmap bitmap, boolean resetMatrix) {
        this.view = view;
        this.bitmap = bitmap;
        this.resetMatrix = resetMatrix;
    }

    @Override
    public void run() {
        view.setRotatableBitmap(bitmap, resetMatrix);
    }
}
