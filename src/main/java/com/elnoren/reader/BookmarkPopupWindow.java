/*
 * A popup for the bookmark panel, with a list of bookmarks, an add form and an edit mode. The
 * adapter set through setBookmarkAdapter is bound when initViews runs, and the listeners call the
 * action listener, so both setters must be used first. The add button's current label decides its
 * action: it opens the add form, or in edit mode it asks the listener to clear all bookmarks. The
 * edit button toggles edit mode through the adapter's isEditable flag. A row tap sends the page
 * type, page number and record to the listener and closes the popup.
 */
package com.elnoren.reader;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elnoren.reader.phone.R;
import com.belvoro.capitallib.util.StatWrapper;

public class BookmarkPopupWindow extends PopupWindowBar {

	private Context mContext;
	private Button addBookmarksButton;
	private Button editBookmarksButton;
	private ListView bookmarkslist;
	private BookmarkAdapterEx bookmarkAdapter = null;
	private ReaderViewActionListener actionListener;
	/**
	 * Tracks edit mode together with the button labels and adapter.isEditable. All three are
	 * changed together.
	 */
	private boolean isBookmarkEditable = false;
	public BookmarkPopupWindow(Context context, View anchor, View popupView) {
		super(anchor, popupView);
		mContext=context;
		setMode(1);
		setOffsetY(20);
		
		
	}

	
	@Override
	protected void initViews() {
		super.initViews();
		addBookmarksButton = (Button) mPopubView
				.findViewById(R.id.addbookmark);
		editBookmarksButton = (Button) mPopubView
				.findViewById(R.id.editbookmark);
		bookmarkslist = (ListView) mPopubView
				.findViewById(R.id.bookmarkslist);
		bookmarkslist.setAdapter(bookmarkAdapter);
		Button btnOk=(Button)mPopubView.findViewById(R.id.btnOk);
		Button btnCancel=(Button)mPopubView.findViewById(R.id.btnCancel);
		
		addBookmarksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sAdd = mContext.getResources().getString(R.string.bookmark_btn_add);
				// The label is the mode flag. The add label means normal mode, so the add form
				// replaces the list. Any other label is the clear-all label of edit mode.
				if (addBookmarksButton.getText().toString().equals(sAdd)){
				View bookmarklistview = mPopubView
						.findViewById(R.id.bookmarksview);
				View addbookmarkview = mPopubView
						.findViewById(R.id.addbookmarksview);
				bookmarklistview.setVisibility(View.GONE);
				addbookmarkview.setVisibility(View.VISIBLE);
				}
				else{
					actionListener.onDeleteAllBookmarks();
				}
			}
		});
		editBookmarksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides any keyboard left open by title editing before the mode changes.
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// An empty list cannot enter edit mode. If it is still in edit mode, for example
				// after clear-all has emptied it, both labels and the adapter are reset to normal
				// mode.
				if(bookmarkslist.getCount()== 0){
					String sAdd = mContext.getResources().getString(R.string.bookmark_btn_add);
					if (!addBookmarksButton.getText().toString().equals(sAdd)){
						
						editBookmarksButton.setText(R.string.bookmark_btn_edit);
						addBookmarksButton.setText(R.string.bookmark_btn_add);
						bookmarkAdapter.isEditable=false;
						bookmarkAdapter.notifyDataSetChanged();
						isBookmarkEditable = false;
					}
				}
				else {
				// Toggles between edit mode and normal mode, changing both button labels, the
				// adapter flag and this field together.
				if (isBookmarkEditable== false){
					editBookmarksButton.setText(R.string.bookmark_btn_edit_back);
					addBookmarksButton.setText(R.string.bookmark_btn_clearall);
					bookmarkAdapter.isEditable=true;
					bookmarkAdapter.notifyDataSetChanged();
					isBookmarkEditable = true;
				}
				else {
					editBookmarksButton.setText(R.string.bookmark_btn_edit);
					addBookmarksButton.setText(R.string.bookmark_btn_add);
					bookmarkAdapter.isEditable=false;
					bookmarkAdapter.notifyDataSetChanged();
					isBookmarkEditable = false;
				}}
			}
			
			
		});
		
		bookmarkslist.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long arg3) {
					// The position indexes the same mBookmarkList that getView uses, so it picks
					// the tapped bookmark.
					int nPageSN = bookmarkAdapter.mBookmarkList.get(position).getPageNo();
					int nPageType=bookmarkAdapter.mBookmarkList.get(position).getPageType();
					String record =bookmarkAdapter.mBookmarkList.get(position).getRecord();
					actionListener.onBookmarkSel(nPageType, nPageSN, record);
					dismiss();
					StatWrapper.onUseBookMark(mContext);
				}

			});
		// OK sends the typed title to the listener, empties the field, returns to the list and
		// hides the keyboard.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View bookmarkslistview = mPopubView
						.findViewById(R.id.bookmarksview);
				View addbookmarksview = mPopubView
						.findViewById(R.id.addbookmarksview);
				EditText edt = (EditText)mPopubView.findViewById(R.id.edtBookmarktitle);
				actionListener.onAddBookmark(edt.getText().toString());
				edt.setText("");
				
				bookmarkslistview.setVisibility(View.VISIBLE);
				addbookmarksview.setVisibility(View.GONE);
				////////////////////////////////////////隐藏键盘
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				StatWrapper.onAddBookMark(mContext);
			}
		});
		// Cancel does the same as OK except that it adds nothing.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View bookmarkslistview = mPopubView
						.findViewById(R.id.bookmarksview);
				View addbookmarksview = mPopubView
						.findViewById(R.id.addbookmarksview);
				EditText edt = (EditText)mPopubView.findViewById(R.id.edtBookmarktitle);
				edt.setText("");
				
				bookmarkslistview.setVisibility(View.VISIBLE);
				addbookmarksview.setVisibility(View.GONE);
				////////////////////////////////////////隐藏键盘
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
				
	}
	
	
	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		actionListener = listener;
	}
	
	public void setBookmarkAdapter(BookmarkAdapterEx adapter){
		bookmarkAdapter=adapter;
	}

}
