/*
 * Fills a list view with journal categories, each read from a JourCategoryInfo stored under the
 * key "categoryInfo" in a map of the shared list. getView reuses a recycled row through the
 * ListItemView cached in its tag, and otherwise inflates the configured layout and looks up its
 * name and image views. Each row shows the category's magname text and the journal_default
 * drawable. A hasCover flag is stored with a getter and setter.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.JourCategoryInfo;

import java.util.List;
import java.util.Map;

/**
 * 期刊分类适配器
 */
public class JourCategoryAdapter extends BaseAdapter {
	/**
	 * Caches the name and image views of one row and is stored as the row's tag.
	 */
	public final class ListItemView { // 自定义控件集合
		public TextView tvName;
		public ImageView ivCover;
	}
	
	private List<Map<String, Object>> list;
	private LayoutInflater listContainer; // 视图容器
	private int layoutRes;
	private boolean hasCover = false;

	public JourCategoryAdapter(Context context, List<Map<String, Object>> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		// The default journal category layout must contain tvCateName and ivCateImg.
		layoutRes = R.layout.jour_cate_list_item;
	}
	
	/**
	 * A custom layout must contain both ids, since getView writes to both views on every bind.
	 */
	public JourCategoryAdapter(Context context, List<Map<String, Object>> list, int layoutRes) {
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
		// 自定义视图
		ListItemView listItemView = null;

		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(layoutRes, null);
			// 获取控件对象
			listItemView.tvName = (TextView) convertView.findViewById(R.id.tvCateName);
			listItemView.ivCover = (ImageView) convertView.findViewById(R.id.ivCateImg);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// A missing "categoryInfo" entry or a value of another type makes this cast or getMagname
		// throw.
		JourCategoryInfo jourCateInfo = (JourCategoryInfo) list.get(position).get(
			"categoryInfo");
		// Every row gets the same default journal image, so any image left on a recycled row is
		// replaced.
		listItemView.ivCover.setImageResource(R.drawable.journal_default);
		listItemView.tvName.setText(jourCateInfo.getMagname());
		return convertView;
	}

	public boolean isHasCover() {
		return hasCover;
	}

	public void setHasCover(boolean hasCover) {
		this.hasCover = hasCover;
	}
}
