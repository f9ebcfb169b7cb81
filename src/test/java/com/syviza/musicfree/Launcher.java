/*
 * Runs the whole app under Robolectric with native graphics. A local StandInServer is started and
 * made the proxy, and the activity the package manager names as the launch target is built and
 * made visible. The main looper is then drained so posted work lands on screen. Finally the
 * window's visible text is printed depth first, and the decor view is drawn into a bitmap and
 * written out as a PNG.
 */
package com.syviza.musicfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The app's start (see README): Robolectric hosts the app, the stand-in server answers for the
 * maker's servers, and the manifest's launcher activity opens. It prints the text the screen shows
 * and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer().start();
        server.useAsProxy();
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the app's own manifest, so the activity class is
        // found by name at run time.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().visible().get();
        // Without draining the looper, messages posted during setup, such as layout passes and
        // callbacks, would not have run before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // createBitmap rejects a zero width or height, so this relies on the decor view having
        // been laid out by visible() above.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
        server.stop();
    }

    /**
     * Walks the view tree depth first in child order. A view that is not VISIBLE returns before
     * its children, so a hidden or gone container silences its whole subtree, and text views with
     * empty text print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
