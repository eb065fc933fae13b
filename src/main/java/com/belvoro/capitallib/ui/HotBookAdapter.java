/*
 * Fills a list view with book rows, each built from a BookInfo stored under the key "bookInfo" in
 * a map of the shared list. getView reuses a recycled row and its cached ListItemView when one is
 * passed in, and otherwise inflates the configured layout and caches the child views as the row's
 * tag. The cover bitmap comes from CoverService through its static context, with a default
 * drawable shown when that context is unset or returns no bitmap.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.logic.CoverService;

import java.util.List;
import java.util.Map;

/**
 * 热门图书适配器
 * 做封面等处理
 */
public class HotBookAdapter extends BaseAdapter {
	/**
	 * Holds the row's child views and is stored as the row view's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	public final class ListItemView { // ListItem布局对象
		public ImageView ivBookCover;
		public TextView tvBookTitle;
		public TextView tvBookAuthor;
	}
	/**
	 * Each element must map "bookInfo" to a BookInfo; the list is held by reference, so the
	 * caller's changes appear on the next getCount or getView.
	 */
	private List<Map<String, Object>> list;
	private LayoutInflater listContainer; // 视图容器
	private int layoutRes;

	public HotBookAdapter(Context context, List<Map<String, Object>> list) {
		this.list = list;
		listContainer = LayoutInflater.from(context);
		layoutRes = R.layout.hotbook_page_book_item;
	}

	/**
	 * The given layout needs the ids ivHotBookCover, tvHotBookTitle and tvHotBookAuthor, or the
	 * holder fields stay null and binding throws.
	 */
	public HotBookAdapter(Context context, List<Map<String, Object>> list, int layoutRes) {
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
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(layoutRes, null);
			// book cover
			listItemView.ivBookCover = (ImageView) convertView.findViewById(R.id.ivHotBookCover);
			// book title
			listItemView.tvBookTitle = (TextView) convertView.findViewById(R.id.tvHotBookTitle);
			// book author
			listItemView.tvBookAuthor = (TextView) convertView.findViewById(R.id.tvHotBookAuthor);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// A missing key or a value of another type makes this cast or the getters below throw.
		BookInfo bookInfo = (BookInfo) list.get(position).get("bookInfo");
		
		Bitmap bmCover = null;
		// CoverService.context is static and may be null; then no lookup is made and the default
		// cover is used.
		if (CoverService.context != null) {
			bmCover = ((CoverService)CoverService.context).getCover(
				bookInfo.getImgLink());
		}
		
		// Background and image are both set on every bind, so a recycled row never keeps the
		// previous book's cover.
		listItemView.ivBookCover.setBackgroundResource(R.drawable.book_cover_bg);
		if (bmCover != null) {
			listItemView.ivBookCover.setImageBitmap(bmCover);
		} else {
			listItemView.ivBookCover.setImageResource(R.drawable.book_cover_default);
		}
		listItemView.tvBookTitle.setText(bookInfo.getTitle());
		listItemView.tvBookAuthor.setText(bookInfo.getAuthor());
		return convertView;
	}
}
