package com.syviza.musicfree;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Job 24: a photo is rewritten in place a quarter of its size and turned upright. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoProcessTest extends ScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photoIsShrunkAndTurnedByItsExifOrientation() throws Exception {
        assertSize(photo("6"), 50, 100);
        assertSize(photo("3"), 100, 50);
        assertSize(photo("8"), 50, 100);
        assertSize(photo(null), 100, 50);
    }

    private String photo(String orientation) throws Exception {
        File file = folder.newFile();
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        new PhotoProcess().resizeThumbnail(file.getPath(), open(Main.class));
        return file.getPath();
    }

    private static void assertSize(String path, int width, int height) throws Exception {
        Bitmap result;
        try (FileInputStream in = new FileInputStream(path)) {
            result = BitmapFactory.decodeStream(in);
        }
        assertEquals(width, result.getWidth());
        assertEquals(height, result.getHeight());
    }
}
