package com.belvoro.capitallib.ui;

import android.content.Context;

import com.belvoro.capitallib.document.JourContent;

import java.util.ArrayList;

/**
 * 报内文章列表适配器
 * A newspaper's articles come as the same JourContent rows as a journal's, so they are shown the
 * same way.
 */
public class NPDetailInfoAdapter extends JourContentAdapter {

	public NPDetailInfoAdapter(Context context, ArrayList<JourContent> list) {
		super(context, list);
	}
}
