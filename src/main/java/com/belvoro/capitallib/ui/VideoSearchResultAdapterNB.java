/*
 * Binds VideoSearchInfo results to rows of the caller's layout. The row is filled in only when
 * mark is 5; with any other mark the inflated row is returned as it is, or a recycled row keeps
 * its old content.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.VideoSearchInfo;
import com.belvoro.capitallib.logic.CoverService;

import java.util.List;

/**
 * Rows of the JSON video search, as VideoSearchResultAdapter draws them with mark 5: cover, title
 * and introduction. getItem gives the VideoSearchInfo.
 */
public class VideoSearchResultAdapterNB extends BaseAdapter {
	private List<VideoSearchInfo> list;
	private LayoutInflater listContainer;
	private int layoutRes;
	/**
	 * Chooses how rows are filled; only the value 5 has code here.
	 */
	private int mark;

	public VideoSearchResultAdapterNB(Context context, List<VideoSearchInfo> list, int layoutRes, int mark) {
		this.list = list;
		this.listContainer = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		this.mark = mark;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout must contain tvSearchRstTitle, tvSearchRstContent and ivSearchRstCover;
			// since no holder is kept, they are looked up on every bind.
			convertView = listContainer.inflate(layoutRes, null);
		}
		if (mark == 5) {
			VideoSearchInfo item = list.get(position);
			((TextView) convertView.findViewById(R.id.tvSearchRstTitle)).setText(item.getVideotitle());
			((TextView) convertView.findViewById(R.id.tvSearchRstContent)).setText(item.getIntroduction());
			Bitmap bitmap = null;
			// The cover is asked of the CoverService instance held in its static context, and only
			// while that is set; otherwise bitmap stays null.
			if (CoverService.context != null)
				bitmap = ((CoverService) CoverService.context).getCover(item.getPicurl());
			ImageView ivCover = (ImageView) convertView.findViewById(R.id.ivSearchRstCover);
			// Without a bitmap the default video cover is set, which also replaces a recycled
			// row's previous cover.
			if (bitmap != null) {
				ivCover.setImageBitmap(bitmap);
			} else {
				ivCover.setImageResource(R.drawable.video_cover);
			}
		}
		return convertView;
	}
}
