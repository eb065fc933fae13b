/*
 * Binds JourContent articles to jour_content_list_item rows through the holder pattern: a newly
 * inflated row stores its title view in its tag, and recycled rows take it from there.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.JourContent;

import java.util.ArrayList;

/**
 * 刊内文章列表适配器
 * One row per article, showing its title. The list is the activity's, which appends pages to it
 * and then calls notifyDataSetChanged.
 */
public class JourContentAdapter extends BaseAdapter {
	/**
	 * Holder for the row's title view, stored as the row's tag so that binding a recycled row
	 * skips the lookup.
	 */
	public final class ListItemView {
		public TextView tvTitle;
	}

	private ArrayList<JourContent> list;
	private LayoutInflater listContainer;

	public JourContentAdapter(Context context, ArrayList<JourContent> list) {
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
		// The position serves as the id, so ids shift as pages are appended before or after a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.jour_content_list_item, null);
			listItemView.tvTitle = (TextView) convertView.findViewById(R.id.tvjc);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// The title is overwritten every time, since a recycled row still holds another article's
		// title.
		listItemView.tvTitle.setText(list.get(position).getTitle());
		return convertView;
	}
}
