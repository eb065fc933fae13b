/*
 * Caches decoded book cover bitmaps by book id, loading each from its cover file on first request.
 */
package com.elnoren.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnoren.core.util.LRUCache;
import com.elnoren.other.util.UtilBookFileCover;

import java.io.File;

@SuppressWarnings("serial")
public class CoverBitmapCache extends LRUCache<Integer, Bitmap> {

	public CoverBitmapCache(int size) {
		super(size);
	}
	public synchronized Bitmap createIfNotExist(Integer bookId){
		Bitmap b = super.get(bookId);
		if(b==null){
			File f = UtilBookFileCover.getCoverFile(bookId);
			// Without a file, null is returned and nothing is cached, so later calls check the
			// disk again.
			if (f.exists()) {
				b = BitmapFactory.decodeFile(f.getAbsolutePath());
				put(bookId, b);
			}
		}
		return b;
	}
}
