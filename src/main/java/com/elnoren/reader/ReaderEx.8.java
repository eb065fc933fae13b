package com.elnoren.reader;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.document.MuluElement;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.bookCatelog;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.BitmapManager;
import com.google.inject.Inject;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.activity.RoboActivity;

/**
 * 多文件格式总入口Activity
 */
public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener, ReaderViewActionListener {
	public static int screenWidth;
	public static int screenHeight;

	/** seekBar进度条 */
	private SeekBar seekBar;
	/** 页码提示信息 */
	private TextView readPageTip;
	/** 翻页进度条 */
	private SeekBar seekBarEp;
	@Inject
	private HttpAsyncClientProvider httpClientProvider;
	/** 总页数 */
	private int mTotalPage;
	/** 阅读主layout */
	private RelativeLayout readExLayout;
	/** 顶部工具条 */
	private LinearLayout toolBarTop;
	/** 底部工具条 */
	private LinearLayout toolBarBottom;
	/** 笔记工具条 */
	private RelativeLayout mNoteToolsBar;
	/** 起始页码 */
	private int startPage;
	/** 电子书页面数量HashMap */
	private HashMap<Integer, Integer> pageInfo;
	private HashMap<Integer, Integer> validPageType;
	/** 电子书视图容器 */
	private ReaderViewEx mReaderViewEx;
	/** 翻页模式下的笔记视图 */
	private NoteDrawView mNoteViewEp;
	private NoteView mNoteView;
	private PdfNoteView mPdfNoteView;
	private ProgressBar loadingImg;
	/** pdf 缓存目录 */
	private String pdfCacheFile;
	// 翻页动画
	private CurlView mCurlView;
	/** 监听输入信息的接口处理方法 */
	private GridInputProcessorCurl mInputProcessorCurl;
	/** 电子书内容提供接口 */
	private BitmapProvider mBitmapProvider;
	/** 自定义提示信息框 */
	private TrianglePopWindow trianglePopWindow;
	private BitmapManager bmManager;
	private int mReadType;
	private int mBookType;
	private PathResponse resData;
	private MuluAdapter muluAdapter;
	private ArrayList<MuluElement> mPdfOutlinesCount;
	private ArrayList<MuluElement> mPdfOutlines;
	private int mState;
	private int mReadMode;
	private int pointX;
	private int pointY;
	private VerticalSeekBar seekbarLightness;
	private SeekBar seekBarEpNight;
	private MuPDFCore mupdfCore;
	private File catFile;
	private NotePopViewContainer mNotePopViewContainer;

	@Override
	public void onCategoryChange(int pageType, int pageNo) {
		// For these book types the incoming number goes to gotoCatalog, and on success it is
		// replaced by the page bmManager reports. On failure the original number is range-checked
		// as is.
		if (mBookType == 101 || mBookType == 102) {
			int stateGo = bmManager.gotoCatalog(pageNo);
			if (stateGo == 0) {// success
				pageNo = bmManager.getCurrentPageNum();
			} else {
				Log.e("jump2Catelog", "get Catalog Page Error. state is " + stateGo);
			}
		}
		// Pages are numbered 1 to mTotalPage. mState 1 routes to the curl view, mState 0 to the
		// scrolling view, and any other state does nothing.
		if (pageNo > 0 && pageNo <= mTotalPage) {
			if (mState == 1) {
				BookPagesInfo bpi = null;
				mCurlView.gotoPage(pageType, pageNo, false, bpi);
			} else if (mState == 0) {
				mReaderViewEx.setDisplayedViewIndex(pageType, pageNo);
			}
		} else {
			Log.e("jump2Catelog", "catalog Page " + pageNo + " is overflow (1~" + mTotalPage + ")");
		}
	}

	// 书签目录列表
	private void ShowCatalog(View v) {
		LayoutInflater mLayoutInflater;
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_cacatalog_window, null);

		if (muluAdapter != null) {
			muluAdapter.clear();
		}
		if (mPdfOutlinesCount != null) {
			mPdfOutlinesCount.clear();
		}
		if (mPdfOutlines != null) {
			mPdfOutlines.clear();
		}

		try {
			if (mBookType == 101 || mBookType == 102) {
				GetCatalogEpub();
			} else {
				GetCatalog();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		}
		muluAdapter = new MuluAdapter(this, R.layout.catalog_listitem, mPdfOutlinesCount, mPdfOutlines);
		CategoryPopupWindow cw = new CategoryPopupWindow(this, v, popupView);
		cw.setReaderViewActionListener(this);
		cw.setMuluAdapter(muluAdapter);
		cw.initViews();
		cw.show();
	}

	private void GetCatalog() throws XmlPullParserException, FileNotFoundException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		XmlPullParser xrp = factory.newPullParser();

		int childNo = 0, parentId = 0;
		int count = 0;
		Boolean isMulLevel = false;
		InputStream in = null;
		if (catFile != null) {
			in = new FileInputStream(catFile);
		} else {
			return;
		}
		xrp.setInput(in, "UTF-8");
		try {
			// count rises once per parser event, so entry ids are unique but not consecutive; a
			// tree's children record the tree's count as their parent id.
			while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlPullParser.START_TAG) {
					String name = xrp.getName();
					if (name.equals("tree")) {
						// Title, page number and page type are read by attribute position (1, 2,
						// 4), so the catalog file must keep that attribute order, and positions 2
						// and 4 must hold integers.
						String title = xrp.getAttributeValue(1);
						int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
						int pageType = Integer.valueOf(xrp.getAttributeValue(4));
						MuluElement parentCatalogElement = new MuluElement(String.valueOf(count), title, false, false,
								"00", 0, pageNo, pageType, false);
						mPdfOutlinesCount.add(parentCatalogElement);
						mPdfOutlines.add(parentCatalogElement);
						parentId = count;
						isMulLevel = true;
					} else if (name.equals("node")) {
						String title = xrp.getAttributeValue(1);
						int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
						int pageType = Integer.valueOf(xrp.getAttributeValue(4));
						// Once any tree tag has been seen, every later node becomes a child of the
						// most recent tree, even after that tree has closed.
						if (isMulLevel) {
							MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, true, false, String.valueOf(parentId), 1,
									pageNo, pageType, false);
							mPdfOutlines.add(CatalogElement);
						} else {
							MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, false, false, "00", 0,
									pageNo, pageType, false);
							mPdfOutlinesCount.add(CatalogElement);
							mPdfOutlines.add(CatalogElement);
						}

						childNo++;
					}
				} else if (xrp.getEventType() == XmlPullParser.END_TAG) {
					if (xrp.getName().equals("tree")) {
						// childNo counts nodes read since the last tree closed; the last top-level
						// entry gets the expand flag only if that count is above zero.
						if (childNo > 0) {
							mPdfOutlinesCount.get(mPdfOutlinesCount.size() - 1).setMhasChild(true);
							childNo = 0;
						}
					}
				}
				xrp.next();
				count++;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] pageTypeItems = getPageType();
		int i = 0;
		if (pageTypeItems != null) {
			for (String s : pageTypeItems) {
				// 已解析到目录时不显示正文页条目
				MuluElement mulu = new MuluElement("-1", pageTypeItems[i], false, false, "00", 0, 1, validPageType.get(i), false);
				// count tallies every parser event, not just tags, so any catalog file that yields
				// an event before END_DOCUMENT makes it positive and drops the body-text entry
				// from the list.
				if (count > 0 && pageTypeItems[i].equalsIgnoreCase(getString(R.string.txt_page))) {
				} else if (pageTypeItems[i].equalsIgnoreCase(getString(R.string.att_page))) { // 如果是附件放在最后面
					mPdfOutlinesCount.add(mPdfOutlinesCount.size(), mulu);
					mPdfOutlines.add(mPdfOutlines.size(), mulu);
				} else {
					mPdfOutlinesCount.add(i, mulu);
					mPdfOutlines.add(i, mulu);
				}
				i++;
			}
		}
	}

	// 从 bmManager 获取目录
	private void GetCatalogEpub() {
		bookCatelog[] catelogList = bmManager.getCatalog();
		int[] lv = new int[10];
		if (catelogList == null || catelogList.length == 0) {
			return;
		}
		int iLen = catelogList.length;
		int parentId = 0;
		for (int i = 0; i < iLen; i++) {
			bookCatelog cate = catelogList[i];
			// Only level-1 entries are top level. Deeper levels are flattened into children of the
			// last level-1 entry, and every entry uses page type 6 with cate.id as its page.
			if (cate.level == 1) {
				MuluElement parentCatalog = new MuluElement(String.valueOf(i), cate.title, false, false, "00", 0, cate.id, 6, false);
				if (i < iLen - 1) {
					int nextLevel = catelogList[i + 1].level;
					// The expand flag depends only on whether the next entry is deeper; the last
					// entry never gets it.
					if (cate.level < nextLevel) {
						parentCatalog.setMhasChild(true);
					}
				}

				mPdfOutlinesCount.add(parentCatalog);
				mPdfOutlines.add(parentCatalog);
				parentId = i;
				lv[cate.level - 1] = i;
			} else {
				MuluElement childCatalog = new MuluElement(String.valueOf(i), cate.title, true, false, String.valueOf(parentId), 1, cate.id,
						6, false);
				if (i < iLen - 1) {
					int nextLevel = catelogList[i + 1].level;
					if (cate.level < nextLevel) {
						lv[cate.level - 1] = i;
					}
				}
				mPdfOutlines.add(childCatalog);
			}
		}

	}

	private String[] getPageType() {
		String[] pageTypeArray = getResources().getStringArray(R.array.page_type);
		if (mReadType == 0) {
			int i = 1, count = 0, pages;
			for (; i <= 6; i++) {
				// pageInfo must hold a value for every type 1 through 6, since each is unboxed.
				// For example, {1:1, 2:0, 3:0, 4:0, 5:0, 6:200} gives two labels, pageTypeArray[1]
				// and pageTypeArray[6], and validPageType {0:1, 1:6}.
				pages = pageInfo.get(i);
				if (pages > 0) {
					count++;
				}
			}
			if (count > 0) {
				String[] ss = new String[count];
				int index = 0;
				for (i = 1; i <= 6; i++) {
					pages = pageInfo.get(i);
					if (pages > 0) {
						// pageTypeArray is indexed by type code, not by list position, so it needs
						// an entry at every code used.
						ss[index] = pageTypeArray[i];
						validPageType.put(index, i);
						index++;
					}
				}
				return ss;
			}
		} else if (mReadType == 1) {
			int size = resData.pageType.size();
			if (size > 0) {
				String[] ss = new String[size];
				for (int i = 0; i < size; i++) {
					int pageType = resData.pageType.get(i);
					validPageType.put(i, pageType);
					ss[i] = pageTypeArray[pageType];
				}
				return ss;
			}
		}
		return null;
	}

	public void setSeekBar(int pageType, int curPage, int totalPage) {
		if ((mBookType == 101 || mBookType == 102) && (mState == 1 || mState == 0)) {
			setSeekBarEp(pageType, curPage, totalPage);
			return;
		}
		if (seekBar != null && curPage > 0) {
			if (pageType == 6) {
				// Progress is offset by startPage. With startPage 1 and 300 pages, the max is 299
				// and page 1 sits at 0. onProgressChanged and onStopTrackingTouch add startPage
				// back.
				seekBar.setProgress(curPage - startPage);
				if (totalPage <= 0) {
					readPageTip.setVisibility(View.GONE);
				} else {
					// The max is set only while the tip is hidden. For types 101/102 the tip is
					// never made visible, so the max is reset on every call.
					if (readPageTip.getVisibility() == View.GONE) {
						if (!(mBookType == 101 || mBookType == 102)) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						seekBar.setMax(totalPage - startPage);
					}
					StringBuilder sb = new StringBuilder();
					readPageTip.setText(sb.append(curPage).append("/").append(totalPage).toString());
				}
			} else {
				// Non-body pages park the bar at 0 and show a type label instead. Types without a
				// case leave the tip empty.
				seekBar.setProgress(0);
				String tipText = "";
				String tip = getString(R.string.page_no_tip);
				tip = tip.replace("{1}", "" + curPage);
				switch (pageType) {
					case 1:
						tipText = getString(R.string.cov_page) + ":" + tip;
						break;
					case 2:
						tipText = getString(R.string.bok_page) + ":" + tip;
						break;
					case 3:
						tipText = getString(R.string.leg_page) + ":" + tip;
						break;
					case 4:
						tipText = getString(R.string.fow_page) + ":" + tip;
						break;
					case 5:
						tipText = getString(R.string.cat_page) + ":" + tip;
						break;
					case 8:
						tipText = getString(R.string.att_page) + ":" + tip;
						break;
					case 9:
						tipText = getString(R.string.bac_page) + ":" + tip;
						break;
					default:
						break;
				}
				readPageTip.setText(tipText);
			}

		}
	}

	public void setSeekBarEp(int pageType, int curPage, int totalPage) {

		if (seekBarEp != null && curPage > 0) {
			if (pageType == 6) {
				seekBarEp.setProgress(curPage - startPage);
				seekBarEpNight.setProgress(curPage - startPage);
				if (totalPage <= 0) {
					readPageTip.setVisibility(View.GONE);
					seekBarEp.setVisibility(View.GONE);
					seekBarEpNight.setVisibility(View.GONE);
				} else {
					if (readPageTip.getVisibility() == View.GONE) {
						if (!(mBookType == 101 || mBookType == 102)) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						if (mReadMode == 0) {
							if (seekBarEp.getVisibility() == View.GONE) {
								seekBarEp.setVisibility(View.VISIBLE);
							}
						} else {
							if (seekBarEpNight.getVisibility() == View.GONE) {
								seekBarEpNight.setVisibility(View.VISIBLE);
							}
						}
						seekBarEp.setMax(totalPage - startPage);
						seekBarEpNight.setMax(totalPage - startPage);
						// The max is a 0-based offset, so the page count passed on is max + 1,
						// e.g. 299 becomes 300.
						setProgressBarMaxCurl(false, seekBarEp.getMax() + 1);
					}
				}
			} else {
				seekBarEp.setProgress(0);
				String tipText = "";
				String tip = getString(R.string.page_no_tip);
				tip = tip.replace("{1}", "" + curPage);
				switch (pageType) {
					case 1:
						tipText = getString(R.string.cov_page) + ":" + tip;
						break;
					case 2:
						tipText = getString(R.string.bok_page) + ":" + tip;
						break;
					case 3:
						tipText = getString(R.string.leg_page) + ":" + tip;
						break;
					case 4:
						tipText = getString(R.string.fow_page) + ":" + tip;
						break;
					case 5:
						tipText = getString(R.string.cat_page) + ":" + tip;
						break;
					case 8:
						tipText = getString(R.string.att_page) + ":" + tip;
						break;
					case 9:
						tipText = getString(R.string.bac_page) + ":" + tip;
						break;
					default:
						break;
				}
				readPageTip.setText(tipText);
			}

		}
	}

	public void viewLoadingBar(int status) {
		// Only 0 shows the spinner; every other status hides it.
		if (status == 0)
			loadingImg.setVisibility(View.VISIBLE);
		else
			loadingImg.setVisibility(View.GONE);
	}

	public BitmapProvider getBitmapProvider() {
		return mBitmapProvider;
	}

	private void setReadPageTips(int pageNum) {
		if (mBookType == 101) {
			bookCatelog catelog = bmManager.getChapterInfoByPageNumber(pageNum, 1);
			String s = "第" + pageNum + "页 ";
			if (catelog != null) {
				trianglePopWindow.setBookName(catelog.title);
			}
			trianglePopWindow.setBookNo("第" + pageNum + "页");
		}
	}

	private void setTouchPageTips(int progress) {
		int x = mBitmapProvider.getBmpMarginRight() + 20;
		// The popup is placed linearly between insets x on both sides. With width 720 and x 40,
		// progress equal to max gives 680. Multiplying before dividing keeps integer precision.
		pointX = ((screenWidth - x * 2) * progress / seekBarEp.getMax()) + x;
		pointY = screenHeight - 38;
		trianglePopWindow.setPoint(pointX, pointY);
		// Removing first keeps a single instance and re-adds it on top of the other children.
		readExLayout.removeView(trianglePopWindow);
		readExLayout.addView(trianglePopWindow);
	}
	
	@Override
	public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
		int pos = progress + startPage;
		if (mBookType == 101) {
			if (fromUser) {
				setReadPageTips(pos);
				setTouchPageTips(progress);
			}
		} else {
			readPageTip.setText(new StringBuilder().append(pos).append("/").append(mTotalPage).toString());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mBookType == 101) {
			if (seekBar.getMax() > 1) {
				setReadPageTips(seekBarEp.getProgress() + startPage);
			}
			setTouchPageTips(seekBarEp.getProgress());
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();

		if (mState == 0) {
			mReaderViewEx.setDisplayedViewIndex(6, startPage + progress);
		} else if (mState == 1) {
			BookPagesInfo bpi = null;
			if (mBitmapProvider.getOpenStates()) {
				mCurlView.gotoPage(6, startPage + progress, true, bpi);
			} else {
				mCurlView.gotoPage(6, startPage + progress, false, bpi);
			}

		}
		if ((mState == 1 || mState == 0) && (mBookType == 101)) {
			readExLayout.removeView(trianglePopWindow);
		}
	}

	// 等待客户端就绪
	private HttpAsyncClient checksClient() {
		// Spins the calling thread, with no sleep or timeout, until the provider reports ready.
		while (!httpClientProvider.isReady()) {
		}
		return httpClientProvider;
	}

	public int getScreenWidth() {
		return getWindow().getWindowManager().getDefaultDisplay().getWidth();
	}

	public int getScreenHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.height();
	}

	/**
	 * 增加亮度
	 */
	private void setLightIncrease() {
		int progress = seekbarLightness.getProgress();
		int max = seekbarLightness.getMax();
		// Steps by 10, clamped to the bar's max.
		if (progress + 10 <= max) {
			seekbarLightness.setProgress(progress + 10);
		} else {
			seekbarLightness.setProgress(max);
		}
	}

	/**
	 * 降低亮度
	 */
	private void setLightDecrease() {
		int progress = seekbarLightness.getProgress();
		// The lower clamp is 1, not 0, so the screen never drops to zero brightness through these
		// buttons.
		if (progress - 10 >= 1) {
			seekbarLightness.setProgress(progress - 10);
		} else {
			seekbarLightness.setProgress(1);
		}
	}

	@Override
	public void onBackPressed() {
		// These cleanup steps run on every back press, including ones that only leave note mode
		// and keep the activity open.
		File pdzxFile = new File(ConstantModule.homeFolder, "pdzx_temp.epub");
		if (pdzxFile.exists()) {
			pdzxFile.delete();
		}

		if (mupdfCore != null) {
			mupdfCore.onDestroy();
		}
		mupdfCore = null;
		if (mReadType == 1) {
			stopDownload();
		}
		// Back first leaves note editing, then PDF note mode 1. Only when neither applies is the
		// cache cleared and the activity finished.
		if (mNoteView.mNoteStyle != 0) {
			noteCompleted();
		} else if (mPdfNoteView != null && mPdfNoteView.getMode() == 1) {
			mPdfNoteView.setMode(0);
		} else {
			deletePdfCache();
			super.onBackPressed();
		}
	}

	private void deletePdfCache() {
		if (mBookType == 51 || (mBookType == 2 && pdfCacheFile != null)) {
			if (bmManager != null) {
				// The PDF object is destroyed before its cache files are deleted.
				bmManager.destroyPdfObj();
			}
			File pdfCache = new File(pdfCacheFile);
			File[] lists = pdfCache.listFiles();
			if (lists != null) {
				// Only direct entries are deleted; File.delete fails on a non-empty subdirectory.
				for (int i = 0; i < lists.length; i++) {
					File file = lists[i];
					file.delete();
				}
			}
		}
	}

	protected void noteCompleted() {
		mNoteView.setVisibility(View.GONE);
		mNoteView.destoryOverlayBitmap();
		// Resetting the style to 0 lets the next back press go past the note branch.
		mNoteView.mNoteStyle = 0;
		mNoteView.clearExactModel();
		mNoteToolsBar.setVisibility(View.GONE);
		toolBarTop.setVisibility(View.VISIBLE);
		toolBarBottom.setVisibility(View.VISIBLE);
		mNotePopViewContainer.setmSelectedNote(null);
		mNoteView.mTagEditor.setVisibility(View.GONE);
		mNoteView.mTagEditor.mTagText.setEnabled(false);
	}

	private void stopDownload() {
		if (bmManager.isWorking()) {
			bmManager.cancel();
		}
	}

	/**
	 * 跳转到指定类型的页面
	 */
	public void gotoPage(int type, int pageNum) {
		int totalPage = bmManager.getCount();
		// The seek bar is updated before navigation, using bmManager's total.
		setSeekBar(type, pageNum, totalPage);
		if (mState == 0) {
			mReaderViewEx.setDisplayedViewIndex(type, pageNum);
		} else if (mState == 1) {
			BookPagesInfo bpi = null;
			mCurlView.gotoPage(type, pageNum, false, bpi);
		}
	}

	public void onSingleTapConfirmedCurl(MotionEvent e) {
		boolean blMode = mInputProcessorCurl.getNoteMode();
		if (blMode && (mBookType == 101 || mBookType == 102)) {
			Log.d("testNote", "SingleTapConfirmed: setNoteMode false");
			// Note mode is switched off before onTouchUp, which finishes the pending stroke, and
			// clearView then clears the view.
			setInputProcessorNoteMode(false);
			mNoteViewEp.onTouchUp(e);
			mNoteViewEp.clearView();
			mNoteViewEp.setDrawNoteMode(false);
		}
	}

	public void setInputProcessorNoteMode(boolean mode) {
		mInputProcessorCurl.setNoteMode(mode);
	}

}
