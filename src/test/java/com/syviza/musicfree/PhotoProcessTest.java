/*
 * Checks PhotoProcess.resizeThumbnail, which rewrites an image file in place. A 400 by 200 JPEG,
 * red on its left half and blue on its right, comes back as 100 by 50, or as 50 by 100 when an
 * EXIF orientation turns it. The red half is then sampled at the spot the turn should have moved
 * it to. A file that is not an image must keep its bytes unchanged.
 */
package com.syviza.musicfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A photo is rewritten in place a quarter of its size and turned upright. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoProcessTest extends ScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each side is divided by four: 400 by 200 becomes 100 by 50. The red half then spans x 0 to
     * 49, and after a quarter turn it spans the top or bottom 50 rows of a 50 by 100 picture.
     */
    @Test
    public void photoIsShrunkAndTurnedByItsExifOrientation() throws Exception {
        // the photo's left half is red and its right half blue: the red half ends up where the turn takes it
        assertRedAt(photo("6"), 50, 100, 25, 10);   // turned right: on top
        assertRedAt(photo("3"), 100, 50, 90, 25);   // turned over: on the right
        assertRedAt(photo("8"), 50, 100, 25, 90);   // turned left: at the bottom
        // With no orientation tag the picture keeps its landscape shape, and the red stays on the
        // left, at (10, 25).
        assertRedAt(photo(null), 100, 50, 10, 25);
    }

    @Test
    public void aFileThatIsNoPictureIsLeftAsItIs() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        // An opened Main activity is passed as the second argument, as in photo(), and the text is
        // then compared in full.
        new PhotoProcess().resizeThumbnail(file.getPath(), open(Main.class));
        assertEquals("not a picture", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Builds the test photo in a fresh temporary file, tags it, runs the resize on it, and returns
     * the path for decoding.
     */
    private String photo(String orientation) throws Exception {
        File file = folder.newFile();
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, 200, 200, red);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so colours blur near the red/blue edge. The sample points stay away
            // from that edge, and assertRedAt accepts a range of values rather than exact red.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null orientation writes no tag at all, which covers files without EXIF rotation.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        new PhotoProcess().resizeThumbnail(file.getPath(), open(Main.class));
        return file.getPath();
    }

    /**
     * Decodes the rewritten file and checks its exact size. It then requires the pixel at (x, y)
     * to be mostly red, with red above 200 and blue below 60, to tolerate JPEG noise.
     */
    private static void assertRedAt(String path, int width, int height, int x, int y) throws Exception {
        Bitmap result;
        try (FileInputStream in = new FileInputStream(path)) {
            result = BitmapFactory.decodeStream(in);
        }
        assertEquals(width, result.getWidth());
        assertEquals(height, result.getHeight());
        int pixel = result.getPixel(x, y);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }
}
