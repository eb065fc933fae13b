package com.belvoro.capitallib.bookshelf;

import android.view.View;
import android.view.ViewStub;

import com.elnoren.core.DefaultActivity;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.bookshelf.SearchBarControl.SearchBarActionListener;

/**
 * A screen with the shelf's search bar: the search key or the search button shows it, and the
 * subclass (a SearchBarActionListener) gets the keyword.
 */
public abstract class AbsSearchActivity extends DefaultActivity {
	private SearchBarControl searchBarControl;

	protected void injectViews() {
		searchBarControl = new SearchBarControl((ViewStub) view(R.id.bookshelf_search_bar_stub),
				(SearchBarActionListener) this);
		view(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});
	}

	@Override
	public boolean onSearchRequested() {
		searchBarControl.show(true);
		return true;
	}
}
