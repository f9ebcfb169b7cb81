package com.facebook.imagepipeline.image;

/**
 * Replacement for Fresco's image details (see Fresco): the loaded image's height.
 */
public interface ImageInfo {
    int getHeight();
}
