package com.facebook.drawee.interfaces;

/**
 * Replacement for Fresco's controller type (see Fresco): what a SimpleDraweeView is given to load.
 */
public interface DraweeController {
}
