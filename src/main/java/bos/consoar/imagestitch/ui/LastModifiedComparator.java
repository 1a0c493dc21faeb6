/*
 * Orders images by the last-modified times of their files, oldest first.
 */
package bos.consoar.imagestitch.ui;

import bos.consoar.imagestitch.model.ImageBox;

import java.io.File;
import java.util.Comparator;

class LastModifiedComparator implements Comparator<ImageBox> {
    final MainActivity activity;

    LastModifiedComparator(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public int compare(ImageBox lhs, ImageBox rhs) {
        return compareByModifiedTime(lhs, rhs);
    }

    public int compareByModifiedTime(ImageBox lhs, ImageBox rhs) {
        File lhsFile = new File(lhs.getPath());
        File rhsFile = new File(rhs.getPath());
        // Returns 1, 0 or -1 from the two timestamps. A missing file reports time 0, so it sorts
        // ahead of files that exist.
        return lhsFile.lastModified() > rhsFile.lastModified()
                ? 1
                : (lhsFile.lastModified() == rhsFile.lastModified()) ? 0 : -1;
    }
}
