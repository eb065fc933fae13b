/*
 * Fills a list view with video series rows, each built from a VideoSeriesInfo stored under the key
 * "videoInfo" in a map of the shared list. A recycled row is reused through the ListItemView
 * cached in its tag, and a new row is inflated from the configured layout otherwise. Only a cover
 * and a title are bound, and the cover is fetched from CoverService by the series' cover link,
 * with a video placeholder drawable when none is returned.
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

import com.elnoren.video.document.VideoSeriesInfo;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.logic.CoverService;

import java.util.List;
import java.util.Map;

/**
 * 热门视频适配器
 * 做封面等处理
 */
public class HotVideoAdapter extends BaseAdapter {
	/**
	 * Caches the cover and title views of one row. Its field names follow the book adapter, but
	 * here they hold video views.
	 */
	public final class ListItemView { // ListItem布局对象
		public ImageView ivBookCover;
		public TextView tvBookTitle;
	}
	/**
	 * Each element must map "videoInfo" to a VideoSeriesInfo; the list is shared by reference with
	 * the caller.
	 */
	private List<Map<String, Object>> list;
	private LayoutInflater listContainer; // 视图容器
	private int layoutRes;

	public HotVideoAdapter(Context context, List<Map<String, Object>> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		layoutRes = R.layout.hotvideo_page_video_item;
	}

	/**
	 * A custom layout must still provide ivHotBookCover and tvHotBookTitle, because getView looks
	 * up those ids.
	 */
	public HotVideoAdapter(Context context, List<Map<String, Object>> list, int layoutRes) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(layoutRes, null);
			// video cover
			listItemView.ivBookCover = (ImageView) convertView.findViewById(R.id.ivHotBookCover);
			// video title
			listItemView.tvBookTitle = (TextView) convertView.findViewById(R.id.tvHotBookTitle);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		VideoSeriesInfo videoInfo = (VideoSeriesInfo)list.get(position).get("videoInfo");
		
		Bitmap bmCover = null;
		// Without a CoverService context no bitmap is requested and the placeholder below is
		// shown.
		if (CoverService.context != null) {
			bmCover = ((CoverService)CoverService.context).getCover(
					videoInfo.getCover());
		}
		
		// Resetting the image on every bind keeps a recycled row from showing the previous series'
		// cover.
		listItemView.ivBookCover.setBackgroundResource(R.drawable.video_cover_bg);
		if (bmCover != null) {
			listItemView.ivBookCover.setImageBitmap(bmCover);
		} else {
			listItemView.ivBookCover.setImageResource(R.drawable.video_cover);
		}
		listItemView.tvBookTitle.setText(videoInfo.getTitle());
		return convertView;
	}
}
