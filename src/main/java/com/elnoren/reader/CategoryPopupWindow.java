/*
 * A popup showing the table of contents through MuluAdapter. The adapter is bound in initViews, so
 * setMuluAdapter must be called before initViews runs. Tapping a row sends that entry's page type
 * and page number to the listener, closes the popup and records a usage event.
 */
package com.elnoren.reader;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnoren.reader.phone.R;
import com.belvoro.capitallib.util.StatWrapper;

public class CategoryPopupWindow extends PopupWindowBar {

	private MuluAdapter muluAdapter = null;
	private ReaderViewActionListener actionListener;
	private Context context;
	
	public CategoryPopupWindow(Context context,View anchor, View popupView) {
		super(anchor, popupView);
		this.context=context;
		setMode(1);
		setOffsetY(20);

		
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		ListView list = (ListView) mPopubView.findViewById(R.id.Cataloglist);
		list.setAdapter(muluAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mfilelist, which holds only the rows currently shown, not
				// the full outline.
				int nPageType = muluAdapter.mfilelist.get(position).getPageType();
				int nPageSN = muluAdapter.mfilelist.get(position).getPageNo();

				actionListener.onCategoryChange(nPageType, nPageSN);
				dismiss();
				StatWrapper.onBookContents(context);
			}

		});

	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		actionListener = listener;
	}
	
	public void setMuluAdapter(MuluAdapter adapter){
		muluAdapter = adapter;
	}
	
	


}
