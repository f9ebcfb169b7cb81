package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

/**
 * Replacement for Fresco's do-nothing load listener (see Fresco), for screens to override.
 */
public class BaseControllerListener<INFO> implements ControllerListener<INFO> {
    @Override
    public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) {
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
    }
}
