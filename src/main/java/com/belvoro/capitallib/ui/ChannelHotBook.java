/*
 * Book channel built on ChannelActivity. When resumed with an empty dataList, it loads items from
 * the JSON address in the intent's "url" extra and wraps each BookInfo for the shared grid pages.
 * Searches become a SearchResultActivity request built from book search templates. Back, from both
 * the key and the button, returns through the host activity, and the category button opens
 * CategoryActivity for book categories.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.StatWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChannelHotBook extends ChannelActivity
{
	private String TAG = ChannelHotBook.class.getSimpleName();

	// 图书顶级分类网址
	private static final String URL_BOOK_CATE = "http://book1.m.library.example/views/specific/mobilejson/bookclassifybyjson.jsp";
	// 搜索网址头
	public static final String URL_BOOK_HOST = "http://book1.m.library.example/";

	private ArrayList<BookInfo> list;

	private final Context context = this;

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs on the loader thread started by asynGetDataList. Each parsed BookInfo is wrapped in a
	 * map under "bookInfo", the key the base class reads; any exception is printed, and the items
	 * collected so far, possibly none, are returned.
	 */
	protected ArrayList<Map<String, Object>> getDataList()
	{
		url = this.getIntent().getStringExtra("url");
		ArrayList<Map<String, Object>> hotbooks = new ArrayList<Map<String, Object>>();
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
					hotbooks.add(item);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return hotbooks;
	}

	@Override
	public void onBackPressed()
	{
		backToHomeActivity();
	}

	/**
	 * Asks the host to go back, instead of switching to HomeActivity as the base class does.
	 */
	private void backToHomeActivity()
	{
		((HomeHostActivity) HomeHostActivity.context).back();		
	}

	/**
	 * Opens CategoryActivity with the book category address as "cateUrl", then records the browse
	 * with StatWrapper.
	 */
	protected void onCateBtnPressed()
	{
		Intent intent = new Intent(context, CategoryActivity.class);
		intent.putExtra("cateUrl", URL_BOOK_CATE);
		((HomeHostActivity) HomeHostActivity.context).switchActivity(
				"CategoryActivity", intent);
		StatWrapper.onBookBrowse(this);
	}

	protected void onBackBtnPressed()
	{
		backToHomeActivity();
	}
	/**
	 * Loads only while dataList is empty, so returning to this screen keeps the pages already
	 * built.
	 */
	@Override
    protected void onResume()
    {
        if (dataList.isEmpty())
        {
            asynGetDataList();
        }   
        super.onResume();
    }

	/**
	 * The keyword arrives already URL-encoded and is put into each WebInterfaces template; the
	 * search-history template gets BOOK_DOMAIN and 1 first, then the keyword twice. The box is
	 * cleared after switching, so it is empty when the user comes back.
	 */
	@Override
    protected void doSearch(String kw)
    {
        Intent intent = new Intent(context, SearchResultActivity.class);
        Bundle bundle = new Bundle();
        Log.i("dbg", "ChannelHotBook" + kw);
        bundle.putString("searchPath", String.format(WebInterfaces.URL_SEARCH, kw));
        
        bundle.putString("sortUrl",String.format(WebInterfaces.BOOK_SEARCH_REQUEST_URL_SORT, kw));
        
        bundle.putString("domain", URL_BOOK_HOST + WebInterfaces.DETAIL_PATH);
        
        bundle.putString("searchHistory", String.format(WebInterfaces.SEARCH_HISTORY_URL,WebInterfaces.BOOK_DOMAIN,1,kw,kw));
        
        bundle.putString("hasSort", "YES");
        bundle.putString("type", "book");
        bundle.putString("title", "图书搜索");
        intent.putExtras(bundle);
        Log.i(TAG, "dbg " + bundle.toString());
        ((HomeHostActivity) HomeHostActivity.context).switchActivity(
                "SearchResultActivity", intent);
        etSearchBox.setText("");
        StatWrapper.onSearchBook(this);
    }
}
