/*
 * Binds SSVideoPlayListBean entries to video search rows. getView inflates
 * search_videoresult_list_item once per row, caches the cover, title and speaker views in a
 * ListItemView tag, and setView fills them from the bean at that position. The title comes from
 * the video file name, the second line is the speaker after a fixed label, and the cover comes
 * from CoverService when it returns one.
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

import com.elnoren.video.database.SSVideoPlayListBean;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.logic.CoverService;

import java.util.List;

public class SearchVideoItemAdapter extends BaseAdapter {
	protected static final String TAG = SearchVideoItemAdapter.class.getSimpleName();

	protected static final int ACTIVITY_PATH_REQUEST = 1026561;

	protected List<SSVideoPlayListBean> list;
	private LayoutInflater listContainer;
	private int layoutRes;
	private Context context;

	public SearchVideoItemAdapter(Context context, List<SSVideoPlayListBean> list) {
		super();
		this.list = list;
		this.listContainer = LayoutInflater.from(context);
		this.layoutRes = R.layout.search_videoresult_list_item;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;

		if (null == convertView) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(layoutRes, null);
			listItemView.ivCover = (ImageView) convertView.findViewById(R.id.ivSearchvideoRstCover);
			listItemView.tvTitle = (TextView) convertView.findViewById(R.id.tvSearchvideoRstTitle);
			listItemView.tvAuthor = (TextView) convertView.findViewById(R.id.tvSearchvideoRstAuthor);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		setView(position, listItemView);

		return convertView;
	}


	protected void setView(int position, ListItemView listItemView) {
		SSVideoPlayListBean seriesvideoBean = list.get(position);

		listItemView.tvAuthor.setText("主讲人：" + seriesvideoBean.getStrSpeaker());

		listItemView.tvTitle.setText(seriesvideoBean.getStrVideoFileName());
		
		Bitmap cover = null;
		// CoverService.context is checked for null, so rows can bind before that service exists;
		// in that case the default cover is shown.
		if (CoverService.context != null)
			cover = ((CoverService) CoverService.context)
					.getCover(seriesvideoBean.getStrRemoteCoverUrl());
		// The frame background is set on every bind. The image on top is the returned bitmap or,
		// when none is returned, the default video cover.
		listItemView.ivCover.setBackgroundResource(R.drawable.video_cover_bg);
		if (cover != null) {
			listItemView.ivCover.setImageBitmap(cover);
		} else {
			listItemView.ivCover.setImageResource(R.drawable.video_default_cover);
		}
		
	}

	public final class ListItemView {
		public ImageView ivCover;
		public TextView tvTitle;
		public TextView tvAuthor;
	}

}
