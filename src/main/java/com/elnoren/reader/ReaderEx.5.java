package com.elnoren.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.ReaderApplication;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.ULibInfo;
import com.elnoren.document.bookCert;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.dao.BookmarkMgrEx;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.PdgNameUtil;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.UserLibInfoHandler;
import com.elnoren.util.Util;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import roboguice.activity.RoboActivity;

/**
 * 书籍显示Activity
 * 
 */
public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener, ReaderViewActionListener
{
    /**
     * Also used as the zoom size passed to bmManager.
     */
    public static int screenWidth;

    public static int screenHeight;

    /** 目录和书签管理类 */
    private BookmarkMgrEx bookmarkMgr;

    private int[] libIds;

    private int[] libBindingNums;

    private File infoRuleFile;

    @Inject
    private IBookDao bookDao;

    @Inject
    @Named("uniqueId")
    private String uniqueId;

    @Inject
    @Named("homeFolder")
    private File homeFolder;

    private int bookFromType;

    private Button localBookLibrary;

    private Button netBookLibrary;

    private TextView textBookName;

    private ReaderApplication ssreader;

    private String workSpace;

    private int mTotalPage;

    private int mState;

    private int mFontSize;

    private int mReadMode;

    private NoteContainer mNoteContainer;

    /** 电子笔记容器 */
    private NotePopViewContainer mNotePopViewContainer;

    /**
     * Page type to page count for that type.
     */
    private HashMap<Integer, Integer> pageInfo;

    private int mReadType;

    private int mBookType;

    private PdgParserEx parser;

    private pdzParser pdfparser;

    private PdgInfo pdgInfo;

    private ReaderViewEx mReaderViewEx;

    private GridInputProcessorCurl mInputProcessorCurl;

    private BitmapProvider mBitmapProvider;

    private String ssId;

    private PathResponse resData;

    public bookCert certData;

    public Book metaData;

    private int startPage;

    private String extraUserName;

    private String extraCloudSvr;

    private boolean extraRead;

    private int mExtraPageType;

    private int mExtraPageNo;

    public final Handler handler;

    /**
     * One entry per page type 1..9, built in getBookInfo.
     */
    private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;

    private NoteView mNoteView;

    /**
     * PDF电子笔记
     * 
     */
    private PdfNoteView mPdfNoteView;

    /**
     * 是否是以fromJCXT方式进入阅读界面的；true—是；false—否
     */
    private boolean fromOut = false;

    private ImageButton mNoteListBtn;

    /**
     * 打开的书的电子笔记MD5值
     */
    private String openBookNoteMd5;

    /**
     * 书籍内容Bmp图片管理器
     * 
     */
    private BitmapManager bmManager;

    /**
     * Accepts names ending in ".pdg" in any letter case.
     */
    class PdgFilter implements FilenameFilter
    {

        public boolean isPdg(String name) {
            return (name.toLowerCase().endsWith(".pdg"));
        }

        public boolean accept(File dir, String name) {
            return isPdg(name);
        }
    }

    private void openPdz(String bookPath) {
        File pdzFile = new File(bookPath);
        if (!pdzFile.exists()) {
            Toast.makeText(this, getString(com.elnoren.reader.phone.R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // For a pdz, workSpace is the folder that holds the file.
            workSpace = pdzFile.getParent();

            //判断书籍证书
            boolean cert = checkBookCert(bookPath);

            // Any certificate failure closes the activity.
            if (cert == false) {
                Toast.makeText(this, getString(com.elnoren.reader.phone.R.string.open_book_error), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The certificate is checked before metadata because the book key below comes from
                // certData.
                getMetaData();
                // Metadata with no pages leaves bmManager unconfigured for this book.
                if (metaData != null && metaData.getPageNum() > 0) {
                    mTotalPage = metaData.getPageNum();
                    if (textBookName != null) {
                        textBookName.setText(metaData.title);
                        bmManager.setBookName(metaData.title);
                    }
                    bmManager.setFilePath(bookPath);
                    bmManager.setCount(mTotalPage);
                    bmManager.setParser(parser);
                    bmManager.setPdfParser(pdfparser);
                    bmManager.setBookKey(certData.getBookKey());

                    // The bitmap provider is given the read and book type only in state 1.
                    if (mState == 1) {
                        mBitmapProvider.setReadType(mReadType);
                        mBitmapProvider.setBookType(mBookType);
                    }
                    bmManager.setReadType(mReadType);
                    bmManager.setBookType(mBookType);
                    bmManager.setHomeFolder(homeFolder);
                }
            }
        }
    }

    private void openPdg(String bookPath) {
        // For a pdg book, bookPath is itself the folder of page files.
        workSpace = bookPath; //workSpace为该书籍的目录
        getPdgInfo(bookPath);

        //判断采集PDG的绑定信息        
        String userName = getUserName(bookPath);

        if (userName != null) {
            int ret = judgeUserBinding(userName);

            // Without a binding result of 1, nothing below runs, so bmManager gets no path, count
            // or parser for this book.
            if (ret != 1) {
                return;
            } else {
                bmManager.setBindingType(1);
                bmManager.setLibInfo(libIds, libBindingNums);

                String bindingInfo = getBindingInfo(userName);
                String userNameAll = UsersUtil.getUserNameAll(userName, uniqueId);
                parser.setBindingInfo(bindingInfo);
                parser.setDid(uniqueId);
                parser.setUserName(userNameAll);

                pdfparser.setBindingInfo(bindingInfo);
                pdfparser.setDid(uniqueId);
                pdfparser.setUserName(userNameAll);
            }
        }

        // Type 51 takes its page count from InfoRule.dat through getPageInfo, not from the file
        // name range.
        if (mBookType == 51) {
            bmManager.setInfoRule(infoRuleFile);
            getPageInfo();
        } else if (mBookType == 50) {
            // Inclusive range: startPage 3 and endPage 10 give 10 - 3 + 1 = 8 pages.
            mTotalPage = pdgInfo.endPage - pdgInfo.startPage + 1;
        }

        startPage = pdgInfo.startPage;
        bmManager.setFilePath(bookPath);

        bmManager.setCount(mTotalPage);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);
        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    private String getRegCode(String userName) {
        return UsersUtil.getRegCode(userName, uniqueId);
    }

    private String getBindingInfo(String userName) {
        return UsersUtil.getBindingInfo(userName, uniqueId);
    }

    /**
     * Reads the binding user name from one page file. For type 50 this is the first body page; for
     * type 51 the name comes from InfoRule.dat.
     */
    private String getUserName(String bookPath) {
        String pdgName = null;
        if (mBookType == 50) {
            pdgName = PdgNameUtil.getPdgFileName(6, pdgInfo.startPage, 0);
        } else if (mBookType == 51) {
            pdgName = pdfparser.getPdgFileName(infoRuleFile.getAbsolutePath(), 6, 1);
        }

        String pdgFile = bookPath + "/" + pdgName;
        return parser.getBindingInfo(pdgFile);
    }

    /**
     * Returns 1 when lib info exists for this user and device id. Returns 0 for a null or empty
     * name, or when there is no lib info.
     */
    private int judgeUserBinding(String userName) {
        int ret = 0;
        if (userName == null || userName.length() <= 0) {
            return ret;
        }
        String userLibInfo = UsersUtil.getUserLibInfo(userName, uniqueId);
        if (userLibInfo != null) {
            try {
                /* 获得解析器工厂 */
                SAXParserFactory spf = SAXParserFactory.newInstance();
                /* 从解析器工厂中获得SAX解析器 */
                SAXParser sp = spf.newSAXParser();
                /* 从SAX解析器中获得一个XMLReader实例 */
                XMLReader xr = sp.getXMLReader();
                UserLibInfoHandler handler = new UserLibInfoHandler();
                //将要解析的内容加载到xmlreader对象里
                xr.setContentHandler(handler);
                // getBytes() uses the platform default charset to turn the lib info back into
                // bytes for the SAX parser.
                xr.parse(new InputSource(new ByteArrayInputStream(userLibInfo.getBytes())));

                ArrayList libInfoList = new ArrayList();
                libInfoList = handler.libInfoList;
                int libCount = libInfoList.size();
                // The two arrays are index-aligned: libIds[i] pairs with libBindingNums[i].
                libIds = new int[libCount];
                libBindingNums = new int[libCount];
                for (int i = 0; i < libCount; i++) {
                    ULibInfo libInfo = (ULibInfo)libInfoList.get(i);
                    libIds[i] = libInfo.id;
                    libBindingNums[i] = libInfo.bindnum;
                }
            } catch (Exception ex) {
            }
            ret = 1;
        }
        return ret;
    }

    /**
     * Scans the folder's .pdg files and keeps a count and a min/max page number per page type
     * 1..9. The page type and number come from each file name. mBookType is overwritten by every
     * file, so the last file decides it unless one reports 51, which stops the scan at once. With
     * no .pdg files, mBookType keeps its previous value.
     */
    private void getPdgInfo(String pdgPath) {
        File files = new File(pdgPath);
        File[] lists = files.listFiles(new PdgFilter());
        HashMap<Integer, Integer> minPageNo = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> maxPageNo = new HashMap<Integer, Integer>();

        for (int i = 0; i <= 9; i++) {
            minPageNo.put(i, 0);
            maxPageNo.put(i, 0);
        }

        for (int i = 0; i < lists.length; i++) {
            File f = lists[i];
            String pdgName = f.getName();

            mBookType = PdgNameUtil.getBookType(pdgName);

            if (mBookType == 51) {
                break;
            }

            int pageType = PdgNameUtil.getPdgFileType(pdgName);
            int pageNo = PdgNameUtil.getPdgFileNo(pdgName);

            if (pageType > 0 && pageType <= 9) {
                Integer pagers = pdgInfo.pageInfo.get(pageType);
                pdgInfo.pageInfo.put(pageType, pagers + 1);

                int minNo = minPageNo.get(pageType);
                // A stored minimum of 0 means no page of this type has been seen yet. For a
                // positive page number the first test fails, so the 0 check is what records the
                // first page.
                if (minNo > pageNo) {
                    minPageNo.put(pageType, pageNo);
                } else if (minNo == 0) {
                    minPageNo.put(pageType, pageNo);
                }

                int maxNo = maxPageNo.get(pageType);
                if (maxNo < pageNo) {
                    maxPageNo.put(pageType, pageNo);
                }

            }
        }

        if (mBookType == 50) {
            // Only body pages (type 6) set the range. Files numbered 3, 5 and 10 give startPage 3
            // and endPage 10.
            pdgInfo.startPage = minPageNo.get(6);
            pdgInfo.endPage = maxPageNo.get(6);
        } else if (mBookType == 51) {
            String datFilePath = "InfoRule.dat";
            infoRuleFile = new File(pdgPath, datFilePath);
        }
    }

    /**
     * Loaded only when ssId is set before reading an epub.
     */
    private Map<String, Object> mapDefaultBookmark;

    private void getBookInfo() {
        Log.i("ReaderEx", "getBookInfo");
        openBookNoteMd5 = "";
        Intent intent = getIntent();
        String action = intent.getAction();

        extraUserName = intent.getStringExtra("extra_user_name");

        // A non-empty extra user name switches to extra-read mode and closes the user database
        // before anything opens.
        if (extraUserName != null && extraUserName.length() > 0) {
            extraRead = true;
            ssreader.closeUserDb();
        }

        mExtraPageType = intent.getIntExtra("page_type", 0);
        mExtraPageNo = intent.getIntExtra("page_no", 0);

        UsersUtil.setExtraRead(extraRead);
        UsersUtil.setExtraUserName(extraUserName);

        extraCloudSvr = intent.getStringExtra("extra_cloud_svr");

        // Must be set before any open call below.
        mNoteContainer.mHomeFolderPath = homeFolder.getAbsolutePath();
        if (Intent.ACTION_VIEW.equals(action)) {
            mReadType = 0;
            String bookPath = Uri.decode(intent.getDataString());
            bookPath = bookPath.replaceAll("file://", "");
            mNoteContainer.mBookPath = bookPath;

            // The extension match is case-sensitive. Any other ending is opened as a pdz.
            if (bookPath.endsWith(".pdf")) {
                openPdf(bookPath);
            } else if (bookPath.endsWith(".epub")) {
                mBookType = 101;
                openEpub(bookPath);
            } else if (bookPath.endsWith(".txt")) {
                mBookType = 102;
                openEpub(bookPath);
            } else {
                boolean flag = intent.getBooleanExtra("fromJCXT", false);

                if (flag) {
                    fromOut = true;
                    netBookLibrary.setVisibility(View.GONE);
                    localBookLibrary.setVisibility(View.GONE);
                    Bundle bd = intent.getExtras();
                    int ssid = bd.getInt("ssid");
                    ssId = String.valueOf(ssid);
                }
                openPdz(bookPath);
            }

            getPageInfo();
        } else {
            boolean flag = intent.getBooleanExtra("fromJCXT", false);

            if (flag) {
                fromOut = true;
                netBookLibrary.setVisibility(View.GONE);
                localBookLibrary.setVisibility(View.GONE);
            }

            Bundle bundle = this.getIntent().getExtras();
            mReadType = 0;
            int fromType = bundle.getInt("fromType", 0);
            bookFromType = fromType;

            // For fromType 2 the file path comes from the extInfo extra, not from the stored book
            // record.
            if (fromType == 2) {
                String extInfo = bundle.getString("extInfo");
                mReadType = 0;
                int ssid = bundle.getInt("ssid");
                ssId = String.format("%d", ssid);
                mNoteContainer.mSsid = ssId;
                Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                // An unknown ssid clears ssId and finishes before any page setup, so the common
                // setup below is skipped.
                if (book == null) {
                    ssId = null;
                    finish();
                    return;
                }
                
                if (book.bookType == 0) {
                    openPdz(extInfo);
                } else if (book.bookType == 2) {
                    openPdf(extInfo);
                }
            } else if (fromType == 1) {
                onlineReadBook();
            } else if (fromType == 3) {
                /*
                 * 以主图的方式打开。
                 */
                fromPic(bundle);
            } else {
                mReadType = 0;
                int ssid = bundle.getInt("ssid");
                ssId = String.format("%d", ssid);
                mNoteContainer.mSsid = ssId;

                Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                
                if (book == null) {
                    ssId = null;
                    finish();
                    return;
                }

                File bookFile = Util.getBookFile(book);
                
                if (book.bookType == 0) {
                    String pdzPath = bookFile.getAbsolutePath();
                    openPdz(pdzPath);
                } else if (book.bookType == 2) {
                    String bookPath = bookFile.getAbsolutePath();
                    openPdf(bookPath);
                } else if (book.bookType == 3) {
                    String bookPath = bookFile.getAbsolutePath();
                    if (textBookName != null) {
                        textBookName.setText(book.getTitle());
                        bmManager.setBookName(book.getTitle());
                    }
                    openPdg(bookPath);
                } else if (book.bookType == 1 || book.bookType == 4) {
                    String bookPath = bookFile.getAbsolutePath();
                    readEpubBook(book, bookPath);
                } else if (book.bookType == 5) {
                    String bookPath = bookFile.getAbsolutePath();
                    book.setBookPath(bookPath);
                    getPdzxInfo(book);
                }
            }

            getPageInfo();
        }
        bmManager.setStartPage(startPage);
        // Overrides any body-page count from getPageInfo with mTotalPage, so type 6 always
        // reflects the count worked out by the open path.
        pageInfo.put(6, mTotalPage);
        // Builds an entry for every page type 1..9, and a type with no count gets 0. Example:
        // startPage 3 and 8 body pages give type 6 pages 3..10, while a type with 2 pages gives
        // 1..2.
        for (int i = 1; i <= 9; i++) {
            Integer pagers = pageInfo.get(i);
            int totalPage = 0;
            if (pagers != null) {
                totalPage = pagers;
            }

            // 正文页从startPage开始，其他页类型从1开始
            int sPage = 1;
            if (i == 6) {
                sPage = startPage;
            }

            PageTypeInfo pti = new PageTypeInfo();
            pti.mPageType = i;
            pti.mStartPage = sPage;
            pti.mTotalPage = totalPage;
            mMapPageTypeInfos.put(i, pti);
        }
        mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
        mNoteView.setPageInfo(pageInfo, startPage);
        mNotePopViewContainer.setPageInfo(pageInfo, startPage);
        if (mState == 1) {
            mInputProcessorCurl.setBookType(this, mBookType);
        }

        initViewButton();
        // Written again after initViewButton so pageInfo holds mTotalPage for type 6 when the note
        // parsers run.
        pageInfo.put(6, mTotalPage);

        initNoteXmlParser();

        // These book types use PDF notes instead of the regular note views.
        if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
            hideNoteButton();
            if (mState == 1) {
                mNoteListBtn.setVisibility(View.GONE);
            }
            initPdfNoteXmlParser();
        } else {
            mPdfNoteView.setVisibility(View.GONE);
        }

        // In state 1 every note view and the note list button are hidden, whatever the book type.
        if (mState == 1) {
            hideNoteButton();
            mNoteContainer.canView = false;
            mNoteContainer.setVisibility(View.GONE);
            mPdfNoteView.setVisibility(View.GONE);

            mNoteListBtn.setVisibility(View.GONE);
        }
        mReaderViewEx.setBookType(mBookType);
        mPdfNoteView.setBookType(mBookType);
        if (bmManager != null) {
            bmManager.setZoomInfo(screenWidth, screenHeight);
        }

        setReadModeDayOrNight(mReadMode);

        // Epub and txt (101/102) do not get message 101.
        if (mBookType != 101 && mBookType != 102) {
            handler.sendEmptyMessage(101);
        }

    }

    private void getBookSetBookName(Book book) {
        if (textBookName != null) {
            textBookName.setText(book.getTitle());
        }
    }

    /**
     * A pdzx is written out with the certificate's book key to a fixed temp epub under the home
     * folder and then read as an epub. Any earlier temp file is deleted first, so only one such
     * book is open at a time.
     */
    private void getPdzxInfo(Book book) {
        String path = book.getBookPath();
        boolean cert = checkBookCert(path);

        if (cert == false) {
            Toast.makeText(this, getString(com.elnoren.reader.phone.R.string.open_book_error), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            String bookkey = certData.getBookKey();
            String p = ConstantModule.homeFolder.toString();
            String bookPath = p + "/pdzx_temp.epub";
            File f = new File(bookPath);
            if (f.exists()) {
                f.delete();
            }
            parser.getOutputFile(path, bookPath, bookkey);
            book.setBookPath(bookPath);

            readEpubBook(book, bookPath);
        }
    }

    private void readEpubBook(Book book, String bookPath) {
        if (ssId != null) {
            mapDefaultBookmark = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));
        }

        mReadType = 0;
        mBookType = 101;
        // Book type 4 maps to txt (102), and every other type is read as epub (101).
        if (book.bookType == 4) {
            mBookType = 102;
        } else if (book.bookType == 1) {
            mBookType = 101;
        }

        if (textBookName != null) {
            // The title is shown only when mState is neither 0 nor 1. bmManager still gets the
            // name.
            if ((mState != 1) && (mState != 0)) {
                textBookName.setText(book.getTitle());
            } else {
                textBookName.setText("");
            }
            bmManager.setBookName(book.getTitle());
        }

        // A saved default bookmark sets the font size and name. Without entries, the default font
        // file under resources/fonts is used and the size stays 5.
        if (mapDefaultBookmark != null) {
            int fontSize = 5;
            String fontFileName = "";
            if (mapDefaultBookmark.size() > 0) {
                fontSize = (Integer)mapDefaultBookmark.get("fontSize");
                fontFileName = (String)mapDefaultBookmark.get("fontName");
            } else {
                Map<String, Object> mapFont = bookmarkMgr.getDefaultFontName();
                if (mapFont.size() > 0) {
                    fontFileName = homeFolder.getAbsolutePath() + "/resources/fonts/" + (String)mapFont.get("name");
                }
            }
            if (fontFileName != "") {
                fileExists(fontFileName);
            }
            mFontSize = fontSize;
        }

        openEpub(bookPath);
    }

    private void onlineReadBook() {
        mReadType = 1;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        resData = (PathResponse)bundle.getSerializable("resdata");
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        startPage = resData.getStartPage();
        mTotalPage = resData.getPages();
        if (textBookName != null) {
            textBookName.setText(resData.getBookName());
            bmManager.setBookName(resData.getBookName());
        }

        // "book/pdfpdg" media needs InfoRule.dat, so it is fetched before the pages are set up.
        if (resData.getMediaType().equalsIgnoreCase("book/pdfpdg")) {
            mBookType = 51;
            downloadInfoRuleDat();
        } else {
            mBookType = 50;
        }

        bmManager.setCount(mTotalPage);

        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);

        String userName = "demo_reader01";
        bmManager.setUserName(userName);

        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    private void fromPic(final Bundle bundle) {
        mReadType = 2;
        String title = bundle.getString("title");
        resData = (PathResponse)bundle.getSerializable("resdata");
        // Defaults to page 1 when the extra is absent.
        startPage = bundle.getInt("startPage", 1);
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        // The last page number, not a count: startPage 5 with 20 pages gives 5 + 20 - 1 = 24.
        mTotalPage = startPage + resData.getPages() - 1;

        textBookName.setText(title);
        bmManager.setCount(mTotalPage);

        bmManager.setStartPage(startPage);
        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);

        String userName = "demo_reader01";
        bmManager.setUserName(userName);

        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }



}
