/*
 * Builds one row per mode from three parallel resource arrays indexed by position. A caller marks
 * a row with setSelectedItem, and getView then gives that row the selected icon, the selected text
 * colour and a visible tick, while every other row gets the plain icon and colour.
 */
package com.elnoren.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.reader.phone.R;

/**
 * The page modes of the reading settings: row 0 page curl, row 1 left/right flip; the selected
 * row is marked.
 */
public class PageModeAdapter extends BaseAdapter {
	/**
	 * The three arrays are parallel: index i of each belongs to row i. A new mode needs an entry
	 * in all three, and getCount follows TITLES alone.
	 */
	private static final int[] TITLES = { R.string.page_mode_txt_book, R.string.page_mode_txt_hor };
	private static final int[] ICONS = { R.drawable.pm_page, R.drawable.pm_hor };
	private static final int[] ICONS_SELECTED = { R.drawable.pm_page_sel, R.drawable.pm_hor_sel };

	private final Context mContext;
	/**
	 * -1 matches no position, so no row is marked until setSelectedItem is called. That call does
	 * not refresh the list, so a change shows only when getView runs again.
	 */
	private int mSelected = -1;

	public PageModeAdapter(Context context) {
		mContext = context;
	}

	public void setSelectedItem(int position) {
		mSelected = position;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Object getItem(int position) {
		return mContext.getString(TITLES[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may still carry another position's marks, so the icon, colour and tick
		// are all set below for both states.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.page_mode_list_item, parent, false);
		}
		boolean selected = position == mSelected;
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(selected ? ICONS_SELECTED[position] : ICONS[position]);
		TextView title = (TextView) convertView.findViewById(R.id.txt_title);
		title.setText(TITLES[position]);
		title.setTextColor(mContext.getResources().getColor(selected ? R.color.read_set_text_sel_color : R.color.read_set_text_color));
		convertView.findViewById(R.id.iv_select).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
