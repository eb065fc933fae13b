/*
 * A list adapter over one book's bookmarks, selected by ssid. The constructor loads every row from
 * BookmarkMgrEx into mBookmarkList, getView builds each row from that list, and refresh reloads
 * it. When the owner sets isEditable and notifies the adapter, rows show an editable title and a
 * delete icon. A delete asks for confirmation and removes the bookmark from the database, then
 * from the list. An edited title is saved when its field loses focus.
 */
package com.elnoren.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.document.BookmarkElement;
import com.elnoren.reader.dao.BookmarkMgrEx;
import com.elnoren.reader.phone.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapterEx extends ArrayAdapter {
	/**
	 * This must be non-null when the constructor runs, because the constructor calls getBookmark
	 * straight away.
	 */
	public BookmarkMgrEx bookmarkMgr = null;
	public List<BookmarkElement> mBookmarkList;
	private LayoutInflater mInflater;
	private int ssid;
	/**
	 * Read only in getView. The owner flips it and then calls notifyDataSetChanged so that the
	 * rows are rebuilt.
	 */
	public boolean isEditable=false;
	
	private class ViewHolder {
		TextView textTitle;
		EditText editTitle;
		ImageView icon;
		TextView textRemark;
	}

	public BookmarkAdapterEx(Context context, int textViewResourceId, int ssId,BookmarkMgrEx bm) {
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
		ssid=ssId;
		bookmarkMgr=bm;
		mBookmarkList = new ArrayList<BookmarkElement>();
        getBookmark(ssid);
	}

	@Override
	public int getCount() {
		return mBookmarkList.size();
	}

	/**
	 * Returns the position, not the bookmark, so callers read mBookmarkList directly by index.
	 */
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
		final int index = position;
		final BookmarkElement boundBookmark = mBookmarkList.get(index);
		// A new row is inflated on every call and convertView is ignored, so no state from an
		// earlier row can carry over.
		convertView = mInflater.inflate(R.layout.bookmark_listitem, null);

		ViewHolder holder = new ViewHolder();
		holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
		holder.editTitle= (EditText) convertView.findViewById(R.id.editTitle);  
		holder.textTitle.setText(mBookmarkList.get(index).getbookmarkTitle());
		holder.editTitle.setText(mBookmarkList.get(index).getbookmarkTitle());
		holder.editTitle.setVisibility(View.GONE);
		holder.textRemark = (TextView) convertView.findViewById(R.id.textRemark);
		int nPageType=mBookmarkList.get(index).getPageType();
		int nPageNo=mBookmarkList.get(index).getPageNo();
		String strPageNo=String.format("第%d页", nPageNo);
		String strPageType="";
		// Page types 1 to 9 map to labels, and any other value gives an empty label. For example,
		// type 6 with page 12 shows the body-page label followed by the page-12 text. Type 0 shows
		// only a space before the page text.
		switch (nPageType){
		case 1:
			strPageType="封面页";
			break;
		case 2:
			strPageType="书名页";
			break;
		case 3:
			strPageType="版权页";
			break;
		case 4:
			strPageType="前言页";
			break;
		case 5:
			strPageType="目录页";
			break;
		case 6:
			strPageType="正文页";
			break;
		case 7:
			strPageType="插页";
			break;
		case 8:
			strPageType="附录页";
			break;	
		case 9:
			strPageType="封底页";
			break;
		
		default:
			strPageType="";
			break;
		}

		holder.textRemark.setText(strPageType+" "+strPageNo);
		holder.icon = (ImageView) convertView.findViewById(R.id.imageDelete);
		convertView.setTag(holder);
		// In edit mode the text title is swapped for the edit field and the delete icon is shown.
		// Otherwise the icon keeps its layout visibility.
		if(isEditable==true){
			holder.icon.setVisibility(View.VISIBLE);
			holder.textTitle.setVisibility(View.GONE);
			holder.editTitle.setVisibility(View.VISIBLE);
		}
		
		
		
		holder.icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(mInflater.getContext())
						.setTitle(R.string.warning)
						.setMessage(R.string.delete_bookmark_alert)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface,
											int i) {

										// The database row is found by ssid and title. The list
										// entry is removed only if deleteBookmark reports success,
										// so the list stays in step with storage.
										int ssid = mBookmarkList.get(index)
												.getssId();
										String bookmarkTitle = mBookmarkList
												.get(index).getbookmarkTitle();

										if (bookmarkMgr.deleteBookmark(ssid,
												bookmarkTitle) == true) {
											mBookmarkList.remove(index);
											notifyDataSetChanged();
										} else {
											Toast.makeText(
													mInflater.getContext(),
													R.string.delete_bookmark_fail,
													Toast.LENGTH_SHORT).show();

										}
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
									public void onClick(
											DialogInterface dialoginterface,
											int i) {
									 }
								}).show();
			}
		});
		holder.editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, a changed title is written to the database and then to the list
				// element. The element was captured when the row was bound.
				if (hasFocus==false && mBookmarkList !=null && mBookmarkList.size()>0){
					
				
				int ssid=boundBookmark.getssId();
				String bookmarkTitle=boundBookmark.getbookmarkTitle();
				EditText edt = (EditText)v;
				String sText=edt.getText().toString();
				// Writes only when the text differs. The old title is passed as the key for the
				// row to update.
				if (!sText.equals(bookmarkTitle)){
					bookmarkMgr.updateUserBookmark(ssid, bookmarkTitle, sText);
					boundBookmark.setbookmarkTitle(sText);
				}
				}
			}
		});
		return convertView;
	}
	/**
	 * Appends to mBookmarkList and never clears it, so a reload must clear first, as refresh does.
	 * The cursor columns are read in a fixed order from 0 to 7, and the cursor is closed on both
	 * branches.
	 */
	public void getBookmark(int ssid) {
			Cursor c = bookmarkMgr.getAllBookmark(ssid);
		if (c.moveToFirst()){
		    do {
			    int ssId=c.getInt(0);
			    String bookmarkTitle=c.getString(1);
			    int pageType=c.getInt(2);
			    int pageNo=c.getInt(3);
			    String record=c.getString(4);
			    String remark=c.getString(5);
			    long insertTime=c.getLong(6);
			    long updateTime=c.getLong(7);
			    BookmarkElement bookmark=
		    	    new BookmarkElement(ssId,bookmarkTitle, pageType, pageNo, 
		    		    record, remark, insertTime, updateTime);
			    mBookmarkList.add(bookmark);
		     }while(c.moveToNext());
		     c.close();
		}	
		else {
		     c.close();
		}
	}
	
	/**
	 * Clears before reloading. Without the clear, every bookmark would appear twice.
	 */
	public void refresh(){//刷新书签列表
		mBookmarkList.clear();
		getBookmark(ssid);
		this.notifyDataSetChanged();
	}

}
