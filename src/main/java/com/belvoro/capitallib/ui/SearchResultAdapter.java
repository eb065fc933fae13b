/*
 * Binds book search results to list rows, each row backed by a map whose "resultInfo" entry holds
 * a SearchResultInfo. getView inflates a row once, caches its child views in a ListItemView stored
 * as the row's tag, and passes that holder to setView, which fills it according to the mark given
 * at construction. The read and download click handlers cast the context to SearchResultActivity,
 * pass it a built URL through openBook or chapterOpenBook, and then report the action to
 * StatWrapper. Covers are read from CoverService, and a bundled default image is shown when none
 * is returned.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.document.SearchResultInfo;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.StatWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends BaseAdapter {
	protected static final String TAG = SearchResultAdapter.class.getSimpleName();

	protected static final int ACTIVITY_PATH_REQUEST = 1026561;

	protected List<Map<String, Object>> list;
	private LayoutInflater listContainer;
	private int layoutRes;
	private Context context;
	/**
	 * Chooses what setView binds. 0 shows cover, title, author-year and both buttons. 2 and 3
	 * build a source-year-author line. 4 shows content text with a page number. Any other value
	 * binds nothing. The short constructor uses 0.
	 */
	private int mark;

	public SearchResultAdapter(Context context, List<Map<String, Object>> list) {
		super();
		this.list = list;
		this.listContainer = LayoutInflater.from(context);
		this.layoutRes = R.layout.search_result_list_item;
		this.context = context;
		this.mark = 0;
	}

	/**
	 * The given layout must contain the view ids that setView uses for the chosen mark.
	 */
	public SearchResultAdapter(Context context, List<Map<String, Object>> list, int resource, int mark) {
		super();
		this.list = list;
		this.listContainer = LayoutInflater.from(context);
		this.layoutRes = resource;
		this.context = context;
		this.mark = mark;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Every row reports id 0, so rows cannot be told apart by id.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;

		// Views are inflated only for a fresh row. A recycled row reuses the holder stored in its
		// tag, which saves repeated findViewById calls.
		if (null == convertView) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(layoutRes, null);
			listItemView.ivCover = (ImageView) convertView.findViewById(R.id.ivSearchRstCover);
			listItemView.tvTitle = (TextView) convertView.findViewById(R.id.tvSearchRstTitle);
			listItemView.tvAuthor = (TextView) convertView.findViewById(R.id.tvSearchRstAuthor);
			listItemView.btnRead = (Button) convertView.findViewById(R.id.btnSearchRstRead);
			listItemView.btnDownload = (Button) convertView.findViewById (R.id.btnSearchRstDownload);
			listItemView.tvContent = (TextView) convertView.findViewById(R.id.tvSearchRstContent);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		setView(position, listItemView);

		return convertView;
	}

	protected void setView(int position, ListItemView listItemView) {
		// The row map must carry a SearchResultInfo under "resultInfo". It is final so the click
		// listeners below can capture it.
		final SearchResultInfo searchResultInfo = (SearchResultInfo) list.get(position).get("resultInfo");
		if ( mark ==0)
		{
			listItemView.ivCover.setVisibility(ImageView.VISIBLE);
			
		// The cover is looked up through CoverService's static context; a null result selects the
		// default drawable below.
		Bitmap cover = ((CoverService) CoverService.context).getCover(searchResultInfo.getCoverUrl());
		
		if(searchResultInfo.getPdfUrl().equals(""))
			listItemView.btnDownload.setVisibility(Button.INVISIBLE);
		else
			listItemView.btnDownload.setVisibility (Button.VISIBLE);
		// Listeners are set on every bind, not only at inflation, because a recycled row must act
		// on the result it now shows rather than on the one it held before.
		listItemView.btnDownload.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				String tmp = searchResultInfo.getPdfUrl ();
				String downloadUrl = getDownloadUrl (tmp);				
				((SearchResultActivity) context).openBook (downloadUrl);
				StatWrapper.onDownloadBook (context);
			}
		});
		if (cover != null) {
			listItemView.ivCover.setImageBitmap(cover);
		} else {
			listItemView.ivCover.setImageResource(R.drawable.book_cover_default);
		}

		listItemView.tvTitle.setText(searchResultInfo.getTitle());
		// Builds "author - year", for example author "A" and year "1998" give "A - 1998". A null
		// author prints as "null" through String.valueOf.
		listItemView.tvAuthor.setText(
				new StringBuilder(String.valueOf(searchResultInfo.getAuthor())).append(" ")
					.append('-').append(" ")
					.append(searchResultInfo.getYear()).toString());

		if(searchResultInfo.getReadUrl().equals(""))
			listItemView.btnRead.setVisibility(Button.INVISIBLE);
		else
			listItemView.btnRead.setVisibility(Button.VISIBLE);
		
		// Appends "&usestyle=1" to the read URL, so "...?id=7" becomes "...?id=7&usestyle=1". A
		// null or empty URL shows a short failure toast instead.
		listItemView.btnRead.setOnClickListener(	new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = searchResultInfo.getReadUrl();
					if (url == null || url.equals(""))
					{
						Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
					else
					{
						((SearchResultActivity) context).openBook (new StringBuilder (url).append ("&usestyle=1").toString ());
						StatWrapper.onReadBookOnLine(context);
					}
				}
				
			});
		}
		else if (mark == 2)
		{
			listItemView.tvTitle.setText(searchResultInfo.getTitle());
			StringBuffer sb=new StringBuffer();
			// Joins only the non-empty parts, each followed by a space, with the name inside 《》.
			// For example kname "K", year "2001" and author "A" give "《K》 2001 A ".
			if(searchResultInfo.getKname()!=null && !searchResultInfo.getKname().equals(""))
			{
				sb.append("《"+searchResultInfo.getKname()+"》 ");
			}
			if(searchResultInfo.getYear()!=null && !searchResultInfo.getYear().equals(""))
			{
				sb.append(searchResultInfo.getYear()+" ");
			}
			if(searchResultInfo.getAuthor()!=null && !searchResultInfo.getAuthor().equals(""))
			{
				sb.append(searchResultInfo.getAuthor()+" ");
			}
			listItemView.tvAuthor.setText(sb.toString());
		}
		else if (mark == 3)
				{
					listItemView.tvTitle.setText(searchResultInfo.getTitle());
					StringBuffer sb=new StringBuffer();
					// Same as mark 2, except the bracketed source comes from getFrom instead of
					// getKname.
					if(searchResultInfo.getFrom()!=null && !searchResultInfo.getFrom().equals(""))
					{
						sb.append("《"+searchResultInfo.getFrom()+"》 ");
					}
					if(searchResultInfo.getYear()!=null && !searchResultInfo.getYear().equals(""))
					{
						sb.append(searchResultInfo.getYear()+" ");
					}
					if(searchResultInfo.getAuthor()!=null && !searchResultInfo.getAuthor().equals(""))
					{
						sb.append(searchResultInfo.getAuthor()+" ");
					}
					listItemView.tvAuthor.setText(sb.toString());				
				}
		else if (mark == 4)
		{
			listItemView.tvTitle.setText(searchResultInfo.getTitle());
			// A null content falls back to "author - year - page". Otherwise each &nbsp; entity
			// becomes a plain space (no regex metacharacters in the pattern) and the page number
			// follows "- ".
			String content=searchResultInfo.getContent();
			
			if(content!=null)
			{
				content=content.replaceAll("&nbsp;", " ");
			
				listItemView.tvContent.setText(content+"- "+searchResultInfo.getPagenum());
			}
			else
			{
			listItemView.tvContent.setText(searchResultInfo.getAuthor() + " - " + searchResultInfo.getYear()+ " - "+ searchResultInfo.getPagenum());
			}
			// Here the read button opens the result's own URL plus "&usestyle=1" at a page through
			// chapterOpenBook, not the read URL that mark 0 uses.
			listItemView.btnRead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String url = searchResultInfo.getUrl();
					
					if (url == null || url.equals(""))
					{
						Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
					else
					{

						Log.v(TAG,"-------title-"+searchResultInfo.getTitle());
				        int pagenum=0;
				        // A null or empty page number opens at page 0; otherwise the text is
				        // parsed as an int.
				        if(searchResultInfo.getPagenum()!=null && !searchResultInfo.getPagenum().equals(""))
				        {  
							pagenum=Integer.parseInt(searchResultInfo.getPagenum());	
				        }
						((SearchResultActivity) context).chapterOpenBook (new StringBuilder (url).append ("&usestyle=1").toString ()
									,pagenum);
						StatWrapper.onReadChapterOnLine(context);
					}
					
				}
			});
		}
		
	}
	
	// URL-encodes (gb2312) everything after the last "coverurl=" parameter
	protected String getDownloadUrl (String url)
	{
		// Only the value after the last "coverurl=" (9 characters) is encoded. For example
		// "a?x=1&coverurl=b c" keeps "a?x=1&coverurl=" and appends "b+c". A URL without that
		// parameter is returned unchanged.
		int index = url.lastIndexOf ("coverurl=");
		if (index != -1)
		{
			int length = url.length ();
			String encoded = null;
			try
			{
				encoded = URLEncoder.encode (url.substring (index + 9, length), "gb2312");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace ();
			}
			url = new StringBuffer (url.substring (0, index + 9)).append (encoded).toString ();
		}
		return url;
	}
	
	public final class ListItemView {
		public ImageView ivCover;
		public TextView tvTitle;
		public TextView tvYear;
		public TextView tvAuthor;
		public Button btnRead;
		public Button btnDownload;
		public TextView tvContent;
	}
}
