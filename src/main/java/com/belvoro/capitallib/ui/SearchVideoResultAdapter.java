/*
 * Binds VideoSeriesInfo items to list rows that show a cover, a title and a speaker. It reads the
 * caller's list directly, so items the activity appends appear after notifyDataSetChanged. Covers
 * are looked up in CoverService at bind time, with a default image when none is returned.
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

public class SearchVideoResultAdapter extends BaseAdapter {

	protected static final String TAG = SearchVideoResultAdapter.class.getSimpleName();
	
	private LayoutInflater listContainer; // 视图容器
	/**
	 * Same list object the caller passed in; the constructor stores the reference without copying.
	 */
	protected List< VideoSeriesInfo > list;
	private int layoutRes;
	private Context context;
	
	protected static final int ACTIVITY_PATH_REQUEST = 0xFAA01; 

	public SearchVideoResultAdapter(Context context, List< VideoSeriesInfo > list) {
		this.list = list;
		this.listContainer = LayoutInflater.from(context);
		this.layoutRes = R.layout.search_videoresult_list_item;
		this.context = context;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		// Recycled rows reuse the ListItemView stored in their tag, so findViewById runs only when
		// a row is first inflated.
		if (convertView == null) {
			listItemView = new ListItemView();

			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.layoutRes, null);
			listItemView.ivCover = (ImageView) convertView
					.findViewById(R.id.ivSearchvideoRstCover);
			listItemView.tvTitle = (TextView) convertView
					.findViewById(R.id.tvSearchvideoRstTitle);
			listItemView.tvAuthor = (TextView) convertView
					.findViewById(R.id.tvSearchvideoRstAuthor);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		setView(position, listItemView);

		return convertView;
	}
	protected void setView(int position, ListItemView listItemView) {
		VideoSeriesInfo item = list.get(position);

		listItemView.tvAuthor.setText("主讲人："+item.getKeySpeaker());

		listItemView.tvTitle.setText(item.getTitle());
		Bitmap cover = null;
		// When CoverService.context is null, no lookup happens and the row shows the default
		// cover.
		if(CoverService.context != null) {
			cover = ((CoverService)CoverService.context).getCover(item.getCover());
		}
		// Background and image are both set on every bind, so a recycled row never keeps the
		// previous item's cover.
		listItemView.ivCover.setBackgroundResource(R.drawable.video_cover_bg);
		if (cover != null) {
			listItemView.ivCover.setImageBitmap(cover);
		} else {
			listItemView.ivCover.setImageResource(R.drawable.video_default_cover);
		}
	}

	/**
	 * Holds a row's child views and is stored as that row's tag.
	 */
	public final class ListItemView { // 自定义控件集合
		public ImageView ivCover;
		public TextView tvTitle;
		public TextView tvAuthor;
	}
}
