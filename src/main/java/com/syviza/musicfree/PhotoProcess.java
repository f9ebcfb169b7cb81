package com.syviza.musicfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rewrites a photo file in place as a smaller, upright JPEG.
 */
public class PhotoProcess {
	private static final String TAG = "PhotoProcess";

    /**
     * The source and destination are the same path. A file that is no picture is left as it is;
     * every other failure is caught and printed, and the caller gets no signal.
     */
    public void resizeThumbnail(String strFileName, Activity acitvity) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
			int photoRotation = 0;

			// this tells us the orientation and rotation parameters of the photo.
			final ExifInterface exifInterface = new ExifInterface(strFileName);
			// A missing tag or a non-numeric value leaves photoRotation at 0, so no rotation is
			// done.
			final String attr = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			try {
            	photoRotation = Integer.parseInt(attr.trim());
			}catch(NumberFormatException e) {
				Log.i(TAG, "NumberFormatException: " + e.getMessage());
			}catch(Exception e) {
				Log.i(TAG, "Exception: " + e.getMessage());
			}

            // A value of 4 divides each side by 4, so a 4000x3000 photo decodes to 1000x750, one
            // sixteenth of the pixels.
            options.inSampleSize = 4;	// this sets the resizing of the bitmap.  2 = down 50%.
            FileInputStream fis = null;
            Bitmap bm = null;
            fis = new FileInputStream(strFileName);
            final InputStream fIn = new BufferedInputStream(fis);
            bm = BitmapFactory.decodeStream(fIn, null, options);
            fIn.close();
            // a file that is no picture is left as it is
            if (bm == null) return;

            // EXIF orientation 6 needs a 90 degree clockwise turn, 3 needs 180 and 8 needs 270.
            // Mirrored values are written unrotated.
            if (photoRotation == 6) {					// if set to rotate right,  rotate the bitmap right
            	final int width = bm.getWidth();
            	final int height = bm.getHeight();
        		final Matrix matrix = new Matrix();
        		matrix.postRotate(90);			// degrees
            	
        		// This builds a rotated copy. The filter flag smooths the resampling.
        		final Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
            	BitmapDrawable drawable = new BitmapDrawable(acitvity.getResources(), rotated);
            	bm = drawable.getBitmap();
            	
            } else if (photoRotation == 3) {			// if set to rotate over 180,  rotate the bitmap 180
            	final int width = bm.getWidth();
            	final int height = bm.getHeight();
        		final Matrix matrix = new Matrix();
        		matrix.postRotate(180);			// degrees
            	
        		final Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
            	BitmapDrawable drawable = new BitmapDrawable(acitvity.getResources(), rotated);
            	bm = drawable.getBitmap();
            	
            } else if (photoRotation == 8) {			// if set to rotate left,  rotate the bitmap left
            	final int width = bm.getWidth();
            	final int height = bm.getHeight();
        		final Matrix matrix = new Matrix();
        		matrix.postRotate(270);			// degrees
            	
        		final Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
            	BitmapDrawable drawable = new BitmapDrawable(acitvity.getResources(), rotated);
            	bm = drawable.getBitmap();
            }
            
            //setup the file to write to and write it to the filesystem.
            final FileOutputStream fos = new FileOutputStream(strFileName);
            try (final BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                //write the bitmap to the filesystem
                bm.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                bos.flush();
            }
            // After recycle the bitmap's pixels are freed and it must not be drawn again.
            bm.recycle();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
