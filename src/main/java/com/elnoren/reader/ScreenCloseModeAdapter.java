/*
 * Lists the rows of a string array resource, read once in the constructor. setSelectedItem records
 * one position, and getView gives that row the selected title colour and a visible tick, while the
 * others get the plain colour and a hidden tick.
 */
package com.elnoren.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnoren.reader.phone.R;

/**
 * The screen-off times of the reading settings (array screen_close_mode: system, 5, 10 and 30
 * minutes, never); the selected row is marked.
 */
public class ScreenCloseModeAdapter extends BaseAdapter {
	private final Context mContext;
	private final String[] mTitles;
	/**
	 * -1 matches no row. setSelectedItem does not refresh the list, so a new selection shows only
	 * when getView runs again.
	 */
	private int mSelected = -1;

	public ScreenCloseModeAdapter(Context context) {
		mContext = context;
		mTitles = context.getResources().getStringArray(R.array.screen_close_mode);
	}

	public void setSelectedItem(int position) {
		mSelected = position;
	}

	@Override
	public int getCount() {
		return mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may carry another row's colour and tick, so both are set below for every
		// position. INVISIBLE keeps the tick's space, so the titles stay aligned.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.screen_close_mode_list_item, parent, false);
		}
		boolean selected = position == mSelected;
		TextView title = (TextView) convertView.findViewById(R.id.txt_title);
		title.setText(mTitles[position]);
		title.setTextColor(mContext.getResources().getColor(selected ? R.color.read_set_text_sel_color : R.color.read_set_text_color));
		convertView.findViewById(R.id.iv_select).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
