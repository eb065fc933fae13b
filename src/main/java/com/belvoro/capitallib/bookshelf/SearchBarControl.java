/*
 * Shows and hides a search bar inflated lazily from a view stub, with the soft keyboard following
 * the bar. The first show inflates the bar, then wires the editor's search or done key and the
 * bar's button to pass the raw text to the listener.
 */
package com.belvoro.capitallib.bookshelf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belvoro.capitallib.R;

/**
 * The shelf's search bar (layout bookshelf_search_bar, inflated from its stub when first shown).
 * The search button or the keyboard's search key hands the keyword to the listener.
 */
public class SearchBarControl {

	public interface SearchBarActionListener {
		void doAction(SearchBarControl control, String kw);
	}

	private final ViewStub stub;
	private final SearchBarActionListener listener;
	/**
	 * Null until the first show; hiding before that does nothing.
	 */
	private View bar;
	private EditText editSearchBar;

	public SearchBarControl(ViewStub stub, SearchBarActionListener listener) {
		this.stub = stub;
		this.listener = listener;
	}

	public void show(boolean show) {
		if (bar == null) {
			if (!show)
				return;
			inflate();
		}
		bar.setVisibility(show ? View.VISIBLE : View.GONE);
		InputMethodManager imm = (InputMethodManager) bar.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (show) {
			// Focus comes first so that the keyboard opens for the search field.
			editSearchBar.requestFocus();
			imm.showSoftInput(editSearchBar, 0);
		} else {
			imm.hideSoftInputFromWindow(editSearchBar.getWindowToken(), 0);
		}
	}

	private void inflate() {
		bar = stub.inflate();
		editSearchBar = (EditText) bar.findViewById(R.id.editSearchBar);
		editSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					search();
					return true;
				}
				return false;
			}
		});
		bar.findViewById(R.id.btnSearchbar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
	}

	private void search() {
		// The keyword is passed as typed: untrimmed, and possibly empty.
		listener.doAction(this, editSearchBar.getText().toString());
	}
}
