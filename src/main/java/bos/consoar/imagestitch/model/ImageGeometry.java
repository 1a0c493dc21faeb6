/*
 * Mutable holder of five tuning values: two double tolerances and three int settings, each with a
 * plain getter and setter. No setter checks its argument, so negative or out-of-range values are
 * stored as given.
 */
package bos.consoar.imagestitch.model;

/**
 * Holds the auto vertical stitch settings that StitchThread reads. Fields are package-private, so
 * model classes can set them without the setters.
 */
public class ImageGeometry {
    /**
     * Fields start at 0 and 0.0, so a reader that runs before any setter sees all zeros.
     */
    double fastTolerance;
    int shadowHeight;
    int topPadding;
    int linkPriority;
    double slowTolerance;

    public double getSlowTolerance() {
        return slowTolerance;
    }

    public void setSlowTolerance(double slowTolerance) {
        this.slowTolerance = slowTolerance;
    }

    public double getFastTolerance() {
        return fastTolerance;
    }

    public void setFastTolerance(double fastTolerance) {
        this.fastTolerance = fastTolerance;
    }

    public int getShadowHeight() {
        return shadowHeight;
    }

    public void setShadowHeight(int shadowHeight) {
        this.shadowHeight = shadowHeight;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public int getLinkPriority() {
        return linkPriority;
    }

    public void setLinkPriority(int linkPriority) {
        this.linkPriority = linkPriority;
    }

}
