/*
 * Loads images by URL on a shared background executor and reports progress through a Handler bound
 * to the thread that asked for the image. Each loadImage call builds an ImageFetcher, which first
 * looks for a saved copy in the save folder. Without one, it opens an asset or downloads over
 * HTTP, may write the data to that folder, and then decodes with caller options, a computed
 * downsampling factor or an ImageBitmapProcessor. The executor, cache, default decode options and
 * asset manager are static and shared by every instance. ImageHandler turns the fetcher's messages
 * into callback calls and caches successful bitmaps.
 */
package com.taltador.android.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.taltador.android.utils.TaltadorUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.utils.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ImageLoader {
    private static final String LOG_TAG = ImageLoader.class.getSimpleName();

    private static final int DEFAULT_MAX_SIZE = 512;
    /**
     * Message codes sent from ImageFetcher to ImageHandler, whose handleMessage switches on them.
     */
    private static final int ON_START = 256;
    private static final int ON_FAIL = 257;
    private static final int ON_END = 258;

    private static ExecutorService sExecutor;
    private static ImageCache sImageCache;
    private static BitmapFactory.Options sDefaultOptions;
    private static AssetManager sAssetManager;
    /**
     * Folder for saved copies; null or empty turns off both the local lookup and saving. The
     * seven-argument loadImage overwrites it.
     */
    private String imageSavePath;

    /**
     * The static collaborators are set only on the first construction, so later instances reuse
     * the first context's cache, executor and options; only the asset manager is replaced each
     * time.
     */
    public ImageLoader(Context context) {
        if (sImageCache == null) {
            sImageCache = TaltadorUtils.getImageCache(context);
        }
        if (sExecutor == null) {
            sExecutor = TaltadorUtils.getExecutor(context);
        }
        if (null == sDefaultOptions) {
            // Decoding with inScaled, a source density of 160 (the platform baseline) and the
            // screen density as target scales bitmaps to the display; on a 320 dpi screen a
            // 100-pixel image decodes at 200 pixels.
            sDefaultOptions = new BitmapFactory.Options();
            sDefaultOptions.inDither = true;
            sDefaultOptions.inScaled = true;
            sDefaultOptions.inDensity = 160;
            sDefaultOptions.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        }
        sAssetManager = context.getAssets();
    }

    public String getImageSavePath() {
		return imageSavePath;
	}
	public void setImageSavePath(String imageSavePath) {
		this.imageSavePath = imageSavePath;
	}
	/**
	 * Each shorter overload passes null for what it leaves out and forwards, ending with the
	 * current save path.
	 */
	public Future<?> loadImage(String url, ImageLoaderCallback callback, int targetSize) {
        return loadImage(url, callback, null, targetSize);
    }

    public Future<?> loadImage(String url, ImageLoaderCallback callback, ImageProcessor bitmapProcessor, int targetSize) {
        return loadImage(url, callback, bitmapProcessor, null, targetSize);
    }

    public Future<?> loadImage(String url, ImageLoaderCallback callback, ImageProcessor bitmapProcessor, BitmapFactory.Options options, int targetSize) {
        return loadImage(url, callback, bitmapProcessor, null, options, targetSize);
    }
    
    public Future<?> loadImage(String url, ImageLoaderCallback callback, ImageProcessor bitmapProcessor, ImageBitmapProcessor imageBitmapProcessor, BitmapFactory.Options options, int targetSize) {
    	return loadImage(url, callback, bitmapProcessor, imageBitmapProcessor, options, targetSize, this.imageSavePath);
    }    
    
    /**
     * The save path is replaced before submitting, so it also becomes the default for later calls;
     * the returned Future can cancel a fetch still waiting in the executor.
     */
    public Future<?> loadImage(String url, ImageLoaderCallback callback, ImageProcessor bitmapProcessor, ImageBitmapProcessor imageBitmapProcessor, BitmapFactory.Options options, int targetSize, String imageSavePath) {
    	this.imageSavePath = imageSavePath;
        return sExecutor.submit(new ImageFetcher(url, callback, bitmapProcessor, imageBitmapProcessor, options, targetSize));
    }
    

    /**
     * Called through ImageHandler on the thread that called loadImage; a null callback is allowed
     * and simply skipped.
     */
    public interface ImageLoaderCallback {
        public void onImageLoadingStarted(ImageLoader loader);

        public void onImageLoadingFailed(ImageLoader loader, Throwable e);

        public void onImageLoadingEnded(ImageLoader loader, Bitmap bitmap);
    }

    /**
     * Background task for one load; it is built on the calling thread, which is where its
     * ImageHandler binds.
     */
    private class ImageFetcher implements Runnable {
        private String mUrl;
        private ImageHandler mHandler;
        private ImageProcessor mBitmapProcessor;
        private ImageBitmapProcessor mImageBitmapProcessor;
        private BitmapFactory.Options mOptions;
        private int targetSize;
        // Taken when the fetcher is built, so a later loadImage call does not change this fetch.
        private String imageSavePath;

        public ImageFetcher(String url, ImageLoaderCallback callback, ImageProcessor bitmapProcessor, ImageBitmapProcessor imageBitmapProcessor, BitmapFactory.Options options,
                            int targetSize) {
            mUrl = url;
            // The Handler is created here rather than in run so it attaches to the calling
            // thread's Looper; that thread must have one or the Handler constructor throws.
            mHandler = new ImageHandler(url, callback);
            mBitmapProcessor = bitmapProcessor;
            mImageBitmapProcessor = imageBitmapProcessor;
            mOptions = options;
            this.targetSize = targetSize;
            this.imageSavePath = ImageLoader.this.imageSavePath;
        }

        public void run() {
            // Lowers the worker thread's priority so decoding competes less with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            final ImageHandler handler = mHandler;
            try {
                handler.sendMessage(Message.obtain(handler, ON_START));

                InputStream inputStream = null;
                HttpEntity entity = null;
                Bitmap bitmap = null;
                Throwable failure = null;
                try {
                    if (TextUtils.isEmpty(mUrl)) {
                        handler.sendMessage(Message.obtain(handler, ON_END, bitmap));
                        throw new Exception("The given URL cannot be null or empty");
                    }
                    
                    // 로컬에 이미지 확인..
                    inputStream = getInputStreamFromLocal(mUrl, imageSavePath);
                    
                    // Only when no saved copy exists is the image fetched from an asset or the
                    // network.
                    if (inputStream == null) {
	                    if (mUrl.startsWith("file:///android_asset/")) {
	                        inputStream = sAssetManager.open(mUrl.replaceFirst("file:///android_asset/", ""));
	                    } else {
	                        // Create an HTTP connection to get our content. If we need to tweak anything,
	                        // here's the entry point.
	                        HttpGet request = new HttpGet(mUrl);
	                        HttpResponse response = RESTfulClient.getInstance().getHttpClient().execute(request, RESTfulClient.getInstance().getHttpContext());
	                        entity = response.getEntity();
	                        // Any status other than 200 aborts; entity is already set, so the
	                        // finally block still releases the connection.
	                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	                        	throw new IOException("Unexpected HTTP status: " + response.getStatusLine());
	                        }
	                        inputStream = entity.getContent();
	                    }
	                    
	                    // With a save folder the fetched stream is copied to disk and consumed, so
	                    // it is reopened from the saved file and later decoding reads the file.
	                    if (!StringTools.isEmpty(imageSavePath)) {
	                    	
	                    	saveImageInLocal(mUrl, inputStream, imageSavePath);
	                    	inputStream = getInputStreamFromLocal(mUrl, imageSavePath);
	                    }
                    }
                    
        
                    // Three decode paths: the ImageBitmapProcessor works from the saved file, a
                    // run without a save folder decodes from memory, and a run with one decodes
                    // from disk.
                    if (!StringTools.isEmpty(imageSavePath) && mImageBitmapProcessor != null) {
                    	
                    	bitmap = mImageBitmapProcessor.createBitmap(getImageFile(mUrl, imageSavePath));
                    	closeInputStream(inputStream);
                    } else {
	                    if (StringTools.isEmpty(imageSavePath)) {
		                    // image byta 선언
		                    byte[] bytes = getBytes(inputStream);
		                    
		                    // inputStream 닫음
		                    closeInputStream(inputStream);
		
		                    // BitmapFactory.Options가 없는경우는 자동
		                    if (mOptions != null) {
		                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mOptions);
		                    } else {
		                        // Without caller options, a bounds-only pass gives the dimensions
		                        // that pick the sample size; reading everything into bytes first
		                        // lets both passes use the same data.
		                        BitmapFactory.Options boundOpt = new BitmapFactory.Options();
		                        boundOpt.inJustDecodeBounds = true;
		                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, boundOpt);
		
		                        int maxSize = Math.max(boundOpt.outWidth, boundOpt.outHeight);
		                        int inSampleSize = sampleSize(maxSize, targetSize);
		                        // sDefaultOptions is shared by every fetcher, so setting its
		                        // sample size and decoding must happen under one lock, or another
		                        // thread could change the factor in between.
		                        synchronized (sDefaultOptions) {
		                        sDefaultOptions.inSampleSize = inSampleSize;
		
		                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sDefaultOptions);
		                        }
		                    }
	                    } else {

		                    // BitmapFactory.Options가 없는경우는 자동
		                    if (mOptions != null) {
		                        bitmap = BitmapFactory.decodeStream(inputStream, null, mOptions);
		                        // inputStream 닫음
			                    closeInputStream(inputStream);
		                    } else {
		                        BitmapFactory.Options boundOpt = new BitmapFactory.Options();
		                        boundOpt.inJustDecodeBounds = true;
		                        
		                        // The bounds pass consumes the stream, so it is closed and a fresh
		                        // one is opened from the saved file for the real decode.
		                        BitmapFactory.decodeStream(inputStream, null, boundOpt);

			                    // inputStream 닫음
			                    closeInputStream(inputStream);
		                        
		                        int maxSize = Math.max(boundOpt.outWidth, boundOpt.outHeight);
		                        int inSampleSize = sampleSize(maxSize, targetSize);
		                        synchronized (sDefaultOptions) {
		                        sDefaultOptions.inSampleSize = inSampleSize;
		                        
		                        // 로컬경로에서 이미지 inputStream 가져옴
		                        inputStream = getInputStreamFromLocal(mUrl, imageSavePath);
		                        bitmap = BitmapFactory.decodeStream(inputStream, null, sDefaultOptions);
		                        }
		                        // inputStream 닫음
			                    closeInputStream(inputStream);
		                    }
	                    }
                    }
                    
                    

                    // The processor's result replaces the bitmap only when it is not null.
                    if (null != mBitmapProcessor && null != bitmap) {
                        Bitmap b = mBitmapProcessor.processImage(bitmap);

                        if (null != b) {
                            bitmap = b;
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                } finally {
                    // Closing again covers streams left open when an exception skipped the earlier
                    // close; an error here replaces any earlier failure.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            failure = e;
                        }
                    }
                    // Runs for error statuses too, since entity is set before the status check.
                    if (entity != null) {
                        try {
                            // Make sure the HTTP connection is closed
                            entity.consumeContent();
                        } catch (IOException e) {
                            failure = e;
                        }
                    }
                }

                // A null bitmap with no exception means the decoder returned null on data it could
                // not read; that is reported as a generic decoding failure.
                if (null == bitmap) {
                    if (null == failure) {
                        failure = new Exception("Skia image decoding failed");
                    }
                    handler.sendMessage(Message.obtain(handler, ON_FAIL, failure));
                } else {
                    handler.sendMessage(Message.obtain(handler, ON_END, bitmap));
                }

            } catch (Throwable tr) {
            	// Anything thrown outside the inner handler, including Errors, still reaches the
            	// callback as ON_FAIL.
            	Log.d("talbet_v", "imageLoader err : " + tr.getMessage());
                handler.sendMessage(Message.obtain(handler, ON_FAIL, tr));
            }
        }
    }

    /**
     * Runs on the Looper of the thread that created it and dispatches the fetcher's messages to
     * the callback; mUrl is the cache key.
     */
    private class ImageHandler extends Handler {
        private ImageLoaderCallback mCallback;
        private String mUrl;

        @SuppressWarnings("unused")
		private ImageHandler(String url, ImageLoaderCallback callback) {
            mUrl = url;
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_START:
                    if (null != mCallback) {
                        mCallback.onImageLoadingStarted(ImageLoader.this);
                    }
                    break;
                case ON_FAIL:
                    if (null != mCallback) {
                        mCallback.onImageLoadingFailed(ImageLoader.this, (Throwable)msg.obj);
                    }
                    break;
                case ON_END:
                    // The bitmap is cached before the callback runs, and even when there is no
                    // callback.
                    Bitmap bitmap = (Bitmap)msg.obj;
                    // Put our bitmap in the cache
                    sImageCache.put(mUrl, bitmap);

                    if (mCallback != null) {
                        mCallback.onImageLoadingEnded(ImageLoader.this, bitmap);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Closes quietly; close errors are ignored because the data has already been read.
     */
    private void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    // Halves the size (at most 10 times) while it is still at least twice the target.
    private int sampleSize(int maxSize, int maxPixels) {
        // Example: a 2000-pixel side with target 300 halves to 1000 (n=2) and then to 500 (n=4),
        // and stops because 500 < 600, giving 4. A target of 0 never stops early and gives 1024.
        int n = 1;
        for (int i = 0; i < 10; i++) {
            if (maxSize < maxPixels * 2) {
                break;
            }
            // The compound assignment divides as a double and truncates back to int, so 999
            // becomes 499.
            maxSize /= 2.0;
            n *= 2;
        }
        return n;
    }
   
    /**
     * The file name is the text after the last slash, so URLs ending in the same name share one
     * file; a URL with no slash uses the whole string.
     */
    private File getImageFile(String imgUrl, String imageSavePath) {
        String imageName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
        File img = new File(imageSavePath + File.separator + imageName);
        return img;
    }
    
    
    /**
     * Returns null when no folder is set, the file is missing or opening fails, which run treats
     * as not saved yet.
     */
    private InputStream getInputStreamFromLocal(String imgUrl, String imageSavePath) {
    	if (!StringTools.isEmpty(imageSavePath)) {
	        File img = getImageFile(imgUrl, imageSavePath);
	        if (img.exists()) {
	        	try {
	        		return new FileInputStream(img);
	        	} catch (Exception e) {
	        		return null;
	        	}
	        } else {
	        	return null;
	        }
    	} else {
    		return null;
    	}
    }
    
    
    /**
     * Copies the stream into the named file, creating folders as needed, and closes both streams;
     * on error the partial file is deleted. It returns true whenever a folder is given, whether or
     * not the copy succeeded, and run ignores the result.
     */
    private boolean saveImageInLocal(String imgUrl, InputStream in, String imageSavePath) {
    	
    	if (!StringTools.isEmpty(imageSavePath)) {
    		File imageFolder = new File(imageSavePath);
    		imageFolder.mkdirs();
    		File imageFile = getImageFile(imgUrl, imageSavePath);
	    	FileOutputStream fos = null;
	        try {
	            imageFile.createNewFile();            
	            fos = new FileOutputStream(imageFile);
	            
	            byte[] buffer = new byte[1024];
	            int len = 0;
	            // Copying stops on a read of 0 or -1.
	            while ((len = in.read(buffer)) > 0){
	            	fos.write(buffer, 0, len);
	            }       
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            imageFile.delete();
	        } finally {
	        	try {
		            if (fos != null) {
		            	fos.close();
		            }
		            if (in != null) {
		            	in.close();
		            }
	        	} catch (Exception e) {}
	        }
	        return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Reads the stream to its end into memory; the caller still closes the stream.
     */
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
}
