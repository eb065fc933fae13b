/*
 * Chapter channel built on ChannelActivity. It hides the category button, labels the header "章节"
 * and, when resumed with no data, loads items from the intent's "url" extra. Searches go to
 * SearchResultActivity with chapter search settings and "hasSort" set to "NO". Back, from both the
 * key and the button, returns through the host activity.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.StatWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChannelHotChapter extends ChannelActivity
{
	private static final String TAG = ChannelHotChapter.class.getSimpleName();
	private ArrayList<BookInfo> list;

	private final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Hidden after super.onCreate, because injectViews there is what sets btnCategory.
		super.onCreate(savedInstanceState);
		// hide the category button
		btnCategory.setVisibility(View.GONE);
	}

	/**
	 * Runs on the loader thread; each parsed BookInfo is wrapped under "bookInfo", and on any
	 * exception the items collected so far, possibly none, are returned.
	 */
	protected ArrayList<Map<String, Object>> getDataList()
	{
		String url = this.getIntent().getStringExtra("url");
		ArrayList<Map<String, Object>> hotChapter = new ArrayList<Map<String, Object>>();
		try
		{
			list = (ArrayList<BookInfo>) JsonParser.getListHotBook(url);
			if (list.size() > 0)
			{
				for (int i = 0; i < list.size(); i++)
				{
					BookInfo m = new BookInfo();
					Map<String, Object> item = new HashMap<String, Object>();
					m = list.get(i);
					item.put("bookInfo", m);
					hotChapter.add(item);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return hotChapter;
	}

	/**
	 * The base onCreate calls this after the views are found, so the header shows this fixed label
	 * instead of the resource string.
	 */
	@Override
	 public void setTvHotBookRecommend()
	    {
	        tvHotBookRecommend.setText("章节");
	    }

	@Override
	public void onBackPressed()
	{
		backToHomeActivity();
	}

	private void backToHomeActivity()
	{
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	@Override
	protected void onBackBtnPressed()
	{
		backToHomeActivity();
	}

	@Override
	protected void onResume()
	{
		// Loads only while dataList is empty, so coming back keeps the pages already built.
		if (dataList.isEmpty())
		{
			asynGetDataList();
		}
		super.onResume();
	}

	/**
	 * Fills the CHAPTER_SEARCH template with the encoded keyword and uses CHAPTERSURL_HOST as the
	 * domain. The box is cleared after switching, and the search is recorded with StatWrapper.
	 */
	@Override
    protected void doSearch(String kw)
    {
	    Intent intent = new Intent(context, SearchResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("searchPath", String
                .format(WebInterfaces.CHAPTER_SEARCH, kw));
        Log.i(TAG, "searchPath:" + String.format(WebInterfaces.CHAPTER_SEARCH, kw));
        bundle.putString("domain", WebInterfaces.CHAPTERSURL_HOST);
        //不排序
        bundle.putString("hasSort", "NO");
        bundle.putString("type", "chapter");
        bundle.putString("title", "章节搜索");
        intent.putExtras(bundle);
        ((HomeHostActivity) HomeHostActivity.context).switchActivity(
                "searchResultActivity", intent);
        etSearchBox.setText("");
        StatWrapper.onSearchChapter(this);
    }
}
