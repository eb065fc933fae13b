/*
 * Adapter that renders each NewsInfo as a single title row. Rows are inflated from cate_list_item
 * unless the caller gives another layout. The title view is cached in a ListItemView tag, so a
 * reused row skips the lookup.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.NewsInfo;

import java.util.List;

/**
 *   新闻公告list的adapter
 */
public class NoticeAdapter extends BaseAdapter {

	private List<NewsInfo> list;
	private LayoutInflater listContainer;
	private int layoutRes;

	public NoticeAdapter(Context context, List<NewsInfo> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		this.layoutRes = R.layout.cate_list_item;
	}

	public NoticeAdapter(Context context, List<NewsInfo> list, int resId) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		this.layoutRes = resId;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Every item reports id 0; callers work with the position instead.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;

		// A new row is inflated and gets its title view and text size once; a reused row already
		// has both, so only its tag is read.
		if (convertView == null) {
			listItemView = new ListItemView();

			convertView = listContainer.inflate(layoutRes, null);

			listItemView.tvTitle = (TextView) convertView.findViewById(R.id.tvCateName);
			listItemView.tvTitle.setTextSize(16);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// The title is set on every call, so a reused row does not keep an earlier title.
		NewsInfo category = list.get(position); 
		listItemView.tvTitle.setText(category.getTitle());

		return convertView;
	}

	public final class ListItemView {
		public TextView tvTitle;
	}
}
