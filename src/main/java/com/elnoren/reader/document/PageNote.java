/*
 * Holds one annotation's selected span on a page: a start and an end position, each as a content
 * ID plus offset, with the character code and line index of the word at each end, along with book,
 * page, type, status, color and tag values. Callers fill the span either field by field through
 * the setters or from WordInfo objects via setStartWord and setEndWord. hasWord and selectedLines
 * then read those fields to decide whether a usable selection exists and how many lines it covers.
 * A content ID of -1 marks an unset end, and init puts the note back into that unset state for
 * reuse.
 */
package com.elnoren.reader.document;

public class PageNote {
	
	
	public int index = -1;			   // 用作批注的index 如果此值是-1则说明此批注是新添加的
	public int curPageID = -1;
	public int curBookId = -1;
	public int type = 0;			// 批注类型
	
	public int s_contentID = -1;		// 批注开始contentID
	public int s_offset    = -1;		// 批注开始offset
	
	public int e_contentID = -1;		// 批注结束contentID
	public int e_offset    = -1;		// 批注结束offset
	
	public int status      = 1;         // 状态
	public int colorIndex  = 0;		// 颜色索引
	
	/**
	 * Character codes of the first and last selected words; toString and getWordBeginAndEnd show
	 * them cast to char, so -1 prints as the char U+FFFF.
	 */
	private int s_unicodID = -1;
	private int e_unicodID = -1;
	
	/**
	 * Both line indices must be set (not -1) for selectedLines to count lines from them.
	 */
	private int s_lineIndex = -1;	// 批注选中部分在页中的 行 索引
	private int e_lineIndex = -1;
	
	private String noteTag = "";		// 批注内容标签
	
	public String toString()
	{
		String rtVal;
		rtVal = "index:"+index+", curPageID:"+curPageID+", curBookId:"+curBookId+", type:"+type+", s_contentID:";
		rtVal += s_contentID+", s_offset:"+s_offset+", e_contentID:"+e_contentID+", e_offset:"+e_offset+", status:";
		rtVal += status+", colorIndex:"+colorIndex+", s_unicodID:"+s_unicodID+"="+unicodeToString(s_unicodID)+", e_unicodID:";
		rtVal += e_unicodID+"="+unicodeToString(e_unicodID)+", s_lineIndex:"+s_lineIndex+", e_lineIndex:"+e_lineIndex;
		return rtVal;
	}
	
	private String unicodeToString(int unicode)
	{
		return String.valueOf((char)unicode);
	}
	
	public String getWordBeginAndEnd()
	{
		String rtVal;
		rtVal  = s_unicodID+"="+unicodeToString(s_unicodID)+"<<==>>";
		rtVal += e_unicodID+"="+unicodeToString(e_unicodID);
		return rtVal;
	}
	
	
	public String getNoteBeginAndEndInfo()
	{
		return "s_contentID:"+s_contentID+", s_offset:"+s_offset+", e_contentID:"+e_contentID+", e_offset:"+e_offset;
	}
	
	/**
	 * True when the start is set and the span is non-empty: start content ID before the end ID, or
	 * the same ID with the end offset past the start offset, or the same ID with the end offset
	 * still unset. Example: start 5/2 and end 5/6 give true, start 5/2 and end 5/2 give false, and
	 * start ID 6 with end ID 5 gives false.
	 */
	public boolean hasWord()
	{
		boolean rtVal = false;
		
		if(s_contentID != -1)
		{
			if(s_contentID < e_contentID)
				rtVal = true;
			else if(s_contentID == e_contentID)
			{
				if(s_offset > -1 && e_offset-s_offset > 0)
					rtVal = true;
				else if(s_offset > -1 && e_offset < 0)	// 结束位置尚未设置
					rtVal = true;
			}
		}
		
		return rtVal;
	}
	// 计算选中的文字占几行
	public int selectedLines()
	{
		int lines = 0; 
		
		if(s_lineIndex == -1 && e_lineIndex == -1)
		{
			// 只有开始位置、没有结束位置时算一行
			if(e_contentID < 0 && e_offset < 0 && s_contentID >= 0 && s_offset >= 0)
			{
				lines = 1;
			}
		}
		else if(s_lineIndex > -1 && e_lineIndex > -1)
		{
			lines = e_lineIndex-s_lineIndex+1;
		}
		
		return lines;
	}
	
	
	/***
	 *  重置PageNote
	 *   
	 */
	public void init()
	{
		index   = -1;				   // 用作批注的index 如果此值是-1则说明此批注是新添加的
		curPageID = -1;
		curBookId = -1;
		
		type    = 0;			   // 批注类型
		
		s_contentID = -1;		   // 批注开始contentID
		s_offset    = -1;		   // 批注开始offset
		
		e_contentID = -1;		   // 批注结束contentID
		e_offset    = -1;		   // 批注结束offset
		
		status = 1;                // 状态
		colorIndex = 0;		// 颜色索引
		
		s_unicodID = -1;
		e_unicodID = -1;
		
		// Unlike the field defaults these become 0, so selectedLines on a freshly reset note
		// returns 1 until new line indices are set.
		s_lineIndex = 0;		   // 批注选中部分在页中的 行 索引
		e_lineIndex = 0;
		
		noteTag = ""; // 批注内容标签
	}

	
	// 设置索引 1
	public void setIndex(int idx)
	{
		index = idx;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	// 设置Page页ID 2
	public void setPageID(int pid)
	{
		curPageID = pid;
	}
	
	public int getPageID()
	{
		return curPageID;
	}
	
	// 设置批注所在Book的ID 3
	public void setBookID(int bid)
	{
		curBookId = bid;
	}
	
	public int getBookID()
	{
		return curBookId;
	}
	
	// 设置批注的类型 4
	public void setType(int tp)
	{
		type = tp;
	}
	
	public int getType()
	{
		return type;
	}
	
	// 设置起始ContentID  5
	public void setContentID_S(int scd)
	{
		s_contentID = scd;
	}
	
	public int getContentID_S()
	{
		return s_contentID;
	}
	
	// 设置起始Offset  6
	public void setOffset_S(int os)
	{
		s_offset = os;
	}
	
	public int getOffset_S()
	{
		return s_offset;
	}
	
	// 设置结束ContentID  7
	public void setContentID_E(int ecd)
	{
		e_contentID = ecd;
	}
	
	public int getContentID_E()
	{
		return e_contentID;
	}
	
	// 设置结束Offset 8
	public void setOffset_E(int os)
	{
		e_offset = os;
	}
	
	public int getOffset_E()
	{
		return e_offset;
	}
	
	// 设置批注的状态 9
	public void setStatus(int stu)
	{
		status = stu;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	// 设置颜色索引 10
	public void setColorIndex(int idx)
	{
		colorIndex = idx;
	}
	
	public int getColorIndex()
	{
		return colorIndex;
	}
	
	// 设置开始的unicod  11
	public void setUnicodID_S(int sud)
	{
		s_unicodID = sud;
	}
	
	public int getUnicodID_S()
	{
		return s_unicodID;
	}
	
	// 设置结束的unicod 12
	public void setUnicodID_E(int eud)
	{
		e_unicodID = eud;
	}
	
	public int getUnicodID_E()
	{
		return e_unicodID;
	}
	
	// 设置开始的行索引 13
	public void setLineIndex_S(int si)
	{
		s_lineIndex = si;
	}
	
	public int getLineIndex_S()
	{
		return s_lineIndex;
	}
	
	// 设置结束的行索引 14
	public void setLineIndex_E(int ei)
	{
		e_lineIndex = ei;
	}
	
	public int getLineIndex_E()
	{
		return e_lineIndex;
	}
	
	// 设置NoteTag 15
	public void setNoteTag(String tag)
	{
		noteTag = tag;
	}
	
	public String getNoteTag()
	{
		return noteTag;
	}
	
	/***
	 *  由WordInfo设置批注的开始位置
	 *  
	 */
	public void setStartWord(WordInfo wi)
	{
		s_contentID = wi.contentID;
		s_offset = wi.offset;
		
		s_unicodID = wi.WordUnicod;
		
		s_lineIndex = wi.getLineIndex();
		
		// When no end is set yet, the start word is copied into the end as well, so start and end
		// describe the same word until setEndWord is called again.
		if(!existEndWord())
		{
			// 设置开始、结束同一个值
			setEndWord(wi);
		}
	}
	
	public void setEndWord(WordInfo wi)
	{
		e_contentID = wi.contentID;
		e_offset = wi.offset;
		
		e_unicodID = wi.WordUnicod;
		
		e_lineIndex = wi.getLineIndex();
	}
	
	
	/**
	 * Only the content ID decides presence here and in existEndWord; offsets, character codes and
	 * line indices are not checked.
	 */
	public boolean existBeginWord()
	{
		boolean rtVal = true;
		if(s_contentID < 0)
			rtVal = false;
		
		return rtVal;
	}
	
	public boolean existEndWord()
	{
		boolean rtVal = true;
		if(e_contentID < 0)
			rtVal = false;
		
		return rtVal;
	}
}
