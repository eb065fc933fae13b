package com.elnoren.reader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.artifex.mupdf.MuPDFCore;
import com.belvoro.capitallib.WebInterfaces;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.CurPageNotes;
import com.elnoren.reader.document.InterLink;
import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageNote;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.util.DownloadData;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.pdzParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The reader's page source: it gives the bitmap of any page of the open book, fitted to the
 * screen, whatever the book is. By book type: EPUB (101) and TXT (102) pages come from the
 * EpubParser, which lays them out; PDF (100) pages from MuPDFCore; PDG page folders (50, and 51
 * whose file names InfoRule.dat gives) from their page files through the decoders, downloading
 * each page file first when the book is read online (read type 1, relative to the book's URL);
 * PDZ containers (1, 5 and 2) through the decoders with the certificate's book key; picture
 * journal pages (read type 2) are images fetched from the journal server. For EPUB and TXT it also
 * keeps the current page, the read records around it and the text highlights. Callers lock on it.
 */
public class BitmapManager {
	private static final String TAG = "BitmapManager";
	/** the page could not be had: no such page, or it could not be decoded */
	public static final int ERROR_NO_PAGE = -1;
	/** the page file could not be downloaded */
	public static final int ERROR_DOWNLOAD = -2;
	/** highlight colours, chosen by PageNote.colorIndex */
	private static final int[] HIGHLIGHT_COLORS = { 0x80FFFF00, 0x8035FF43, 0x800000FF, 0x80FF0000 };

	private final Context mContext;
	private String mUniqueId;
	private String mPdfCacheFile;
	private String mFontFilePath;
	private String mFilePath;
	private String mBookKey = "";
	private String mUserName;
	private String mBookName = "";
	private EpubParser mEpubParser;
	private PdgParserEx mParser;
	private pdzParser mPdfParser;
	private MuPDFCore mMupdfCore;
	private int mReadType;
	private int mBookType;
	private int mBindingType;
	private int[] mLibIds;
	private int[] mLibBindingNums;
	private int mCount;
	private int mStartPage = 1;
	private File mHomeFolder;
	private volatile File mInfoRule;
	private PathResponse mPathResponse;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mZoomWidth;
	private int mZoomHeight;
	private int mLastError;

	private int mCurrentPageNum = 1;
	private BookPagesInfo mPageEndRecord = new BookPagesInfo();
	private final LinkedList<BookPagesInfo> mRecordBuffer = new LinkedList<BookPagesInfo>();
	private final List<PageNote> mNotes = new ArrayList<PageNote>();
	private int mHighLightColorAutoChange;
	private int mNextHighLightColor;

	private final Set<String> mDownloading = Collections.synchronizedSet(new HashSet<String>());
	private volatile InputStream mDownloadStream;

	public BitmapManager(Context context) {
		mContext = context;
	}

	public void setUniqueId(String uniqueId) {
		mUniqueId = uniqueId;
	}

	public void setPdfCacheFile(String pdfCacheFile) {
		mPdfCacheFile = pdfCacheFile;
	}

	public void setFontFilePath(String fontFilePath) {
		mFontFilePath = fontFilePath;
	}

	public void setEpubParser(EpubParser epubParser) {
		mEpubParser = epubParser;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}

	public void setBookKey(String bookKey) {
		mBookKey = bookKey;
	}

	public void setParser(PdgParserEx parser) {
		mParser = parser;
	}

	public void setPdfParser(pdzParser pdfParser) {
		mPdfParser = pdfParser;
	}

	public void setMupdfCore(MuPDFCore core) {
		mMupdfCore = core;
	}

	public void setReadType(int readType) {
		mReadType = readType;
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	public int getBookType() {
		return mBookType;
	}

	public void setHomeFolder(File homeFolder) {
		mHomeFolder = homeFolder;
	}

	public void setBindingType(int bindingType) {
		mBindingType = bindingType;
	}

	public void setLibInfo(int[] libIds, int[] libBindingNums) {
		mLibIds = libIds;
		mLibBindingNums = libBindingNums;
	}

	/** The InfoRule.dat of a "pdfpdg" book; it may still be empty, and is read at each page. */
	public void setInfoRule(File infoRule) {
		mInfoRule = infoRule;
	}

	public void setPathResponse(PathResponse pathResponse) {
		mPathResponse = pathResponse;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public void setBookName(String bookName) {
		mBookName = bookName;
	}

	public String getBookName() {
		return mBookName;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public int getCount() {
		return mCount;
	}

	public void setStartPage(int startPage) {
		mStartPage = startPage;
	}

	public int getStartPage() {
		return mStartPage;
	}

	/** The box pages are fitted into when given (zoom info), else the screen. */
	public void setZoomInfo(int w, int h) {
		mZoomWidth = w;
		mZoomHeight = h;
	}

	public void updateScreenInfo(int w, int h) {
		mScreenWidth = w;
		mScreenHeight = h;
	}

	/** The manager pages through the whole book; it has no windowed (category) mode. */
	public boolean getCategoryMode() {
		return false;
	}

	/** For EPUB and TXT the layout status (1 or 3 = all pages laid out); 1 for other books. */
	public int getStatus() {
		if (isText()) {
			return mEpubParser.getStatus();
		}
		return 1;
	}

	public int getAllPageNum() {
		if (isText()) {
			return mEpubParser.getAllPageNum();
		}
		return mCount;
	}

	public int getLastError() {
		return mLastError;
	}

	// ---------------------------------------------------------------- pages

	public Bitmap getBitmap(PageInfo pi) {
		int w = mZoomWidth > 0 ? mZoomWidth : mScreenWidth;
		int h = mZoomHeight > 0 ? mZoomHeight : mScreenHeight;
		return getPageBitmap(pi, w, h);
	}

	/** The page rendered to fit w x h, for a zoomed view. */
	public Bitmap getZoomBitmap(PageInfo pi, int w, int h) {
		return getPageBitmap(pi, w, h);
	}

	private Bitmap getPageBitmap(PageInfo pi, int w, int h) {
		mLastError = 0;
		if (isText()) {
			return getBitmap(pi.pageNo);
		}
		if (mBookType == 100) {
			Bitmap b = mMupdfCore == null ? null : mMupdfCore.drawPage(pi.pageNo, w, h);
			if (b == null) {
				mLastError = ERROR_NO_PAGE;
			}
			return b;
		}
		byte[] data = pageData(pi);
		Bitmap b = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b == null) {
			if (mLastError == 0) {
				mLastError = ERROR_NO_PAGE;
			}
			return null;
		}
		return fit(b, w, h);
	}

	/** The encoded image of an image page, downloading its file first where it is read online. */
	private byte[] pageData(PageInfo pi) {
		if (mReadType == 2) {
			File page = new File(onlineFolder(), "jour_" + pi.pageNo + ".png");
			if (!page.exists()) {
				download(journalPageUrl(pi.pageNo), page, pi);
			}
			return readFile(page);
		}
		switch (mBookType) {
		case 1:
		case 5:
			return mParser.getPdzPage(mFilePath, pi.pageType, pi.pageNo, mBookKey);
		case 2:
			return mPdfParser.getPdzPage(mFilePath, pi.pageType, pi.pageNo, mBookKey);
		case 50:
		case 51:
			String name;
			if (mBookType == 51) {
				awaitInfoRule();
				name = mInfoRule == null ? null : mPdfParser.getPdgFileName(mInfoRule.getAbsolutePath(), pi.pageType, pi.pageNo);
			} else {
				name = PdgNameUtil.getPdgFileName(pi.pageType, pi.pageNo, 0);
			}
			if (name == null) {
				return null;
			}
			File page;
			if (mReadType == 1) {
				page = new File(onlineFolder(), name);
				if (!page.exists()) {
					String url = mPathResponse.getBookUrl();
					download(url.substring(0, url.lastIndexOf('/') + 1) + name, page, pi);
				}
			} else {
				page = new File(mFilePath, name);
			}
			if (mBookType == 51) {
				return mPdfParser.decodePage(page.getAbsolutePath());
			}
			return mParser.decodePage(page.getAbsolutePath());
		default:
			return null;
		}
	}

	/**
	 * A book read online gets its InfoRule.dat while its first pages are asked for: waits for it
	 * (10 seconds at most) before the page names are read from it.
	 */
	private void awaitInfoRule() {
		for (int waited = 0; mReadType == 1 && (mInfoRule == null || mInfoRule.length() == 0) && waited < 10000; waited += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** homeFolder/online_cache/&lt;ssid&gt;, where InfoRule.dat and the downloaded pages lie. */
	private File onlineFolder() {
		File folder = new File(new File(mHomeFolder, "online_cache"), mPathResponse.getSSId());
		folder.mkdirs();
		return folder;
	}

	private String journalPageUrl(int pageNo) {
		try {
			return "http://" + WebInterfaces.JOUR_DOMAIN + "/views/specific/mobilejson/jourpage.jsp?ssnum="
					+ URLEncoder.encode(mPathResponse.getSSId(), "UTF-8") + "&page=" + pageNo + "&user="
					+ URLEncoder.encode(mUserName == null ? "" : mUserName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bitmap fit(Bitmap b, int w, int h) {
		if (w <= 0 || h <= 0) {
			return b;
		}
		float scale = Math.min((float) w / b.getWidth(), (float) h / b.getHeight());
		int sw = Math.max(1, Math.round(b.getWidth() * scale));
		int sh = Math.max(1, Math.round(b.getHeight() * scale));
		if (sw == b.getWidth() && sh == b.getHeight()) {
			return b;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(b, sw, sh, true);
		if (scaled != b) {
			b.recycle();
		}
		return scaled;
	}

	// ---------------------------------------------------------------- downloads

	/** 1 while the page's file is being downloaded, else 0. */
	public int getDownloadStatus(PageInfo pi) {
		return mDownloading.contains(key(pi)) ? 1 : 0;
	}

	public boolean isWorking() {
		return !mDownloading.isEmpty();
	}

	/** Breaks off the download in progress. */
	public void cancel() {
		InputStream in = mDownloadStream;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Log.d(TAG, "cancel: " + e);
			}
		}
	}

	private void download(String url, File file, PageInfo pi) {
		String key = key(pi);
		mDownloading.add(key);
		File part = new File(file.getPath() + ".part");
		try {
			InputStream in = new DownloadData().download(url);
			mDownloadStream = in;
			OutputStream out = new FileOutputStream(part);
			try {
				in.transferTo(out);
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(file)) {
				throw new IOException("can't keep " + file);
			}
		} catch (IOException e) {
			Log.w(TAG, "page download failed: " + url + ": " + e);
			part.delete();
			mLastError = ERROR_DOWNLOAD;
		} finally {
			mDownloadStream = null;
			mDownloading.remove(key);
		}
	}

	private static String key(PageInfo pi) {
		return pi.pageType + "/" + pi.pageNo;
	}

	private static byte[] readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/** Closes the PDF-based container the decoder holds open. */
	public void destroyPdfObj() {
		if (mPdfParser != null) {
			mPdfParser.EndPdf();
		}
	}

	// ---------------------------------------------------------------- EPUB and TXT

	private boolean isText() {
		return (mBookType == 101 || mBookType == 102) && mEpubParser != null;
	}

	/** EPUB/TXT page pageNo, which becomes the current page; null for no such page. */
	public Bitmap getBitmap(int pageNo) {
		if (mEpubParser == null) {
			return null;
		}
		Bitmap b = mEpubParser.drawPage(pageNo);
		if (b == null) {
			mLastError = ERROR_NO_PAGE;
			return null;
		}
		gotoPage(pageNo);
		drawHighLights(b, mEpubParser.getPageWordInfo(pageNo));
		return b;
	}

	public Bitmap getCurrentPage() {
		return getBitmap(mCurrentPageNum);
	}

	public Bitmap getNextPage() {
		return getBitmap(mCurrentPageNum + 1);
	}

	public Bitmap getNextPage(boolean fromCurrent) {
		return getNextPage();
	}

	public Bitmap getPrevPage() {
		return getBitmap(mCurrentPageNum - 1);
	}

	public Bitmap getPrevPage(boolean fromCurrent) {
		return getPrevPage();
	}

	/** The page that holds the record's position, which becomes the current page. */
	public Bitmap getPageByRecord(BookPagesInfo bpi) {
		int pageNo = getPageNumberByRecord(bpi);
		return pageNo > 0 ? getBitmap(pageNo) : null;
	}

	/** The page number of the record's position under the current layout; -100 when unknown. */
	public int getPageNumberByRecord(BookPagesInfo bpi) {
		if (bpi == null || mEpubParser == null) {
			return -100;
		}
		int pageNo = mEpubParser.getPageNumberByRecord(bpi.getRecord());
		return pageNo > 0 ? pageNo : -100;
	}

	public int getCurrentPageNum() {
		return mCurrentPageNum;
	}

	public void setCurrentPageNum(int pageNo) {
		mCurrentPageNum = pageNo;
	}

	/** Makes pageNo the current page. */
	public void gotoPage(int pageNo) {
		mCurrentPageNum = pageNo;
		if (mEpubParser != null) {
			mPageEndRecord = new BookPagesInfo();
			mPageEndRecord.setRecord(mEpubParser.getPageEndRecord(pageNo));
		}
	}

	/** Whether the current page is laid out. */
	public boolean existPageInfo() {
		return getCurPageWordInfo() != null;
	}

	public PageWordInfo getCurPageWordInfo() {
		return getCurrentPageInfo(mCurrentPageNum);
	}

	/** The text layout of page pageNo. */
	public PageWordInfo getCurrentPageInfo(int pageNo) {
		return mEpubParser == null ? null : mEpubParser.getPageWordInfo(pageNo);
	}

	/** Makes the page that holds the record's position the current page. */
	public void setCurrentRecord(BookPagesInfo bpi) {
		int pageNo = getPageNumberByRecord(bpi);
		if (pageNo > 0) {
			gotoPage(pageNo);
		}
	}

	/** The record just after the current page's end. */
	public BookPagesInfo getPageEndRecord() {
		return mPageEndRecord;
	}

	public void setPageEndRecord(BookPagesInfo bpi) {
		mPageEndRecord = bpi;
	}

	/** Remembers a page start (a forward turn); popRecordBuffer forgets the last (a turn back). */
	public void pushRecordIntoBuffer(BookPagesInfo bpi) {
		BookPagesInfo copy = new BookPagesInfo();
		copy.setRecord(bpi.getRecord());
		mRecordBuffer.push(copy);
	}

	public BookPagesInfo popRecordBuffer() {
		return mRecordBuffer.isEmpty() ? null : mRecordBuffer.pop();
	}

	public int zoomIn() {
		return zoom(true);
	}

	public int zoomOut() {
		return zoom(false);
	}

	/**
	 * One font size step, laid out again with the current page kept at the same text. 0 when
	 * done, -1 at the largest or smallest size.
	 */
	private int zoom(boolean in) {
		if (mEpubParser == null) {
			return -1;
		}
		BookPagesInfo start = new BookPagesInfo();
		start.setRecord(mEpubParser.getPageStartRecord(mCurrentPageNum));
		int ret = in ? mEpubParser.zoomIn() : mEpubParser.zoomOut();
		if (ret == 0) {
			int pageNo = getPageNumberByRecord(start);
			gotoPage(pageNo > 0 ? pageNo : 1);
		}
		return ret;
	}

	public bookCatelog[] getCatalog() {
		return mEpubParser == null ? null : mEpubParser.getCatalog();
	}

	/** Makes the first page of chapter id the current page: 0, or -1 for no such chapter. */
	public int gotoCatalog(int id) {
		int pageNo = mEpubParser == null ? -1 : mEpubParser.getChapterFirstPage(id);
		if (pageNo < 1) {
			return -1;
		}
		gotoPage(pageNo);
		return 0;
	}

	/** The contents entry (of level at most maxLevel) that page pageNo belongs to, or null. */
	public bookCatelog getChapterInfoByPageNumber(int pageNo, int maxLevel) {
		if (mEpubParser == null) {
			return null;
		}
		int chapter = mEpubParser.getChapterOfPage(pageNo);
		bookCatelog found = null;
		for (bookCatelog cat : mEpubParser.getCatalog()) {
			if (cat.level <= maxLevel && cat.id <= chapter) {
				found = cat;
			}
		}
		return found;
	}

	/** The stand-in text layout records no links. */
	public InterLink[] getCurPageInterLinks() {
		return new InterLink[0];
	}

	/** The highlights that cover text of the current page. */
	public CurPageNotes getCurPageNotes() {
		List<PageNote> notes = new ArrayList<PageNote>();
		PageWordInfo pwi = getCurPageWordInfo();
		if (pwi != null) {
			for (PageNote note : mNotes) {
				if (covers(note, pwi)) {
					notes.add(note);
				}
			}
		}
		CurPageNotes cpn = new CurPageNotes();
		cpn.Notes = notes.toArray(new PageNote[notes.size()]);
		return cpn;
	}

	/** 1: each new highlight takes the next highlight colour. */
	public void setHighLightColorTypeAutoChange(int type) {
		mHighLightColorAutoChange = type;
	}

	/** Keeps a highlight; pages drawn from now on show it. 0, or -1 when it spans no text. */
	public int drawCurPageHighLight(PageNote note) {
		if (!note.hasWord()) {
			return -1;
		}
		if (mHighLightColorAutoChange == 1) {
			note.colorIndex = mNextHighLightColor;
			mNextHighLightColor = (mNextHighLightColor + 1) % HIGHLIGHT_COLORS.length;
		}
		mNotes.add(note);
		return 0;
	}

	private void drawHighLights(Bitmap b, PageWordInfo pwi) {
		if (mNotes.isEmpty() || pwi == null || !b.isMutable()) {
			return;
		}
		Canvas canvas = new Canvas(b);
		Paint paint = new Paint();
		for (PageNote note : mNotes) {
			paint.setColor(HIGHLIGHT_COLORS[Math.abs(note.colorIndex) % HIGHLIGHT_COLORS.length]);
			for (LineInfo li : pwi.lines) {
				for (WordInfo wi : li.words) {
					if (covers(note, wi)) {
						canvas.drawRect(wi.getRect(0, 0), paint);
					}
				}
			}
		}
	}

	private static boolean covers(PageNote note, PageWordInfo pwi) {
		for (LineInfo li : pwi.lines) {
			for (WordInfo wi : li.words) {
				if (covers(note, wi)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the word lies between the note's start and end (the start alone when it has no end). */
	private static boolean covers(PageNote note, WordInfo wi) {
		long pos = ((long) wi.contentID << 32) | wi.offset;
		long start = ((long) note.s_contentID << 32) | note.s_offset;
		long end = note.e_contentID < 0 ? start : ((long) note.e_contentID << 32) | Math.max(0, note.e_offset);
		return pos >= start && pos <= end;
	}

	public Rect getMarginEpub() {
		return mEpubParser == null ? new Rect() : mEpubParser.getMargin();
	}

	public int getMarginLeftEpub() {
		return getMarginEpub().left;
	}

	public int getMarginRightEpub() {
		return getMarginEpub().right;
	}
}
