package com.elnoren.reader;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that says it is opaque, so what lies behind a page image is not drawn.
 */
public class OpaqueImageView extends ImageView {

	public OpaqueImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
