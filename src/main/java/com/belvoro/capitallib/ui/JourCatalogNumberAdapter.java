/*
 * Lists journal catalog entries by name, reading a JourCatalogInfo from the key "jourCatalogInfo"
 * of each map in the shared list. Rows are recycled through the ListItemView kept in each row's
 * tag, and the configured layout is inflated only when no row is given for reuse. The binding
 * matches JourCatalogAdapter step for step, so a change to the key or the view id must be made in
 * both adapters.
 */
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
import java.util.Map;

/**
 * 期刊目录适配器
 */
public class JourCatalogNumberAdapter extends BaseAdapter {
	/**
	 * Keeps the single name view of a row so recycled rows skip findViewById.
	 */
	public final class ListItemView { // 自定义控件集合
		public TextView lvName;
	}

	/**
	 * Held by reference, so entries the caller adds or removes show up on the next redraw.
	 */
	private List<Map<String, Object>> list;
	private LayoutInflater listContainer; // 视图容器
	private int layoutRes;

	public JourCatalogNumberAdapter(Context context, List<Map<String, Object>> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		layoutRes = R.layout.cate_list_item;
	}
	
	/**
	 * The given layout still has to contain tvCateName.
	 */
	public JourCatalogNumberAdapter(Context context, List<Map<String, Object>> list, int layoutRs) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		layoutRes = layoutRs;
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
		// 自定义视图
		ListItemView listItemView = null;

		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(layoutRes, null);
			// 获取控件对象
			listItemView.lvName = (TextView) convertView.findViewById(R.id.tvCateName);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// Each map must hold a JourCatalogInfo under "jourCatalogInfo", or this cast or getName
		// throws.
		JourCatalogInfo jourCatalogInfo = (JourCatalogInfo) list.get(position).get("jourCatalogInfo");
		listItemView.lvName.setText(jourCatalogInfo.getName());
		return convertView;
	}
}
