package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

/**
 * Replacement for Fresco's load listener (see Fresco): told on the main thread how a load ended.
 */
public interface ControllerListener<INFO> {
    void onFinalImageSet(String id, INFO imageInfo, Animatable animatable);

    void onFailure(String id, Throwable throwable);
}
