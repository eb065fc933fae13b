package com.belvoro.capitallib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.NPCategoryInfo;

import java.util.List;

/**
 * Keeps the caller's list by reference. The activity changes that same list and then calls
 * notifyDataSetChanged.
 */
public class NPCategoryAdapter extends BaseAdapter {

	private List<NPCategoryInfo> list; // 数量用
	private LayoutInflater listContainer; // 视图容器
	private int layoutRes; // 自定义项视图源
	
	public NPCategoryAdapter(Context context, List<NPCategoryInfo> list) {
		this.list = list; // 保存数量
		this.listContainer = LayoutInflater.from(context); // 创建视图容器竝设置上下文
		layoutRes = R.layout.jour_cate_list_item;
	}
	// Used for customized layout.
	public NPCategoryAdapter(Context context, List<NPCategoryInfo> list, int layoutRes) {
		this.list = list;
		this.listContainer = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
	}
	
	@Override
	public int getCount() { // return the count of lists.
		return list.size();
	}

	@Override
	public Object getItem(int position) { // return the list values.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so callers identify items by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ListItemView就下文listItemView类
		final ListItemView listItemView;
		// convertView为将要返回的视图，position为表中序号
		// 获取list_item布局文件的视图
		if (convertView == null) {
			listItemView = new ListItemView();
			// Inflated with a null parent, so the root layout params from the item XML are not
			// applied.
			convertView = listContainer.inflate(layoutRes, null);
			listItemView.ivCover = (ImageView) convertView.findViewById(R.id.ivCateImg);
			listItemView.tvName = (TextView) convertView.findViewById(R.id.tvCateName);
			
			// The holder is stored on the row so recycled rows skip findViewById.
			convertView.setTag(listItemView); // Set the listItemView as
																// a tag of the
																// converView, such that it
																// could be used later.
		} else { // 否则直接从converView中取出listItemView
			listItemView = (ListItemView) convertView.getTag();
		}

		// 获取返回对应于position的数据项
		NPCategoryInfo cateInfo = list.get(position);

		// set image
		listItemView.ivCover.setImageResource(R.drawable.newspaper_default);
		
		// set newspaper name
		listItemView.tvName.setText(cateInfo.getNpname());
		
		return convertView;
	}

	public final class ListItemView { 
		public ImageView ivCover;
		public TextView tvName; // 标题文字
	}

}
