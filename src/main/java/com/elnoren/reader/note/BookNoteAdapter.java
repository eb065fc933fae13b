/*
 * Supplies list rows that summarize the annotations on each page: a page label, an optional
 * thumbnail, and a count for each annotation kind. Each row is a map that getView reads under
 * fixed keys: pageNum, pageType, bitmap, and the list-valued lines, liberalLs, highLts, notes and
 * links. setReadMode picks night or day colors, which are applied as each row is bound.
 */
package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.reader.phone.R;

import java.util.List;
import java.util.Map;

public class BookNoteAdapter extends BaseAdapter {

	private Context m_context;
	/**
	 * The caller's list is kept by reference, so changes to it show up on the next bind; getCount
	 * and getItem read it directly.
	 */
	private List<Map<String, Object>> m_listItems;
	private LayoutInflater m_listContainer;
	
	private int mReadMode = 0;	// 1 - 夜间模式
	
	/**
	 * Scratch references overwritten on every getView call; they only carry the current row's
	 * lists while that row is bound.
	 */
	private List<Map<String, Object>> m_listLines;
	private List<Map<String, Object>> m_listLiberalLs;
	private List<Map<String, Object>> m_listHighLts;
	private List<Map<String, Object>> m_listNotes;
	private List<Map<String, Object>> m_listLinks;
	
	
	public final class ListItemView{
		public ImageView ivPostilThumbnail;
		public TextView tvPageNum;
		public TextView tvNoteTypes;
	}
	
	
	public BookNoteAdapter(Context context, List<Map<String, Object>> noteList){
		
		this.m_context = context;
		this.m_listItems = noteList; 
		this.m_listContainer = LayoutInflater.from(context);
	}
	
	
	@Override
	public int getCount() {
		return this.m_listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.m_listItems.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItemView listItemView = null;
		// Rows are recycled: a new view is inflated and its child views are cached in a
		// ListItemView tag only when no convertView is given. Otherwise the cached holder is
		// reused.
		if(convertView == null){
			listItemView = new ListItemView();
			
			// 获取list_item布局文件的视图
			convertView = this.m_listContainer.inflate(R.layout.book_note_list_item, null);
			
			// 获取控件对象
			listItemView.ivPostilThumbnail = (ImageView)convertView.findViewById(R.id.note_iv_thumbnail);
			listItemView.tvPageNum = (TextView)convertView.findViewById(R.id.note_iv_pageNum); 
			listItemView.tvNoteTypes = (TextView)convertView.findViewById(R.id.note_iv_noteTypes);
			
			// 设置控件到convertView中
			convertView.setTag(listItemView);
		}else{
			listItemView = (ListItemView)convertView.getTag();
		}
		
		// Colors are set on every bind, not just at inflation, because a recycled row may have
		// been drawn in the other mode.
		if(mReadMode == 1)
		{
			
			listItemView.tvPageNum.setTextColor(m_context.getResources().getColor(R.color.night_mode_text_color));
			listItemView.tvNoteTypes.setTextColor(m_context.getResources().getColor(R.color.night_mode_text_color));
			listItemView.ivPostilThumbnail.setBackgroundResource(R.drawable.book_widget_cover_bg_night);
		}
		else{
			listItemView.tvPageNum.setTextColor(m_context.getResources().getColor(R.color.read_set_text_color));
			listItemView.tvNoteTypes.setTextColor(m_context.getResources().getColor(R.color.read_set_text_color));
			listItemView.ivPostilThumbnail.setBackgroundResource(R.drawable.book_widget_cover_bg);
		}
		
		
		final int selectedId = position;
		
		// 获取页码
		
		String strPageNum = (String)m_listItems.get(selectedId).get("pageNum");
		
		// 获取页类型
		int nPageType = (Integer)m_listItems.get(selectedId).get("pageType");
		// The pageType value read just above must be present in the map, since it is unboxed to
		// int.
		String strPageType = "";
		// Values 1 to 9 map to a page-kind label; any other value leaves the label prefix empty.
		switch (nPageType) {
		case 1:
			strPageType = "封面页";
			break;
		case 2:
			strPageType = "书名页";
			break;
		case 3:
			strPageType = "版权页";
			break;
		case 4:
			strPageType = "前言页";
			break;
		case 5:
			strPageType = "目录页";
			break;
		case 6:
			strPageType = "正文页";
			break;
		case 7:
			strPageType = "插页";
			break;
		case 8:
			strPageType = "附录页";
			break;
		case 9:
			strPageType = "封底页";
			break;
		default:
			break;
		}
		
		// When pageNum is null the text is not set, so a recycled row keeps the page text from its
		// earlier item. Example: type 6 and pageNum 12 give 正文页第12页：.
		if (strPageNum != null)
			listItemView.tvPageNum.setText(strPageType + "第" + strPageNum + "页：");
		
		Map<String, Object> pageNote =  m_listItems.get(selectedId);
		
		m_listLines = (List<Map<String, Object>>)pageNote.get("lines");
		m_listLiberalLs = (List<Map<String, Object>>)pageNote.get("liberalLs");
		m_listHighLts = (List<Map<String, Object>>)pageNote.get("highLts");
		m_listNotes = (List<Map<String, Object>>)pageNote.get("notes");
		m_listLinks = (List<Map<String, Object>>)pageNote.get("links");
		
		// 设置缩略图
		Bitmap bmp = (Bitmap)pageNote.get("bitmap");
		
		// 设置批注类型
		String strNoteTypes = "";
		
		// Without a bitmap the thumbnail is set to GONE, so the row takes no space for it.
		if(bmp != null)
		{
			listItemView.ivPostilThumbnail.setVisibility(View.VISIBLE);
			listItemView.ivPostilThumbnail.setImageBitmap(bmp);
		}
		else
		{
			listItemView.ivPostilThumbnail.setVisibility(View.GONE);
		}
		
		
		String strLines = "";
		String strLiberalLs= "";
		String strHighLts = "";
		String strNotes = "";
		
		// Each non-empty list appends its count in the order lines, liberalLs, highLts, links,
		// notes; null or empty lists add nothing. Example: 2 lines and 1 note give 直线（2）  批注（1）.
		if(m_listLines != null && m_listLines.size()>0)
		{
			strLines = String.format("直线（%d）  ", m_listLines.size());
			strNoteTypes += strLines;
		}
		
		if(m_listLiberalLs != null && m_listLiberalLs.size()>0)
		{
			strLiberalLs = String.format("自由线（%d）  ", m_listLiberalLs.size());
			strNoteTypes += strLiberalLs;
		}
		
		if(m_listHighLts != null && m_listHighLts.size()>0)
		{
			strHighLts = String.format("高亮线（%d）  ", m_listHighLts.size());
			strNoteTypes += strHighLts;
		}
		
		if(m_listLinks !=null && m_listLinks.size() > 0)
		{
			// strNotes holds the link count here and is then overwritten by the note count; each
			// value is appended to strNoteTypes before it is reused.
			strNotes = String.format("超链接（%d）", m_listLinks.size());
			strNoteTypes += strNotes;
		}
		
		if(m_listNotes !=null && m_listNotes.size() > 0)
		{
			strNotes = String.format("批注（%d）", m_listNotes.size());
			strNoteTypes += strNotes;
		}
		
		listItemView.tvNoteTypes.setText(strNoteTypes);
		
		
		return convertView;
	}
	
	
	/**
	 * Rows already bound keep their colors until they are bound again.
	 */
	public void setReadMode(int readMode)
	{
		this.mReadMode = readMode;
	}
}
