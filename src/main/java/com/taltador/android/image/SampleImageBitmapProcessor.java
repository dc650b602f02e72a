/*
 * Decodes a saved image file with a downsampling factor chosen from a configured pixel width and
 * height. ImageLoader hands it the saved file when a save folder is set.
 */
package com.taltador.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SampleImageBitmapProcessor extends ImageBitmapProcessor {
	private int width;
	private int height;
	
	public SampleImageBitmapProcessor(int pxWidth, int pxHeight, Context context) {
		width = 0;
		height = 0;
		width = pxWidth;
		height = pxHeight;
	}
	
	/**
	 * Reads the whole file into memory, decodes the bounds only, picks the sample size, then
	 * decodes fully with the same options. Any Throwable, including running out of memory, is
	 * logged and yields null.
	 */
	@Override
	public Bitmap createBitmap(File imageFilePath) {
    	FileInputStream inputStream = null;
        try {
        	Log.d("tablet_v", "createBitmap1");
        	
			inputStream = new FileInputStream( imageFilePath );
            byte[] bytes = getBytes(inputStream);
            
            closeInputStream(inputStream);
            
            BitmapFactory.Options boundOpt = new BitmapFactory.Options();
            boundOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, boundOpt);

            int inSampleSize = getSampleSize(boundOpt.outWidth, boundOpt.outHeight);
            boundOpt.inSampleSize = inSampleSize;
            Log.d("tablet_v", "createBtimap size: " + boundOpt.inSampleSize);
            
            boundOpt.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, boundOpt);
        }catch (Throwable e) {
            Log.d("tablet_v", "createBitmap_err: " + e.getMessage());
        	
        } finally {
        	closeInputStream(inputStream);
        }
		return null;
	}
	
	private byte[] getBytes(InputStream is) throws IOException {
    	int len;
    	int size = 1024;
    	byte[] buf = null;
    	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	buf = new byte[size];
    	while ((len = is.read(buf, 0, size)) != -1) {
    		bos.write(buf, 0, len);
    		bos.flush();
    	}    	
    	buf = bos.toByteArray();
    	
    	return buf;
    }
	
	private void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Only the longer side is checked, landscape against width and portrait against height; square
	 * images and a limit of 0 give 1. Example: 3000x2000 with width 600 gives round(5.0)=5, and
	 * 1000x2500 with height 800 gives round(3.125)=3. BitmapFactory rounds factors that are not
	 * powers of two down.
	 */
	private int getSampleSize(int originalWidth, int originalHeight) {
		int inSampleSize = 1;
		
		if (width != 0 && originalWidth > originalHeight && originalWidth > width) {
			inSampleSize = Math.round((float) originalWidth / (float) width);
		} else if (height != 0 && originalWidth < originalHeight && originalHeight > height) {
			inSampleSize = Math.round((float) originalHeight / (float) height);
		}
		
		return inSampleSize;
	}
}
