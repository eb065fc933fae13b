/*
 * Adapts a list of CateInfo to list rows that show each category's name, reusing row views through
 * a holder kept in each view's tag.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.CateInfo;

import java.util.List;

/**
 * 分类列表适配器
 * Keeps the caller's list by reference; the activity changes it and then calls
 * notifyDataSetChanged.
 */
public class CategoryAdapter extends BaseAdapter {
	public final class ListItemView {
		public TextView tvName;
	}

	private List<CateInfo> list;
	private LayoutInflater listContainer;

	public CategoryAdapter(Context context, List<CateInfo> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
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
		// The row's position doubles as its id, so an id follows the position, not the category,
		// when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		// A new row is inflated and its TextView looked up once; recycled rows reach that TextView
		// through the tag, which saves a lookup on every bind.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.cate_list_item, null);
			listItemView.tvName = (TextView) convertView.findViewById(R.id.tvCateName);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Set on every call, because a recycled row still shows the name of the position it last
		// held.
		listItemView.tvName.setText(list.get(position).getName());
		return convertView;
	}
}
