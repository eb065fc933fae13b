package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.JourCatalogInfo;

import java.util.List;

/**
 * 期刊刊期适配器
 * One grid cell per issue of a year, showing the name.
 */
public class MagazineQihaoAdapter extends BaseAdapter {
	public final class ListItemView {
		public TextView tvName;
	}

	private List<JourCatalogInfo> list;
	private LayoutInflater listContainer;
	private int layoutRes;

	public MagazineQihaoAdapter(Context context, List<JourCatalogInfo> list, int layoutRes) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(layoutRes, null);
			listItemView.tvName = (TextView) convertView.findViewById(R.id.tvCateName);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		listItemView.tvName.setText(list.get(position).getName());
		return convertView;
	}
}
