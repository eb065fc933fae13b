/*
 * Feeds the pen width list: each row's layout is inflated only when there is no view to reuse,
 * then it shows the "lineSize" value of its map as text and, beside it, a black line drawn that
 * many pixels wide.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.reader.phone.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the pen width list: each map holds "lineSize" (Integer); a row shows the width and a
 * line drawn that wide.
 */
public class BookNoteLineSizeAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<Map<String, Object>> mList;

	public BookNoteLineSizeAdapter(Context context, List<Map<String, Object>> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.book_note_line_size_list_item, parent, false);
		}
		// The cast unboxes the value, so a map without "lineSize" throws a NullPointerException
		// here.
		int size = (Integer) mList.get(position).get("lineSize");
		((TextView) convertView.findViewById(R.id.note_tv_line_size)).setText(String.valueOf(size));
		// Each binding draws a fresh 80 x 24 bitmap; the line runs from x 4 to 76 along the middle
		// (y 12), so a stroke up to 24 wide still fits its height.
		Bitmap line = Bitmap.createBitmap(80, 24, Bitmap.Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setStrokeWidth(size);
		new Canvas(line).drawLine(4, 12, 76, 12, p);
		((ImageView) convertView.findViewById(R.id.note_iv_line_size)).setImageBitmap(line);
		return convertView;
	}
}
