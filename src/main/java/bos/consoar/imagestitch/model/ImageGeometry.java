package bos.consoar.imagestitch.model;

/**
 * Holds a position, index, ratio and scale for one image. Fields are package-private, so model
 * classes can set them without the setters.
 */
public class ImageGeometry {
    double ratio;
    int x;
    int y;
    int index;
    double scale;

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
