package com.elnoren.reader;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * A zoomed rendering of a page: the bitmap, the view size it was made for and the area it covers.
 */
public class PatchInfo {
	public Bitmap bm;
	public Point patchViewSize;
	public Rect patchArea;

	public PatchInfo(Bitmap bm, Point patchViewSize, Rect patchArea) {
		this.bm = bm;
		this.patchViewSize = patchViewSize;
		this.patchArea = patchArea;
	}
}
