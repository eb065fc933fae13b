/*
 * A tree-style outline adapter. mfilelist holds the visible rows and mPdfOutlines holds the full
 * outline. Tapping a row's icon either collapses the row, removing the deeper rows that follow it,
 * or expands it, inserting the children whose parent id matches. Leaf rows hide the icon and are
 * indented by level when the outline has hidden entries.
 */
package com.elnoren.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.document.MuluElement;
import com.elnoren.reader.phone.R;

import java.util.ArrayList;
import java.util.List;

public class MuluAdapter extends ArrayAdapter {
	public List<MuluElement> mfilelist;
	private List<MuluElement> mPdfOutlines;
	private LayoutInflater mInflater;
	private Bitmap mIconCollapse;
	private Bitmap mIconExpand;
	/**
	 * Set once, in the constructor, when the visible list and the full outline differ in size,
	 * meaning some entries start hidden.
	 */
	private Boolean isMultiLev =false;

	  // 添加构造函数  
	public MuluAdapter(Context context, int textViewResourceId, List objects, List pdfoutlines) {
		    super(context, textViewResourceId, objects);  
		    mInflater = LayoutInflater.from(context);
			// The same list object is given to the superclass, so the expand and collapse edits
			// here change the rows that ArrayAdapter sees as well.
			mfilelist=objects;
		    mIconCollapse = BitmapFactory.decodeResource(context.getResources(),
		    		R.drawable.outline_list_collapse2);
		    mIconExpand = BitmapFactory.decodeResource(context.getResources(),
		    		R.drawable.outline_list_expand2);	
		    mPdfOutlines = pdfoutlines;
		    if (mPdfOutlines.size() != mfilelist.size()){
		    	isMultiLev = true;
		    }
		    
		  }
	
	
	
	
	@Override
	public int getCount() {
		return mfilelist.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, so a click listener always captures the current
		// index.
		convertView = mInflater.inflate(R.layout.catalog_listitem, null);
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) convertView.findViewById(R.id.text);
		holder.icon = (ImageView) convertView.findViewById(R.id.image);
		holder.text.setTextSize(19);
		convertView.setTag(holder);
		final int index = position;
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mfilelist.get(index).isExpanded() == true) {// 已展开
					mfilelist.get(index).setExpanded(false);
					
					MuluElement pdfOutlineElement = mfilelist.get(index);
					List<MuluElement> temp = new ArrayList<MuluElement>();
					int level = pdfOutlineElement.getLevel();
					// Removes the following rows while they are deeper than this row, and stops at
					// the first row at the same level or shallower. For example, a level-0 row at
					// index 2 followed by levels 1, 2 and 0 removes indexes 3 and 4.
					for (int i = index + 1; i < mfilelist.size(); ++i) {
						if (level < mfilelist.get(i).getLevel()) {
							temp.add(mfilelist.get(i));
						} else {
							break;
						}
					}
					mfilelist.removeAll(temp);
					notifyDataSetChanged();
					
				} else if (mfilelist.get(index).isExpanded() == false) {// 已收起
					mfilelist.get(index).setExpanded(true);
					int level = mfilelist.get(index).getLevel();
					// 从后往前遍历，每个子节点都插在当前节点之后，保持原有顺序
					for (int i = mPdfOutlines.size() - 1, j = 1; i > index; --i) {
						if (mPdfOutlines.get(i).getParentId()
								.equals(mfilelist.get(index).getId())) {
							mPdfOutlines.get(i).setLevel(level + 1);
							mPdfOutlines.get(i).setExpanded(false);
							mfilelist.add(index + j, mPdfOutlines.get(i));
						}
					}
					notifyDataSetChanged();
				}
			}
		});
		// The level gives a leaf's left padding of (level+1)*40 pixels. For example, level 2 gives
		// 120.
		int level=mfilelist.get(position).getLevel();
		holder.text.setText(mfilelist.get(position).getOutlineTitle());
		// 判断当前节点是否为叶结点
		if (mfilelist.get(position).isMhasChild() == true
				&& mfilelist.get(position).isExpanded() == false) {// 非叶结点，已收起
			holder.icon.setImageBitmap(mIconCollapse);
		} else if (mfilelist.get(position).isMhasChild() == true
				&& mfilelist.get(position).isExpanded() == true) {// 非叶结点，已展开
			holder.icon.setImageBitmap(mIconExpand);
		} else if (mfilelist.get(position).isMhasChild() == false) {// 叶子节点
			holder.icon.setImageBitmap(mIconCollapse);
			holder.icon.setVisibility(View.GONE);
			if(isMultiLev == true){
				holder.text.setPadding((level+1) * 40, holder.icon.getPaddingTop(), 0, holder.icon.getPaddingBottom());
			}
		}
		return convertView;

	}
	

	

	

	private class ViewHolder {
		TextView text;
		ImageView icon;		
	}
}
