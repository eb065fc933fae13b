/*
 * Binds a news search result, stored in each row's map under resultInfo, to a list row. It sets
 * the title, and below it the publish date when there is one, otherwise the URL.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;

import com.belvoro.capitallib.document.NewsSearchResult;

import java.util.List;
import java.util.Map;

public class NewSearchResultAdapter extends SearchResultAdapter{

	public NewSearchResultAdapter(Context context, List<Map<String, Object>> list) {
		
		super(context, list);
		
	}
	
	public NewSearchResultAdapter(Context context, List<Map<String, Object>> list, int resId, int type) {
		
		super(context, list,resId,type);
		
	}
	
	@Override
	protected void setView(int position, ListItemView listItemView){
		
		NewsSearchResult searchResult = (NewsSearchResult)list.get(position).get("resultInfo");
		
		listItemView.tvTitle.setText(searchResult.getTitle());
		// Null and empty dates both fall through to the URL. With neither a date nor a URL, the
		// field is set to empty text.
		if (searchResult.getPublishdate()!=null&&!searchResult.getPublishdate().equals("")) {
			listItemView.tvAuthor.setText("发表时间："+searchResult.getPublishdate());
		} else {
			if (searchResult.getUrl()!=null) {
				listItemView.tvAuthor.setText(searchResult.getUrl());
			} else {
				listItemView.tvAuthor.setText("");
			}
		}
		
	}

}
