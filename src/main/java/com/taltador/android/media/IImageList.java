/*
 * A parcelable list of images that is opened against a ContentResolver and closed when done.
 * Images are addressed by position or Uri, can be removed, and have their thumbnails checked.
 */
package com.taltador.android.media;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
	
	void open(ContentResolver contentResolver);
	void close();
	
	void checkThumbnail(int index) throws IOException;
	int getCount();
    boolean isEmpty();
    
    IImage getImageAt(int index);

    IImage getImageForUri(Uri uri);

    int getImageIndex(IImage image);
	
	boolean removeImage(IImage image);
    boolean removeImageAt(int i);
	
	HashMap<String, String> getBucketIds();

    void deactivate();
}
