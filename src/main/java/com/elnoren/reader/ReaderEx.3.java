package com.elnoren.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elnoren.ReaderApplication;
import com.elnoren.other.document.Book;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.DisplayUtil;
import com.elnoren.util.BaseUtil;

import roboguice.activity.RoboActivity;

/**
 * 阅读界面
 */
public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
        ReaderViewActionListener {
    /**
     * These are static, so every ReaderEx instance shares them, and each onCreate overwrites them.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    protected boolean mDrawToolbarInPage = false;
    // 控制亮度
    private View lightnessView;

    private int            mState = 0;            //0代表翻页，1代表卷曲
    private RelativeLayout toolBarBottom_bg;
    private LinearLayout    toolBarTop;
    private LinearLayout    toolBarBottom;
    private GridInputProcessorCurl mInputProcessorCurl;
    private BitmapProvider   mBitmapProvider;
    private CurlView         mCurlView;
    private NoteDrawView     mNoteViewEp;
    private int       bgWidth, bgHeight;
    private PdfNoteView      mPdfNoteView;
    private ButtonClickListener mClickedListener;
    private TagEditor mTagEditor;
    private TagEditorPdf mTagEditorPdf;
    private NotePopViewContainer mNotePopViewContainer;
    private int oldScreenTimeout;
    private int mScreenCloseMode;
    private View.OnClickListener mZoomIn, mZoomOut;
    private ContentResolver c;
    private View.OnClickListener mLocalBookLibraryListener;

    private View.OnClickListener mNetBookLibraryListener;

    private View.OnClickListener mPrevPage;
    private View.OnClickListener mNextPage;

    private ReaderViewEx.OnGoToPageListener gotoPageListener;
    private Handler               noteHandler;
    private View.OnClickListener    mNoteListener;
    private View.OnClickListener    mNoteListListener;
    private View.OnClickListener mReadSettingsClickListener;
    private int mReadMode;
    private BitmapManager           bmManager;

    private TextView    readPageTip;
    private SeekBar     seekBar, seekBarEp, seekBarEpNight;

    private ImageButton bookmarksButton;
    private ImageButton mReadSettingsBtn, categoryButton,
            nextPageButton, prevPageButton, lightDecreaseButton,
            lightIncreaseButton, bookFontZoomIn, bookFontZoomOut,
            mZoomInBtn, mZoomOutBtn,
            mNoteActvBtn, mNoteCloseBtn,
            mNoteLineBtn, mNoteHighLtBtn,
            mNoteRectBtn, mNoteTagBtn,
            mNoteColorBtn, mNoteLiberalBtn,
            mNoteLineSizeBtn, mNoteListBtn,
            mNoteUndoBtn, mNoteLinkBtn;

    private Button localBookLibrary, netBookLibrary;

    private ReaderViewEx mReaderViewEx;
    private NoteView mNoteView;
    private int mBookType;
    private NoteContainer mNoteContainer;
    private int mAlpha;

    /**
     * Both orientations get the same view mode and near-zero margins. Only the output size passed
     * to setEpubOutputSize differs.
     */
    private class SizeChangedObserver implements
            CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            if (w > h) {
                mCurlView.setViewMode(1);
                mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
            } else {
                mCurlView.setViewMode(1);
                mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
            }
            setEpubOutputSize(w, h);
        }
    }

    /**
     * Wires the reader in a fixed order. initConfig decides mState, initSetPar links the views and
     * members prepared by initMember and injectViews, and only then do the mode branches create
     * the BitmapProvider that setBookSideBitmap needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderApplication app = (ReaderApplication) this.getApplication();
        app.addActivity(this);
        screenWidth = DisplayUtil.getScreenWidthInPx(this);
        screenHeight = DisplayUtil.getScreenHeightInPx(this);
        // Fullscreen is requested before setContentView so the layout is measured without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.reader_ex);
        initConfig();
        initMember();
        injectViews();
        initSetPar();
        initListener();
        // Only mState 0 and 1 create a BitmapProvider. Any other value from the ReadMode config
        // leaves mBitmapProvider null.
        if (mState == 0) {
            mZoomInBtn.setOnClickListener(mZoomIn);
            mZoomOutBtn.setOnClickListener(mZoomOut);
            initSlipMember();
            mBitmapProvider = new BitmapProvider(this);
            mBitmapProvider.setActionListener(this);
            mBitmapProvider.setBitmapManager(bmManager);
            // The provider gets one pixel less than bgWidth and bgHeight in each dimension. For
            // example, 720x1280 becomes 719x1279.
            mBitmapProvider.setScreenSize(bgWidth - 1, bgHeight - 1);
            setBookSideBitmap(mReadMode);
        }
        if (mState == 1) {
            mZoomInBtn.setVisibility(View.GONE);
            mZoomOutBtn.setVisibility(View.GONE);
            initCurlMember();
        }
        setReadViewVisibility();
        // The stored alpha is applied to the overlay's background drawable, which takes 0 to 255.
        // A higher value makes the overlay more opaque.
        mAlpha = GetConfig("Alpha");
        lightnessView.getBackground().setAlpha(mAlpha);
        sendInitialMessage();
    }

    private void initListener() {
        mReaderViewEx.setActionListener(this);
        mReaderViewEx.setGoToPageListener(gotoPageListener);

        mNoteActvBtn.setOnClickListener(mNoteListener);
        mNoteCloseBtn.setOnClickListener(mNoteListener);
        mNoteLineBtn.setOnClickListener(mNoteListener);
        mNoteHighLtBtn.setOnClickListener(mNoteListener);
        mNoteRectBtn.setOnClickListener(mNoteListener);
        mNoteTagBtn.setOnClickListener(mNoteListener);
        mNoteColorBtn.setOnClickListener(mNoteListener);
        mNoteLiberalBtn.setOnClickListener(mNoteListener);
        mNoteLineSizeBtn.setOnClickListener(mNoteListener);
        mNoteUndoBtn.setOnClickListener(mNoteListener);
        mNoteLinkBtn.setOnClickListener(mNoteListener);
        mNoteListBtn.setOnClickListener(mNoteListListener);

        seekBar.setOnSeekBarChangeListener(this);
        seekBarEp.setOnSeekBarChangeListener(this);
        seekBarEpNight.setOnSeekBarChangeListener(this);

        bookmarksButton.setOnClickListener(mClickedListener);
        categoryButton.setOnClickListener(mClickedListener);

        netBookLibrary.setOnClickListener(mNetBookLibraryListener);
        localBookLibrary.setOnClickListener(mLocalBookLibraryListener);

        prevPageButton.setOnClickListener(mPrevPage);
        nextPageButton.setOnClickListener(mNextPage);

        lightIncreaseButton.setOnClickListener(mClickedListener);
        lightDecreaseButton.setOnClickListener(mClickedListener);
        readPageTip.setOnClickListener(mClickedListener);
    }

    private void initSetPar() {

        mTagEditor.setNoteContainer(mNoteContainer);
        mTagEditor.setNotePopViewContainer(mNotePopViewContainer);
        mTagEditor.setNoteView(mNoteView);

        mNoteView.setTagEditor(mTagEditor);
        mNoteView.setNoteContainer(mNoteContainer);
        mNoteView.setNotePopViewContainer(mNotePopViewContainer);

        mNoteContainer.mToolBarBottom = toolBarBottom;

        mTagEditorPdf.setPdfNoteView(mPdfNoteView);
        mPdfNoteView.setBitmapManager(bmManager);
        mPdfNoteView.setTagEditor(mTagEditorPdf);
        mPdfNoteView.setNotePopViewContainer(mNotePopViewContainer);
        mNoteViewEp.setReadModel(mState);
        mNoteViewEp.setActionListener(this);

        mNoteView.setmNoteHandler(noteHandler);

        bmManager.updateScreenInfo(screenWidth, screenHeight);
        mReaderViewEx.setBitmapManager(bmManager);
        mReaderViewEx.setScreenWH(screenWidth, screenHeight);

        mReadSettingsBtn.setOnClickListener(mReadSettingsClickListener);
    }

    /**
     * Resolves mState, remembers the system screen timeout, and may lock the orientation. This
     * runs before the mode branches in onCreate read mState.
     */
    private void initConfig() {
        // Reset first, so a ReadModeEp value other than 0 or 1 falls back to page mode.
        mState = 0;
        int mode = getConfigOfKey("ReadMode");
        try {
            c = getContentResolver();
            // If the setting is missing, oldScreenTimeout keeps its default of 0.
            oldScreenTimeout = Settings.System.getInt(c,
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            Log.d("ReaderEx", "Error getting old screen timeout");
        }
        mScreenCloseMode = getConfigOfKey("ScreenCloseMode");
        mReadMode = getConfigOfKey("ReadModeDayNight");

        Intent intentParent = getIntent();
        Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");

        // For book types 1, 4 and 5, the ReadModeEp value is inverted: 0 selects curl (mState 1)
        // and 1 selects page mode (mState 0). The generic ReadMode value is used only for other
        // types.
        if (bookInfo != null && (bookInfo.bookType == 1
                || bookInfo.bookType == 4
                || bookInfo.bookType == 5)) {
            mode = getConfigOfKey("ReadModeEp");
            if (mode == 0)
                mState = 1;
            else if (mode == 1)
                mState = 0;
            // Only this path sets mDrawToolbarInPage. An .epub or .txt opened through ACTION_VIEW
            // can reach curl mode with the flag still false.
            if (mState == 1)
                mDrawToolbarInPage = true;
        } else
            mState = mode;

        String action = intentParent.getAction();
        // A file opened from outside the app overrides mState by its extension, using the same
        // inverted ReadModeEp mapping.
        if (Intent.ACTION_VIEW.equals(action)) {
            String bookPath = Uri.decode(intentParent.getDataString());
            if (bookPath.endsWith(".epub") || bookPath.endsWith(".txt")) {
                mode = getConfigOfKey("ReadModeEp");
                if (mode == 0)
                    mState = 1;
                else if (mode == 1)
                    mState = 0;
            }
        }

        // Orientation is locked when there is a Book extra and the book is either in curl mode or
        // is type 1, 4 or 5 in page mode. Other cases keep the default orientation.
        if (bookInfo != null
                && (mState == 1 || (mState == 0 && (bookInfo.bookType == 1
                        || bookInfo.bookType == 4
                        || bookInfo.bookType == 5)))) {
            // Requested orientation 7 is sensorPortrait, which exists from API 9. Older systems
            // choose between 1 (fixed portrait) and 7 based on the current display rotation.
            if (BaseUtil.getSDKVersionNumber() > 8) {
                setRequestedOrientation(7);
            } else {
                int orientation = getOrientation(this);
                // Rotations 0, 1 and 3 get fixed portrait. Rotation 2, the 180-degree case, gets
                // 7.
                if (orientation == 0 || orientation == 1 || orientation == 3)
                    setRequestedOrientation(1);
                else if (orientation == 2)
                    setRequestedOrientation(7);
            }
        }
    }

    /**
     * Returns the display rotation (0 to 3) through the deprecated Display.getOrientation.
     */
    @SuppressWarnings("deprecation")
    private static int getOrientation(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getOrientation();
        return orientation;
    }

    private void initSlipMember() {
        mNoteContainer.setmNoteView(mNoteView);
    }

    private void initCurlMember() {
        mCurlView = (CurlView) findViewById(R.id.curl);
        mNoteContainer.setmNoteView(mNoteView);

        bookFontZoomIn.setOnClickListener(mClickedListener);
        bookFontZoomOut.setOnClickListener(mClickedListener);

        // Input for the curl view starts with from type 0 and reports actions back to this
        // activity.
        mInputProcessorCurl = new GridInputProcessorCurl(this, mCurlView);
        mInputProcessorCurl.setActionListener(this);
        mInputProcessorCurl.setFromType(0);
        mBitmapProvider = new BitmapProvider(this);
        mBitmapProvider.setActionListener(this);
        mBitmapProvider.setBitmapManager(bmManager);
        mBitmapProvider.setScreenSize(bgWidth - 1, bgHeight - 1);

        mCurlView.setBitmapProvider(mBitmapProvider);
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
        // The last page cannot be curled away, so the book cannot be turned past its end.
        mCurlView.setAllowLastPageCurl(false);
        mCurlView.setBackgroundColor(0xffffffff);
        setBookSideBitmap(mReadMode);
        mNoteViewEp.setNoteProvider(mBitmapProvider);
    }

    /**
     * The mode argument is not used. All four side backgrounds are cleared in both day and night
     * mode.
     */
    private void setBookSideBitmap(int mode) {
        mBitmapProvider.setBackgroundLeft(null);
        mBitmapProvider.setBackgroundRight(null);
        mBitmapProvider.setBackgroundTop(null);
        mBitmapProvider.setBackgroundBottom(null);
    }

    private void initViewButton() {
        Log.i("ReaderEx", "initViewButton");
        // Types 101 and 102 hide note tools. In page mode they also hide page buttons and the page
        // tip and use the day or night seek bar instead of seekBar.
        if (mBookType != 101 && mBookType != 102) {
            bookmarksButton.setVisibility(View.VISIBLE);
            mNoteListBtn.setVisibility(View.VISIBLE);
            mNoteActvBtn.setVisibility(View.VISIBLE);
            bookFontZoomIn.setVisibility(View.GONE);
            bookFontZoomOut.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            seekBarEp.setVisibility(View.GONE);
            seekBarEpNight.setVisibility(View.GONE);
        } else {
            bookmarksButton.setVisibility(View.VISIBLE);
            mNoteListBtn.setVisibility(View.GONE);
            mNoteActvBtn.setVisibility(View.GONE);
            if (mState == 1) {
                bookFontZoomIn.setVisibility(View.GONE);
                bookFontZoomOut.setVisibility(View.GONE);
                mReadSettingsBtn.setVisibility(View.VISIBLE);
                localBookLibrary.setVisibility(View.GONE);
                netBookLibrary.setVisibility(View.GONE);
                prevPageButton.setVisibility(View.GONE);
                nextPageButton.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                setSeekBarVisble(mReadMode);
                setBottomBarStyle(mReadMode);
            } else {
                bookFontZoomIn.setVisibility(View.GONE);
                bookFontZoomOut.setVisibility(View.GONE);
                mZoomInBtn.setVisibility(View.GONE);
                mZoomOutBtn.setVisibility(View.GONE);
                localBookLibrary.setVisibility(View.GONE);
                netBookLibrary.setVisibility(View.GONE);
                prevPageButton.setVisibility(View.GONE);
                nextPageButton.setVisibility(View.GONE);
                readPageTip.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                setSeekBarVisble(mReadMode);
                setBottomBarStyle(mReadMode);
                setImageButtonBmpNullCurl(false);
            }
        }

    }

    /**
     * Sizes are in dp: bookmarks and settings are 40x36 and category is 40x30. Scale type
     * CENTER_INSIDE keeps the icons unstretched in those boxes.
     */
    private void setButtonLayout() {
        ViewGroup.LayoutParams params1 = bookmarksButton.getLayoutParams();
        params1.height = DisplayUtil.dp2px(this, 36.0f);
        params1.width = DisplayUtil.dp2px(this, 40.0f);
        bookmarksButton.setLayoutParams(params1);
        bookmarksButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ViewGroup.LayoutParams params2 = mReadSettingsBtn.getLayoutParams();
        params2.height = DisplayUtil.dp2px(this, 36.0f);
        params2.width = DisplayUtil.dp2px(this, 40.0f);
        mReadSettingsBtn.setLayoutParams(params2);
        mReadSettingsBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ViewGroup.LayoutParams params3 = categoryButton.getLayoutParams();
        params3.height = DisplayUtil.dp2px(this, 30.0f);
        params3.width = DisplayUtil.dp2px(this, 40.0f);
        categoryButton.setLayoutParams(params3);
        categoryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Margins are computed in raw pixels from the provider's right margin. Example: with
     * getBmpMarginRight 10 and style 0 (margin1 14), bookmarks gets rightMargin 16. Category gets
     * leftMargin 10 + 20 - 14 + 13 = 29. Style 1 adds 2 to each.
     */
    private void setTopButtonMargins(int style) {
        if (mBookType == 101 || mBookType == 102) {
            int margin1 = 14;
            if (style == 1) {
                margin1 = 12;
            }
            bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new);
            mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new);
            categoryButton.setImageResource(R.drawable.go_category_button_new);
            setButtonLayout();
            int rightMargin1 = 0;
            int leftMargin2 = -13;
            ViewGroup.MarginLayoutParams paramsButton1 = (ViewGroup.MarginLayoutParams) bookmarksButton
                    .getLayoutParams();
            paramsButton1.rightMargin = mBitmapProvider.getBmpMarginRight() + 20 - margin1 - rightMargin1;
            ViewGroup.MarginLayoutParams paramsButton2 = (ViewGroup.MarginLayoutParams) categoryButton
                    .getLayoutParams();
            paramsButton2.leftMargin = mBitmapProvider.getBmpMarginRight() + 20 - margin1 - leftMargin2;
        }
    }

    /**
     * This reads mBitmapProvider, so it must run after a provider is created in onCreate.
     */
    private void setBottomBarStyle(int style) {
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) seekBarEp
                .getLayoutParams();
        setTopButtonMargins(style);
        toolBarTop.setBackgroundResource(0);

        // The same margin goes on both sides of the seek bar. Example: getBmpMarginRight 10 plus
        // 20 dp at density 2 (40 px) gives 50 px.
        int bg_Margin = mBitmapProvider.getBmpMarginRight() + DisplayUtil.dp2px(this, 20.0f);
        mp.rightMargin = bg_Margin;
        mp.leftMargin = bg_Margin;

        ViewGroup.MarginLayoutParams bottombar = (ViewGroup.MarginLayoutParams) toolBarBottom
                .getLayoutParams();
        int bottombarHeight = 34;
        // bottomMargin is assigned as a pixel count, not converted from dp.
        bottombar.bottomMargin = bottombarHeight;
        Log.i("wsg", "toolBarBottom : " + DisplayUtil.dp2px(this, bottombarHeight));
        // Both seek bars receive the same params object, so they always share these margins.
        seekBarEp.setLayoutParams(mp);
        seekBarEpNight.setLayoutParams(mp);
        if (toolBarBottom_bg != null) {
            toolBarBottom_bg.setBackgroundResource(0);
        }

    }

    /**
     * Style 0 shows the day bar and style 1 the night bar. Other styles, and book types other than
     * 101 and 102, leave visibility unchanged.
     */
    private void setSeekBarVisble(int style) {
        if (mBookType == 101 || mBookType == 102) {
            if (style == 0) {
                seekBarEp.setVisibility(View.VISIBLE);
                seekBarEpNight.setVisibility(View.GONE);
            } else if (style == 1) {
                seekBarEp.setVisibility(View.GONE);
                seekBarEpNight.setVisibility(View.VISIBLE);
            }
        }
    }
}
