package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Replacement for Fresco's image pipeline, which comes only as Android libraries with native code
 * that don't load here: the controller builder the screens call. SimpleDraweeView does the fetch.
 */
public final class Fresco {

    public static Builder newDraweeControllerBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Uri uri;
        private ControllerListener<? super ImageInfo> listener;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setControllerListener(ControllerListener<? super ImageInfo> listener) {
            this.listener = listener;
            return this;
        }

        public DraweeController build() {
            return new Controller(uri, listener);
        }
    }

    /** What build() makes: the image's address and who is told how its loading ended. */
    public static final class Controller implements DraweeController {
        public final Uri uri;
        public final ControllerListener<? super ImageInfo> listener;

        Controller(Uri uri, ControllerListener<? super ImageInfo> listener) {
            this.uri = uri;
            this.listener = listener;
        }
    }
}
