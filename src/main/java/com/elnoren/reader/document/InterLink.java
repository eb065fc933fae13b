package com.elnoren.reader.document;

import android.graphics.Rect;

/**
 * A link inside a page: the area it covers and the target it points at.
 */
public class InterLink {
	public Rect area;
	public String target;

	@Override
	public String toString() {
		return "area=" + area + ", target=" + target;
	}
}
