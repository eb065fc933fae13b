package com.elnoren.reader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.ReaderApplication;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.DisplayUtil;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.UsersDbHelper;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.util.DownloadData;
import com.elnoren.util.EpubParser;
import com.elnoren.util.Md5Util;
import com.elnoren.util.Security;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

import roboguice.activity.RoboActivity;

/**
 * Reader activity for EPUB and PDF books. State 1 draws through CurlView and BitmapProvider, while
 * states 0 and 2 draw through ReaderViewEx and the seek bar.
 */
public class ReaderEx extends RoboActivity implements
		SeekBar.OnSeekBarChangeListener, ReaderViewActionListener {

	private ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;

	private int mState;

	private SeekBar seekBar;
	private HashMap<Integer, Integer> pageInfo;
	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
	private int mTotalPage;
	private File infoRuleFile;

	private boolean mStopPreWait;
	private GridInputProcessorCurl mInputProcessorCurl;
	protected boolean mStop;
	private MuPDFCore mupdfCore;
	private TextView readPageTip;
	private ImageButton categoryButton;
	private File catFile;
	private String workSpace;
	private String mPdfPath;
	private BitmapProvider mBitmapProvider;

	private String mFontName;
	private String mFontNameEng;
	private String mFontFilePath, mFontFilePathEng;

	private EpubParser epubParser;

	private SeekBar seekBarEp;
	private NoteDrawView mNoteViewEp;
	private BitmapManager bmManager;

	private int mReadType;
	private int mBookType;

	private int bgWidth, bgHeight;

	private ReaderApplication ssreader;

	@Inject
	@Named("homeFolder")
	private File homeFolder;

	private String ssId, openBookNoteMd5;

	private PathResponse resData;

    private String nowUserNotePath;

	private int mFontSize;

	private int share_note;
	private String queryUserName;
	private boolean isMyNote;

	private NoteContainer mNoteContainer;
	private NoteListPopupWindow mNoteListPopupWindow;
	private NotePopViewContainer mNotePopViewContainer;
	private NoteView mNoteView;
	private NoteXmlParser mNoteXmlParser;
	private PdfNoteView mPdfNoteView;
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private TagEditor mTagEditor;

	/**
	 * Worker threads post 101 to redraw the page, 110 to update page and seek bar, and 113 once
	 * InfoRule.dat is ready.
	 */
	public final Handler handler;

	/**
	 * 打开epub书籍，设置字体、间距、边距及缓存目录
	 *
	 * @param path 书籍路径
	 */
	private void openEpub(String path) {
		bmManager.setFilePath(path);
		if (mState == 1) {
			mBitmapProvider.setBookType(mBookType);
		}
		setEpubOutputSize(bgWidth, bgHeight);
		epubParser.setFontSize(mFontSize);
		epubParser.setFontTitle(mFontName);
		epubParser.setFontTitleEng(mFontNameEng);

		Log.d("goto-Page", "open-Epub: f =" + mFontFilePath + ", eng ="
				+ mFontFilePathEng);
		epubParser.setFontFilePath(mFontFilePath);
		epubParser.setFontFilePathEng(mFontFilePathEng);
		// An 8 dp line spacing is converted to pixels for the current screen density.
		int iLineSpace = DisplayUtil.dp2px(this, 8.0f);
		epubParser.setLineSpace(iLineSpace);
		epubParser.setWordSpace(1);

		// From here on this field holds the book's cache directory, not an English font path. The
		// parser already received the font path above, so any later read of the field gets the
		// cache directory.
		mFontFilePathEng = homeFolder.getAbsolutePath() + "/" + ssId + "/";
		// mkdir creates only the last level of the path, so homeFolder must already exist. The
		// record path is left unset if creation fails.
		int iRse = checkAndCreateDirectory(mFontFilePathEng);
		if (iRse == 0) {
			Log.d("ReaderEx","epub cachePath:" + mFontFilePathEng);
			epubParser.setCurrentBookRecordPath(mFontFilePathEng);
		}else {
			Log.e("ReaderEx","create epub cachePath error, path:" + mFontFilePathEng);
		}

		int marginLeftDp = DisplayUtil.dp2px(this, 20.0f),
                marginRightDp = DisplayUtil.dp2px(this, 20.0f),
                marginBootom = DisplayUtil.dp2px(this, 40.0f);
        Log.i("wsg","marginBottom : " + marginBootom);
		epubParser.setMargin(marginLeftDp, 45, marginRightDp, 40);
		if (mState == 0) {

            mTotalPage = epubParser.openBookNew(path);
			loadTotalPageThread();
            readPageTip.setVisibility(View.GONE);
        } else if (mState == 1) {
			mInputProcessorCurl.setBookType(this, mBookType);
			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);
			mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginLeft());
			mNoteViewEp.setMarginTop(mBitmapProvider.getMarginTop());
			mBitmapProvider.setDrawCurrentPageStates(false);
			mBitmapProvider.setSendDrawMessageStates(false);

			mTotalPage = epubParser.openBookNew(path);
			loadTotalPageThread();

            readPageTip.setVisibility(View.GONE);
            seekBarEp.setVisibility(View.GONE);
        }

		// 设置BitmapManager
		bmManager.setCount(mTotalPage);
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);

		// State 1 is not redrawn here. Its redraw comes from the paging thread once the status
		// reaches 2 or paging completes.
		if (mState == 0) {
			handler.sendEmptyMessage(101);// 刷新页面
		}

        // 默认状态
        if (mReaderViewEx != null) {
            mReaderViewEx.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
        if (mCurlView != null) {
            mCurlView.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
    }

	/**
	 * 输出书籍信息（调试用）
	 *
	 * @param fileName 书籍文件
	 */
	private void printBookInfo(String fileName) {
		Log.d("Test-Page", "fileName: " + fileName);
		Book bi = epubParser.getBookInfoTest(fileName, "com/elnoren/other/document/Book");
		if (bi != null) {
			Log.d("Test-Page", "bookInfo: " + bi.toString());
		} else {
			Log.d("Test-Page", "book info is null.");
		}
	}

	/**
	 * 检测本地是否存在指定文件
	 *
	 * @param sPath
	 *            -bPath
	 * @return true-存在，false-不存在
	 */
	private boolean fileExists(String sPath) {
		boolean rtVal = false;
		File file;

		do {
			if (sPath == "") {
				break;
			}

			file = new File(sPath);
			// Returns true only for a regular file, so a directory at the path gives false.
			if (file.exists() && file.isFile()) {
				rtVal = true;
			}
		} while (false);

		return rtVal;
	}

	/**
	 * 检测本地是否存在指定路径 没有就创建路径
	 *
	 * @param sPath
	 *            -bPath
	 * @return 0-成功，-1-路径为空，-3-创建失败
	 */
	private int checkAndCreateDirectory(String sPath) {
		int rtVal = 0;
		File file;

		do {
			if (sPath == "") {
				rtVal = -1;
				break;
			}

			file = new File(sPath);
			// Returns 0 both when the directory already exists and when it was just created, and
			// -3 if mkdir fails.
			if (!(file.exists() && file.isDirectory())) {
				if (!file.mkdir()) {
					rtVal = -3;
				}
			}
		} while (false);

		return rtVal;
	}

	private String getFileMd5(String paramString) {
		String str2 = "";
		try {
			FileInputStream in = new FileInputStream(paramString);
			int i = in.available();
			byte[] buffer = new byte[i];
			in.read(buffer);
			str2 = EncodingUtils.getAsciiString(buffer);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Security sAuth = new Security();
		// The result is Security.MakeAuthCodeV1 over the file's bytes read as ASCII. If reading
		// fails, it is computed over an empty string.
		return sAuth.MakeAuthCodeV1(str2);

	}

	private void getUserSharedNote(String queryUserName) {
		getShareNoteFromCloud(queryUserName);
		String rootPath = UsersUtil.getUsersRootDir();
		File shareDir = new File(rootPath + "/share");
		File localShareNote = new File(shareDir, ssId + "_"
				+ queryUserName + ".ann");
		if (localShareNote.exists()) {
			// Book types 51, 2 and 100 load through the PDF note parser; all others use the EPUB
			// parser. Nothing happens if the shared file does not exist.
			if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
				reloadPdfNoteFile(localShareNote.getAbsolutePath());
			} else {
				reloadNoteFile(localShareNote.getAbsolutePath());
			}
			if (mNoteListPopupWindow != null) {
				mNoteListPopupWindow.refreshNoteList();
			}
		}
	}

	/**
	 * This only records the queried user name; it does not fetch anything.
	 */
	private void getShareNoteFromCloud(String queryUserName) {
		this.queryUserName = queryUserName;
	}

    /**
     * 加载epub笔记文件
     */
    private void initNoteXmlParser() {

        // Note 目录
        String rootDir = UsersUtil.getCurUserRootDir();
        String noteDirPath = rootDir + File.separator + "note";
        File noteDir = new File(noteDirPath);
        if (!noteDir.exists()) {
            noteDir.mkdirs();
        }

        // The parser is rebuilt only when there is none or it failed to load. Repeated calls reuse
        // the loaded notes.
        if ((mNoteXmlParser == null) || !mNoteXmlParser.isLoaded()) {

            String temSSid;
            if (ssId == null) {
                // Without an ssId, the note file is keyed by the MD5 of the book path, so local
                // books still get a stable note file name.
                temSSid = Md5Util.strToMd5(mNoteContainer.mBookPath);
            } else {
                temSSid = ssId;
            }

            mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer,
                    mNotePopViewContainer, mTagEditor,temSSid);
            mNoteXmlParser.setHomeFolder(homeFolder);
            mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
            nowUserNotePath = noteDirPath + File.separator + temSSid
                    + ".ann";

            isMyNote = true;
            mNoteXmlParser.loadDom(nowUserNotePath);

            mNoteContainer.mXmlParser = mNoteXmlParser;
            // 记录当前打开书籍笔记文件的校验码
            if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
                String currentUser = UsersUtil.getCurUserName();
                if (!rootDir.endsWith("/public")
                        && !currentUser.equalsIgnoreCase("unRegister")) {
                    openBookNoteMd5 = getFileMd5(noteDirPath + File.separator
                            + temSSid + ".ann");
                }
            }
        }
    }

	private void initPdfNoteXmlParser() {

		// 笔记目录
		String rootDir = UsersUtil.getCurUserRootDir();
		String noteDirPath = rootDir + File.separator + "note";
		File noteDir = new File(noteDirPath);
		if (!noteDir.exists()) {
			noteDir.mkdirs();
		}

		if ((mPdfNoteXmlParser == null) || !mPdfNoteXmlParser.isLoaded()) {
            String temSSid;
            if (ssId == null) {
                temSSid = Md5Util.strToMd5(mPdfPath);
            } else {
                temSSid = ssId;
            }
			mPdfNoteXmlParser = new NoteXmlParserPdf(this,
					mPdfNoteView, mTagEditor,temSSid);
			mPdfNoteXmlParser.setHomeFolder(homeFolder);
            mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
            mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);

            // PDF notes use a "_txt.ann" suffix, so they do not share a file with EPUB notes for
            // the same key.
            nowUserNotePath = noteDirPath + File.separator + temSSid
                    + "_txt.ann";

            isMyNote = true;
            if (mPdfNoteView != null)
                mPdfNoteView.setMyNote(isMyNote);
			mPdfNoteXmlParser.loadDom(nowUserNotePath);

			// 记录当前打开书籍笔记文件的校验码
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {

				String currentUser = UsersUtil.getCurUserName();
				if (!rootDir.endsWith("/public")
						&& !currentUser.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(noteDirPath + File.separator
                            + temSSid + "_txt.ann");
				}
			}
		}
	}

	/**
	 * 下载目录文件
	 */
	private void downloadCat() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {

                    File bookFolder = new File(homeFolder, ssId);
                    if (!bookFolder.exists()) {
                        bookFolder.mkdirs();
                    }
                    String catFilePath = ssId + "_cat.xml";
                    if (workSpace != null && workSpace.length() > 0) {

                        catFile = new File(workSpace, catFilePath);
                    } else {
                        catFile = new File(bookFolder, catFilePath);
                    }

                    // An existing non-empty catalog file skips the download. An existing empty
                    // file, such as one left by an earlier failed attempt, is downloaded again.
                    if (!catFile.exists()) {
                        try {
                            catFile.createNewFile();
                            // For type 100 the catalog is first generated from the PDF core. The
                            // download below still runs afterwards.
                            if (mBookType == 100) {
                                // 生成目录文件
                                boolean isCreat = mupdfCore.creatCatxml(catFile.getAbsolutePath());
                                if(isCreat) {
                                    mupdfCore.addCatxml(catFile.getAbsolutePath());
                                }
                            }
                        } catch (IOException e) {
                            return;
                        }
                    } else {
                        // 目录生成了就不下载了
                        if (catFile.length() > 0) {
                            return;
                        }
                    }

                    DownloadData dlCat = new DownloadData();
                    HttpAsyncClient client = checksClient();
                    String strUrl = DownloadData.getCatUrl(ssId);

                    // Any exception in this thread is swallowed, so the catalog file may stay
                    // empty.
                    dlCat.download(client, strUrl, catFile);

                } catch (Exception ex) {
				}
			}
		};
		t.start();
	}

	/**
	 * 下载阅读列表文件 提供给BitmapManager
	 */
	private void downloadInfoRuleDat() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// 在线缓存目录
					File home = new File(homeFolder, "online_cache");

					if (!home.exists()) {
						home.mkdirs();
					}

					String ssid = resData.getSSId();
                    File bookFolder = new File(home,ssid);
					if(!bookFolder.exists()){
                        bookFolder.mkdirs();
                    }
					String infoRuleFilePath = "InfoRule.dat";

					infoRuleFile = new File(bookFolder, infoRuleFilePath);
					// BitmapManager receives the file before it has any content. Message 113 is
					// sent both on a cache hit and after the download, so the handler reloads it
					// either way.
					bmManager.setInfoRule(infoRuleFile);
					if (!infoRuleFile.exists()) {
						try {
							infoRuleFile.createNewFile();
						} catch (IOException e) {
							return;
						}
					} else {
						// 本地缓存的InfoRule有效就不下载了
						if (infoRuleFile.length() > 0) {
							// 需要再次把信息刷进去
							handler.sendEmptyMessage(113);
							return;
						}
					}

					DownloadData dlInfoRule = new DownloadData();
					HttpAsyncClient client = checksClient();
					// The URL keeps the book URL up to and including its last '/' and then appends
					// the file name. For example, "a/b/book.pdg" gives "a/b/InfoRule.dat". With no
					// '/', the result is just "InfoRule.dat".
					String strUrl = resData.getBookUrl().substring(0,
							resData.getBookUrl().lastIndexOf("/") + 1);
					String url = String.format("%s%s", strUrl,
							"InfoRule.dat");
					// The download is synchronous, so message 113 is sent only after the file has
					// been written.
					dlInfoRule.downloadSync(client, url, infoRuleFile);
					handler.sendEmptyMessage(113);
				} catch (Exception ex) {
				}
			}
		};
		t.start();
	}

	/****
	 * 后台计算总页数
	 */
	public void loadTotalPageThread() {
		mStopPreWait = false;
		// In states 0 and 2, the catalog button and seek bar stay disabled until message 15
		// arrives after paging.
		if ((mState == 0) || (mState == 2)) {
			categoryButton.setEnabled(false);
			seekBar.setEnabled(false);
			readPageTip.setVisibility(View.INVISIBLE);
        }
        // 分页完成后恢复目录按钮和进度条
        final Handler pageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 15) {
                    categoryButton.setEnabled(true);
                    initViewButton();
                    seekBar.setEnabled(true);
                }
            }
        };
        Thread t = new Thread() {
			@Override
			public void run() {
				int sleepcount = 0;
				boolean flag = false;
                // The loop waits while the status is anything other than 1, 3 or a negative value.
                // It leaves on 1 or 3, where it reads the page count, or on a negative status,
                // where it only logs. It also ends when mStop or mStopPreWait is set, and setting
                // mStopPreWait sends the thread into the read-the-count branch.
                while (!mStop && !mStopPreWait) {
                    int status = epubParser.getStatus();
                    if (status != 1 && status != 3 && status > -1
                            && !mStopPreWait) {
                        // In state 1 the current page is redrawn early, once, the first time
                        // status 2 is seen. The flag then stops the completion branch from
                        // redrawing a second time.
                        if (status == 2 && !flag && mState == 1) {
                            mBitmapProvider.setDrawCurrentPageStates(true);
                            flag = true;
                            if (!mBitmapProvider.getZoomFontState()) {// 正常刷新页面
                                Log.d("Test-Zoom", "zoom-EpubFont: 1");
                                handler.sendEmptyMessage(101);
                            } else {     // 等数据返回，重新刷新页面
                                Log.d("Test-Zoom", "zoom-EpubFont: 2");
                                mBitmapProvider.sendDrawCurrentPageMessage();
                            }
                            mBitmapProvider.setZoomFontState(false);
                        }

						if (mState == 1) {
                            // The timeout counts loop turns, not wall time. For example, a timeout
                            // of 12000 allows 120 turns, and each turn also sleeps 50 ms below on
                            // top of sleepTime(100).
                            if (sleepcount > (mBitmapProvider.getTotalPageTimeout() / 100)) {
                                // 超时，结束线程
                                Log.d("loadThread",
                                        "loadTotalPage: Thread wait 120s, timeout...");
                                showHintMessage(getResources()
                                        .getString(
                                                com.elnoren.reader.phone.R.string.timeout_get_totalpage));
                                return;
                            } else if (mStop || mStopPreWait) {
                                // 强制退出...
                                Log.d("loadThread",
                                        "loadTotalPage: Thread 强制退出2... stop ="
                                                + mStop);
                                return;
                            } else {
                                mBitmapProvider.sleepTime(100);
                                sleepcount++;
                            }
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (status > -1 || mStopPreWait) {

                            int totalpage = epubParser.getAllPageNum();
							Log.d("PDGPARSER", "loadTotalPage: Thread wait... totalPage ="
									+ totalpage +", status:"+status);
                            // A count of zero or less leaves the earlier mTotalPage and
                            // BitmapManager count unchanged.
                            if (totalpage > 0) {
                                bmManager.setCount(totalpage);
								mTotalPage = totalpage;
								if (mState == 1) {
                                    mBitmapProvider.refreshOnTotalPage();
                                    // 正常刷新页面
                                    if (!flag) {
                                        if (!mBitmapProvider.getZoomFontState()) {
                                            Log.d("Test-Zoom", "zoom-EpubFont: 3");
                                            handler.sendEmptyMessage(101);
                                        } else {     // 等数据返回，重新刷新页面
                                            Log.d("Test-Zoom", "zoom-EpubFont: 4");
                                            mBitmapProvider.sendDrawCurrentPageMessage();
                                        }
                                    }

                                    // 等数据返回后设置进度条
                                    if (mBitmapProvider.getZoomFontState()) {
                                        Log.d("Test-Zoom", "zoom-EpubFont: 5");
                                        int chapterPageNo = mBitmapProvider.getCurrentPageNo();
                                        setCurrentPageAndSeekBar(chapterPageNo,mTotalPage);
                                        onActionPageInfoChange(
                                                6, chapterPageNo,
                                                mTotalPage);
                                        mBitmapProvider.setZoomFontState(false);
                                    }
								} else if ((mState == 0)
										|| (mState == 2)) {
                                    // Seek bar positions are zero-based, so the maximum is one
                                    // less than the page count. For example, 300 pages gives a
                                    // range of 0 to 299.
                                    seekBar.setMax(mTotalPage - 1);

                                    pageInfo.put(6,mTotalPage);
                                    PageTypeInfo pti = new PageTypeInfo();
                                    pti.mPageType = 6;
                                    pti.mStartPage = 1;
                                    pti.mTotalPage = mTotalPage;
                                    mMapPageTypeInfos.put(6, pti);
                                    mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
                                    mReaderViewEx.setDoneCalculatingPages(true);

                                    int chapterPageNo = mReaderViewEx.getCurrentPageNo();

                                    Message m = new Message();
                                    m.what = 15;
                                    pageHandler.sendMessage(m);

                                    setCurrentPageAndSeekBar(chapterPageNo,mTotalPage);

                                    onActionPageInfoChange(pti.mPageType,
                                            chapterPageNo, pti.mTotalPage);
                                    // Page numbers here are one-based, but setmCurrent takes a
                                    // zero-based index.
                                    mReaderViewEx.setmCurrent(chapterPageNo - 1);
								}
							}
						} else {
							Log.d("loadThread",
									"loadTotalPage: get epub book totalPage: abnormal staus ="
											+ status);
						}
						return;
					}

                }
                Log.d("loadThread", "loadTotalPage: Thread 强制退出... stop ="
                        + mStop);
			}

		};

        t.start();

    }

    /**
     * Posts message 110 with the page in arg1 and the total in arg2, so the UI update runs on the
     * handler's thread rather than the caller's.
     */
    public void setCurrentPageAndSeekBar(int dataIndex,int mTotalPage) {
        Message msgPages = handler.obtainMessage();
        msgPages.what = 110;
        msgPages.arg1 = dataIndex;
        msgPages.arg2 = mTotalPage;
        handler.sendMessage(msgPages);
    }

    private void getNoteShareStatus() {
		String userName = UsersUtil.getCurUserName();
		UsersDbHelper mUsersDbHelper = ssreader.getUserDbHelper();
		SQLiteDatabase db = mUsersDbHelper.getUserDb();
		String where = "ssid=? and user_name=?";
		try {
			// A null database leaves share_note unchanged. No matching row, or any exception, sets
			// it to 0. With several rows, only the first one is used.
			if (db != null) {
				Cursor cursor = db.query("share_records",
						null, where, new String[] { ssId, userName }, null, null, null);
				int szCursor = cursor.getCount();
				if (szCursor > 0) {
					cursor.moveToFirst();
					int shareStatus = cursor.getInt(cursor
							.getColumnIndex("share"));
					share_note = shareStatus;
				} else {
					share_note = 0;
				}
				cursor.close();
			}
		} catch (Exception e) {
			share_note = 0;
		}
	}

}
