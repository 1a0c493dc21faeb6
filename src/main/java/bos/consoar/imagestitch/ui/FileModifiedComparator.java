package bos.consoar.imagestitch.ui;

import java.io.File;
import java.util.Comparator;

import bos.consoar.imagestitch.model.ImageBox;

/**
 * Orders ImageBox items by file modification time, oldest first. Equal times compare as 0.
 */
class FileModifiedComparator implements Comparator {
    final MainActivity activity;

    FileModifiedComparator(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((ImageBox) lhs, (ImageBox) rhs);
    }

    public int compareFiles(ImageBox file1, ImageBox file2) {
        // lastModified returns 0 for a missing file, so such entries sort first.
        File f1 = new File(file1.getPath());
        File f2 = new File(file2.getPath());

        return f1.lastModified() > f2.lastModified()
                ? 1
                : (f1.lastModified() == f2.lastModified() ? 0 : -1);
    }
}
