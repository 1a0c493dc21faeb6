/*
 * Animates a zoom linearly over time. Each run recomputes the scale from the elapsed time and
 * reposts itself to the view's handler until the duration has passed.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

class ZoomAnimationRunnable implements Runnable {
    final ImageViewTouchBase view;
    final float duration;
    final long startTime;
    final float startScale;
    final float scaleRate;
    final float centerX;
    final float centerY;

    ZoomAnimationRunnable(final ImageViewTouchBase view, final float durationMs, final long startTime, final float startScale, final float scaleRate, final float centerX, final float centerY) {
        this.view = view;
        this.duration = durationMs;
        this.startTime = startTime;
        this.startScale = startScale;
        this.scaleRate = scaleRate;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void run() {
        final long now = System.currentTimeMillis();
        // Elapsed time is capped at duration, so the last frame lands exactly on startScale +
        // scaleRate * duration. Start 1, rate 0.001 per ms and 300 ms end at 1.3.
        final float currentMs = Math.min(duration, now - startTime);
        float target = startScale + (scaleRate * currentMs);
        view.zoomTo(target, centerX, this.centerY);
        // The run at or after the duration is the last one.
        if (currentMs < duration) {
            view.handler.post(this);
        }
    }
}
