/*
 * Shows each VideoCategoryNameInfo's title in a cate_list_item row, keeping the caller's list by
 * reference, so changes the caller makes appear once the list is notified.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnoren.video.document.VideoCategoryNameInfo;
import com.belvoro.capitallib.R;

import java.util.ArrayList;

/**
 * Rows of the video categories: the category title in cate_list_item.
 */
public class CategoryVideoAdapter extends BaseAdapter {

	private ArrayList<VideoCategoryNameInfo> list;
	private LayoutInflater listContainer;

	public CategoryVideoAdapter(Context context, ArrayList<VideoCategoryNameInfo> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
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
		// Only a missing row is inflated; no holder is kept, so the TextView is looked up again on
		// every bind, recycled rows included.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.cate_list_item, null);
		}
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvCateName);
		tvTitle.setText(list.get(position).getTitle());
		return convertView;
	}
}
