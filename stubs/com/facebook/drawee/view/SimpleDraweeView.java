package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Replacement for Fresco's image view (see Fresco): an ImageView that fetches an http image off
 * the main thread, shows it, and tells the controller's listener on the main thread.
 */
public class SimpleDraweeView extends ImageView {

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(DraweeController controller) {
        Fresco.Controller c = (Fresco.Controller) controller;
        load(c.uri, c.listener);
    }

    @Override
    public void setImageURI(Uri uri) {
        // Fresco loads every scheme it supports through its own pipeline; here only http and https
        // are fetched, and other URIs go to the plain ImageView.
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            load(uri, null);
        } else {
            super.setImageURI(uri);
        }
    }

    private void load(final Uri uri, final ControllerListener<? super ImageInfo> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String id = String.valueOf(uri);
        new Thread() {
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try (InputStream in = new URL(id).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        error = new IOException("not an image: " + id);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap image = bitmap;
                final Throwable failure = error;
                main.post(new Runnable() {
                    public void run() {
                        if (image != null) {
                            setImageBitmap(image);
                            // Fresco passes an Animatable for animated images; this stub always
                            // passes null.
                            ImageInfo info = image::getHeight;
                            if (listener != null) listener.onFinalImageSet(id, info, null);
                        } else if (listener != null) {
                            listener.onFailure(id, failure);
                        }
                    }
                });
            }
        }.start();
    }
}
