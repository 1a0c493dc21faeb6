package com.squareup.picasso;

/**
 * Picasso keeps its memory cache package-private, so clearing it takes a class in its package.
 */
public final class PicassoCacheClearer {

    private PicassoCacheClearer() {
    }

    public static void clear(Picasso picasso) {
        picasso.cache.clear();
    }
}
