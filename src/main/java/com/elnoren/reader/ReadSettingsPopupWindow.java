/*
 * Shows a reader settings popup with font zoom buttons, a normal or night theme choice, a
 * page-turn mode list, a screen-off timeout list and a brightness seek bar, and it passes each
 * choice to a ReaderViewActionListener. The host first pushes current values through the setters,
 * which only store ints. initViews, an override of the base class hook, then builds the views and
 * applies those ints to button images, adapter selections and seek bar progress. The listener must
 * be set before any control fires, because no handler checks it for null. Zoom, theme and
 * screen-off choices close the popup, while page-mode and brightness changes leave it open.
 */
package com.elnoren.reader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elnoren.util.Util;

public class ReadSettingsPopupWindow extends PopupWindowBar {

    /**
     * Brightness alpha from the host. The seek bar shows 200 minus this value, so alpha 0 shows
     * progress 200 and alpha 200 shows 0.
     */
    private int mAlpha = 0;
    /**
     * In initViews, 1 marks the night button as selected; any other value marks normal.
     */
    private int mReadMode = 0;
    /**
     * Screen-off value. Values 0 to 3 equal list rows 0 to 3, and 100 maps to row 4.
     */
    private int mScreenCloseMode = 0;
    /**
     * In initViews, -1 disables zoom-out and 1 disables zoom-in; any other value disables neither.
     */
    private int mZoomBtnEnable = 0;
    /**
     * Page-turn mode. Mode 1 shows as list row 0 and mode 0 as row 1; the page-mode click handler
     * overwrites it when the mode changes.
     */
    private int mState;

    private QuickAction mQACategory;
    private QuickAction mQABookmark;
    private QuickAction mQASetting;

    // 字体缩放按钮
    private ImageButton mEpubZoomInBtn;
    private ImageButton mEpubZoomOutBtn;

    private ImageButton mReadModeNormalBtn;
    private ImageButton mReadModeNightBtn;

    private ListView mPageModeLv;
    private ListView mScreenCloseModeLv;

    private SeekBar mSeekBarLightness;

    // 字体大小调整
    private LinearLayout mLayoutTextSizeView;

    /**
     * Receives every user choice from this popup and is dereferenced without a check.
     */
    private ReaderViewActionListener actionListener;

    // 屏幕亮度调整容器
    private LinearLayout mLayoutLightAdjuestView;

    // 阅读方式View
    private LinearLayout mLayoutReadModeView;

    // 翻页方式标题
    private LinearLayout mLayoutPageModeTitleView;

    // 翻页方式子项view
    private LinearLayout mLayoutPageModeSubView;

    // 关屏时间标题
    private LinearLayout mLayoutScreenCloseTitleView;

    // 关屏时间子项view
    private LinearLayout mLayoutScreenCloseSubView;

    private Context mContext;

    private PageModeAdapter mPageModeAdapter;
    private ScreenCloseModeAdapter mSCModeAdapter;

    /**
     * Both list adapters are created here, so initViews can attach them and set their selected
     * rows before any list is shown.
     */
    public ReadSettingsPopupWindow(Context context, View v, View contentView) {
        super(v, contentView);
        this.mContext = context;
        setMode(1);
        setOffsetY(20);
        mPageModeAdapter = new PageModeAdapter(mContext);
        mSCModeAdapter = new ScreenCloseModeAdapter(mContext);
    }

    @Override
    protected void initViews() {
        // Base setup runs before the lookups below, which all search mPopubView from the base
        // class.
        super.initViews();

        //放大字体按钮
        mEpubZoomInBtn = (ImageButton) mPopubView.findViewById(com.elnoren.reader.phone.R.id.btn_zoom_in);
        // Both zoom buttons share the touch listener that darkens them while pressed.
        mEpubZoomInBtn.setOnTouchListener(mTouchListener);
        mEpubZoomInBtn.setOnClickListener(mZoomInListener);

        //缩小字体按钮
        mEpubZoomOutBtn = (ImageButton) mPopubView.findViewById(com.elnoren.reader.phone.R.id.btn_zoom_out);
        mEpubZoomOutBtn.setOnTouchListener(mTouchListener);
        mEpubZoomOutBtn.setOnClickListener(mZoomOutListener);

        //文档主题 普通按钮
        mReadModeNormalBtn = (ImageButton) mPopubView.findViewById(com.elnoren.reader.phone.R.id.btn_rm_normal);
        mReadModeNormalBtn.setOnClickListener(mReadModeNormalListener);

        //文档主题 夜间按钮
        mReadModeNightBtn = (ImageButton) mPopubView.findViewById(com.elnoren.reader.phone.R.id.btn_rm_night);
        mReadModeNightBtn.setOnClickListener(mReadModeNightListener);

        // Only readMode 1 marks night; the default 0 and any other value mark normal.
        if (mReadMode == 1) {
            mReadModeNormalBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_normal);
            mReadModeNightBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_night_sel);
        } else {
            mReadModeNormalBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_normal_sel);
            mReadModeNightBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_night);
        }

        // 翻页方式
        mPageModeLv = (ListView) mPopubView.findViewById(com.elnoren.reader.phone.R.id.page_mode);
        mPageModeLv.setAdapter(mPageModeAdapter);
        mPageModeLv.setOnItemClickListener(mOnPageModeItemClickListener);

        // 关屏时间
        mScreenCloseModeLv = (ListView) mPopubView
                .findViewById(com.elnoren.reader.phone.R.id.screen_close_mode);
        mScreenCloseModeLv.setAdapter(mSCModeAdapter);
        mScreenCloseModeLv.setOnItemClickListener(mOnSCModeItemClickListener);

        //永不关屏的参数值(100)与其他关屏时段的参数值不连续，这里需要转化为列表位置
        if (mScreenCloseMode == 100) {
            mSCModeAdapter.setSelectedItem(4);
        } else {
            mSCModeAdapter.setSelectedItem(mScreenCloseMode);
        }

        // pm_title is fetched here for its click handler and again below as
        // mLayoutPageModeTitleView. Tapping it expands the page-mode rows and collapses the
        // screen-off rows.
        LinearLayout pageModeSubView = (LinearLayout) mPopubView.findViewById(com.elnoren.reader.phone.R.id.pm_title);
        pageModeSubView.setOnClickListener(mPageModeSubListener);

        LinearLayout screenCloseModeSubView = (LinearLayout) mPopubView.findViewById(com.elnoren.reader.phone.R.id.sc_title);
        screenCloseModeSubView.setOnClickListener(mScreenCloseSubListener);

        mLayoutTextSizeView = (LinearLayout) mPopubView
                .findViewById(com.elnoren.reader.phone.R.id.text_size_view);

        mLayoutLightAdjuestView = (LinearLayout) mPopubView
                .findViewById(com.elnoren.reader.phone.R.id.light_adjust_view);
        mLayoutReadModeView = (LinearLayout) mPopubView
                .findViewById(com.elnoren.reader.phone.R.id.read_mode_view);

        mLayoutPageModeTitleView = (LinearLayout) mPopubView.findViewById(com.elnoren.reader.phone.R.id.pm_title);
        mLayoutPageModeSubView = (LinearLayout) mPopubView.findViewById(com.elnoren.reader.phone.R.id.pm_sub);

        mLayoutScreenCloseTitleView = (LinearLayout) mPopubView.findViewById(com.elnoren.reader.phone.R.id.sc_title);
        mLayoutScreenCloseSubView = (LinearLayout) mPopubView.findViewById(com.elnoren.reader.phone.R.id.sc_sub);

        // Mode 1 selects row 0 and mode 0 selects row 1; any other value leaves the adapter's
        // selection as it was.
        if (mState == 1) {
            mPageModeAdapter.setSelectedItem(0);
        } else if (mState == 0) {
            mPageModeAdapter.setSelectedItem(1);
        }

        mSeekBarLightness = (SeekBar) mPopubView
                .findViewById(com.elnoren.reader.phone.R.id.sb_light_adjust);
        // For example, alpha 50 shows progress 150. The listener is attached after setProgress, so
        // this starting value is not reported to the host.
        mSeekBarLightness.setProgress(200 - mAlpha);
        mSeekBarLightness.setOnSeekBarChangeListener(mLightnessSBListener);
        // Only the disabled side is set here; the other button keeps the state it has from the
        // layout.
        if (mZoomBtnEnable == -1) {
            mEpubZoomOutBtn.setEnabled(false);
        } else if (mZoomBtnEnable == 1) {
            mEpubZoomInBtn.setEnabled(false);
        }
    }

    public void setReaderViewActionListener(ReaderViewActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * 设置翻页方式
     * @param pm
     */
    public void setPageMode(int pm) {
        // Stored only. initViews reads it to select a row, and the page-mode handler compares
        // against it, so a call after initViews does not move the list selection.
        mState = pm;
    }

    /**
     * 设置亮度
     * @param alpha
     */
    public void setLightnessValue(int alpha) {
        // Stored only; the seek bar reads it in initViews as 200 minus alpha.
        mAlpha = alpha;
    }

    /**
     * 设置关屏时间
     * @param screenCloseMode
     */
    public void setScreenCloseMode(int screenCloseMode) {
        // Stored only. Pass 0 to 3 or 100; initViews turns 100 into row 4 and uses any other value
        // directly as the row.
        mScreenCloseMode = screenCloseMode;
    }

    /**
     * 设置阅读模式
     */
    public void setReadMode(int readMode) {
        // Stored only. It sets the theme button images in initViews, and the theme handlers do not
        // update it.
        mReadMode = readMode;
    }

    /**
     * 设置放大缩小
     * @param enable
     */
    public void setZoomBtnEnable(int enable) {
        // Stored only; initViews reads -1 or 1 to disable one zoom button.
        mZoomBtnEnable = enable;
    }

    /**
     * 字体大小视图显示控制
     * @param vis
     */
    public void viewTextSizeView(int vis) {
        // Returns without doing anything until initViews has found the layout.
        if (null == mLayoutTextSizeView)
            return;
        switch (vis) {
            // 不可见
            case 0: {
                // Hiding the font size row also replaces the brightness row's layout params with
                // full width, wrap-content height and zero margins.
                mLayoutTextSizeView.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, 0, 0, 0);
                mLayoutLightAdjuestView.setLayoutParams(layoutParam);
            }
            break;
            // 可见
            case 1: {
                // Showing the row again does not restore the brightness row's earlier layout
                // params.
                mLayoutTextSizeView.setVisibility(View.VISIBLE);
            }
            break;
            // Any value other than 0 or 1 is ignored.
            default:
                break;
        }
    }

    // 适用于可动态设置的按钮
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On press, the background and the image are swapped for darker versions from Util. On
            // release or cancel, they are swapped for normal versions. Other actions, such as
            // move, change nothing.
            if (null != v) {
                if ((event.getAction()) == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundDrawable(Util.getDarkerDrawable(v
                            .getBackground()));
                    if (v instanceof ImageButton) {
                        ImageButton ibtn = (ImageButton) v;
                        ibtn.setImageDrawable(Util.getDarkerDrawable(ibtn
                                .getDrawable()));
                    }
                } else if ((event.getAction()) == MotionEvent.ACTION_UP
                        || (event.getAction()) == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundDrawable(Util.getNormalDrawable(v
                            .getBackground()));
                    if (v instanceof ImageButton) {
                        ImageButton ibtn = (ImageButton) v;
                        ibtn.setImageDrawable(Util.getNormalDrawable(ibtn
                                .getDrawable()));
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the button's click listener still
            // runs.
            return false;
        }
    };

    /**
     * Sends flag 1 to onActionZoom. A result of -1 disables this button. Zoom-out is re-enabled
     * after every zoom-in, and then the popup closes.
     */
    private View.OnClickListener mZoomInListener = new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            // 缩放
            int state = actionListener.onActionZoom(1);
            if(state==-1){
                btn.setEnabled(false);
            }
            mEpubZoomOutBtn.setEnabled(true);
            dismiss();
        }
    };
    /**
     * Works like zoom-in but sends flag 0. A result of -1 disables zoom-out, and zoom-in is always
     * re-enabled.
     */
    private View.OnClickListener mZoomOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            // 缩放
            int state = actionListener.onActionZoom(0);
            if(state==-1){
                btn.setEnabled(false);
            }
            mEpubZoomInBtn.setEnabled(true);
            dismiss();
        }
    };

    /**
     * Shows the page-mode rows with the screen-off title and hides the other two views, so only
     * one list is open at a time.
     */
    private View.OnClickListener mPageModeSubListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLayoutPageModeTitleView.setVisibility(View.GONE);
            mLayoutPageModeSubView.setVisibility(View.VISIBLE);
            mLayoutScreenCloseTitleView.setVisibility(View.VISIBLE);
            mLayoutScreenCloseSubView.setVisibility(View.GONE);
        }
    };

    /**
     * The opposite toggle: it opens the screen-off rows and collapses page mode back to its title.
     */
    private View.OnClickListener mScreenCloseSubListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLayoutScreenCloseTitleView.setVisibility(View.GONE);
            mLayoutScreenCloseSubView.setVisibility(View.VISIBLE);
            mLayoutPageModeTitleView.setVisibility(View.VISIBLE);
            mLayoutPageModeSubView.setVisibility(View.GONE);
        }
    };

    // 阅读主题 普通
    private View.OnClickListener mReadModeNormalListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mReadModeNormalBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_normal_sel);
            mReadModeNightBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_night);
            // The images are swapped before the host receives 0 for normal; then the popup closes.
            actionListener.onReadModeChange(0);
            dismiss();
        }
    };

    // 阅读主题 夜间
    private View.OnClickListener mReadModeNightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mReadModeNightBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_night_sel);
            mReadModeNormalBtn.setImageResource(com.elnoren.reader.phone.R.drawable.rm_normal);
            // Sends 1 for night, which matches the value initViews treats as night.
            actionListener.onReadModeChange(1);
            dismiss();
        }
    };

    // 翻页方式
    private AdapterView.OnItemClickListener mOnPageModeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            // The tapped row is highlighted even when the mode stays the same.
            mPageModeAdapter.setSelectedItem(position);
            mPageModeAdapter.notifyDataSetInvalidated();

            // The host is notified only when the tapped row differs from mState. mState is
            // updated after each notification, so later taps compare against the last mode chosen.
            boolean bChangeMode = false;
            // Rows and modes are crossed. Row 1 means a change when mState is 1, and row 0 when
            // mState is 0. For example, with mState 1 a tap on row 0 does nothing, and a tap on
            // row 1 switches to mode 0.
            if (position == 1) {
                if (mState == 1) {
                    bChangeMode = true;
                }
            } else if (position == 0) {
                if (mState == 0) {
                    bChangeMode = true;
                }
            }

            if (bChangeMode) {
                // Row 1 becomes mode 0 and row 0 becomes mode 1, the same mapping that initViews
                // uses.
                int pm = 0;
                if (position == 1) {
                    pm = 0;
                } else if(position == 0) {
                    pm = 1;
                }
                mState = pm;
                actionListener.onPageModeChange(pm);
            }
        }
    };

    // 关屏时间
    private AdapterView.OnItemClickListener mOnSCModeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            // The highlight is updated and the popup closes before the host is notified.
            mSCModeAdapter.setSelectedItem(position);
            mSCModeAdapter.notifyDataSetInvalidated();

            dismiss();

            // Rows 0 to 3 send their own index, and row 4 sends 100, the value initViews maps back
            // to row 4. Any other row sends nothing.
            switch (position) {
                case 0:
                {
                    actionListener
                            .onScreenCloseModeChange(0);
                }
                break;
                case 1: {
                    actionListener
                            .onScreenCloseModeChange(1);
                }
                break;
                case 2: {
                    actionListener
                            .onScreenCloseModeChange(2);
                }
                break;
                case 3: {
                    actionListener
                            .onScreenCloseModeChange(3);
                }
                break;
                case 4: {
                    // 永不关屏
                    actionListener
                            .onScreenCloseModeChange(100);
                }
                break;
                default:
                    break;
            }
        }
    };


    /**
     * Brightness changes go to the host during the drag, and one extra call marks the end of the
     * drag.
     */
    private SeekBar.OnSeekBarChangeListener mLightnessSBListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Sends the raw progress, not 200 minus progress. The fromUser flag is ignored, so a
            // change made in code would also be sent.
            actionListener.onLightnessValueChange(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Runs once when the drag ends, after the value updates above.
            actionListener.onLightnessChangeEnd();
        }
    };
}
