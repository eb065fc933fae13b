/*
 * Shows one book page as a bitmap in an image child, with an optional zoom patch laid over it and
 * a delayed busy spinner. blank() sets a fallback size and creates the image child and spinner.
 * The direction-taking setPage builds a fresh task in RenderPage. That task fetches the bitmap
 * from the shared BitmapManager while holding its lock, then on the UI thread may draw a title and
 * page number, shows the bitmap and notifies the load handler. addZoomView and removeZoomView run
 * a second task that asks the same manager for a bitmap sized to the view's current bounds.
 */
package com.elnoren.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.phone.R;
import com.elnoren.util.BaseDisplayUtil;

public class PageView extends ViewGroup {
	private static final String TAG = "PageView";
    private static final int HIGHLIGHT_COLOR = 0x805555FF;
    private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
    private static final int LINK_COLOR = 0x80FFCC88;
    /**
     * Milliseconds before a newly created spinner becomes visible, so renders that finish sooner
     * never show it.
     */
    protected static final int PROGRESS_DIALOG_DELAY = 200;
    protected final Context mContext;
    protected final Handler mHandler = new Handler();
    private Point mParentSize;
    /**
     * Written by the background render task and read back in onPostExecute and by the bitmap
     * overload of setPage.
     */
    protected Bitmap mEntireBm;
    /**
     * A new task is built for every direction-based setPage, because an AsyncTask can execute only
     * once; blank() and clear() cancel it.
     */
    protected AsyncTask<Void,Void,Integer> mDrawEntire;
    protected int      mPageNumber;
    protected int      mPageType;
    protected Point mSize;   // Size of page at minimum zoom
    protected float    mSourceScale;
    protected ImageView mEntire; // Image rendered at minimum zoom
    protected ProgressBar mBusyIndicator;
    
    /**
     * Receives message 0 once a direction-0 render has been shown.
     */
    protected ReaderViewEx.LoadHandler mLoadHandler;
    
    /**
     * Preferred fallback size for blank(); mParentSize is used only when this is null.
     */
    private Point mInitImgSize;
    
    /**
     * Screen size set by setScreenWH; onLayout uses it to keep the spinner centred in the visible
     * area of a page taller or wider than the screen.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    
	protected boolean mUsingHardwareAcceleration;
	
	/**
	 * Both render tasks synchronize on this object, so page fetches and zoom fetches never
	 * overlap.
	 */
	protected BitmapManager bmManager;
	
	private AsyncTask<PatchInfo,Void,PatchInfo> mDrawPatch;
	private Rect mPatchArea;
	private ImageView mPatch;
    private Point mPatchViewSize; // View size on the basis of which the patch was created
    private Bitmap mEntireBmScale;
    /**
     * Size of the last zoom bitmap, or null when no zoom is active; addZoomView compares the view
     * bounds against it instead of mSize.
     */
    protected Point mSizeScale;
	private RectF[] mSearchBoxes;
	private View mSearchView;
	protected boolean mIsBlank;
	private boolean mHighlightLinks;
	protected Point mImgSize;
	/**
	 * Width of the view for which a zoom patch is loading, zero when none is; addZoomView uses it
	 * to reject repeated requests.
	 */
	private int mLoadingImgWidth;
	
	/**
	 * Only at 1.0 does onLayout size the image child to the bitmap instead of to the view.
	 */
	private float mScale = 1.0f;
	
	public boolean mPageLoaded;

	//判断是不是都计算完成
	private boolean mIsDoneCalculatingPages;

	private boolean mIsDoneCalc;

	
	/**
	 * Sent as arg2 of the load message for book types 101 and 102.
	 */
	protected int mEpubPageNo;

	protected int mBookType;
	protected BookPagesInfo mEpubBpi;

	/**
	 * When non-null, a direction-0 render asks the manager for the page by this record instead of
	 * its current page.
	 */
	protected BookPagesInfo mBookpi;
	
    public void setmBookpi(BookPagesInfo mBookpi) {
		this.mBookpi = mBookpi;
	}

	/**
	 * Creates no child views; blank() or the bitmap overload of setPage must create mEntire before
	 * a rendered page is posted.
	 */
	public PageView(Context c, BitmapManager manager, Point parentSize, Point initImgSize, ReaderViewEx.LoadHandler lHandler) {
        super(c);
        this.bmManager = manager;
        mContext = c;
        mParentSize = parentSize;
        mInitImgSize = initImgSize;

        mUsingHardwareAcceleration = false;
        mImgSize = new Point(0, 0);
        mLoadingImgWidth = 0;
        mLoadHandler = lHandler;
        mPageLoaded = false;
        mIsDoneCalculatingPages =false;
        mIsDoneCalc = false;
    }

    /**
     * Cancels any render in flight and empties both image children, keeping the views for reuse.
     * Unlike RenderPage's spinner, the one created here is visible at once.
     */
    public void blank(int page) {
        if (mDrawEntire != null) {
            mDrawEntire.cancel(true);
            mDrawEntire = null;
        }
        mIsBlank = true;
        
        if (mSize == null) {
        	if (mInitImgSize != null) {
        	    mSize = mInitImgSize;
        	} else {
        	    mSize = mParentSize;
        	}
        }
        
        if (mEntire != null) {
        	mEntire.setImageBitmap(null);
        }
        if (mPatch != null) {
        	mPatch.setImageBitmap(null);
        }
        
        if (mEntire == null) {
        	mEntire = new OpaqueImageView(mContext);
            mEntire.setAdjustViewBounds(true);
            mEntire.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mEntire);
        }
        
        if (mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(mContext);
            mBusyIndicator.setIndeterminate(true);
            mBusyIndicator.setBackgroundResource(R.drawable.busy);
            addView(mBusyIndicator);
        }
        
    }
    
    /**
     * Static, so every PageView shares it; it is only updated when the manager's status allows
     * cursor navigation.
     */
    protected static int mLastPageDirection = 0; // 上次的页面的滑动方向
    
    /**
     * 设置当前页的展示
     */
    public void setPage(final int pageType, final int pageNum, Point size, final int pageDirection, boolean isDoneCalcPage) {
    	// Clearing mEntireBm before rendering lets the retry loop fetch by PageInfo whenever the
    	// direction-specific call yields nothing. RenderPage must run before execute because it
    	// creates the task.
    	Log.d(TAG, "setPage...");
        
        if (size != null) {
            mSize = size;
        }
        mPageLoaded = true;
        mIsBlank = false;
        
        mPageType = pageType;
        mPageNumber = pageNum;
        
        if (mUsingHardwareAcceleration) {
        	mEntire.setImageBitmap(null);
        }
        
        mEntireBm = null;
        RenderPage(pageType, pageNum, size, pageDirection, isDoneCalcPage);
        mDrawEntire.execute();
        requestLayout();
    }

    /**
     * 绘制页面
     * @param pageDirection  页面的滑动方向
     */
    protected void RenderPage(final int pageType, 
                                final int pageNum, Point size, final int pageDirection, boolean isDoneCalcPage) {
    		// The background part only sets fields and returns a constant; all view changes wait
    		// for onPostExecute on the UI thread.
    		mDrawEntire = new AsyncTask<Void,Void,Integer>() {
	        @Override
	        protected Integer doInBackground(Void... v) {
	            PageInfo pi = new PageInfo();
	            pi.pageType = pageType;
	            pi.pageNo = pageNum;
	            synchronized (bmManager) {
	            	// Book types 101 and 102 move the manager's page cursor; other types go
	            	// straight to the PageInfo lookup below.
	            	if(mBookType == 101 || mBookType == 102) {
	            		int curStatus = 0;
	            		curStatus = bmManager.getStatus();

	            		// With status 1 or 3 the cursor is not moved and mLastPageDirection is
	            		// left unchanged.
	            		if(curStatus != 1 && curStatus != 3) {
	            			if(pageDirection == 0) {
	            				if(mBookpi != null) {
	            					mEntireBm = bmManager.getPageByRecord(mBookpi);
	            				}else {
	            					mEntireBm = bmManager.getCurrentPage();
	            				}
	            			}
	            			else if(pageDirection == 1) {
	            				// 上次滑动方向和此次滑动方向不同，导致缓存准备3个缓存页的同步机会下降为0，此时需要同步3个页面
	            				if(mLastPageDirection == -1) {
	            					// With a previous direction of -1 and a current one of 1,
	            					// getNextPage runs three times in all, and only the third
	            					// result is shown.
	            					bmManager.getNextPage();
	            					bmManager.getNextPage();
	            				}
	            				mEntireBm = bmManager.getNextPage();
	            			} else if(pageDirection == -1) {
	            				if(mLastPageDirection == 1) {
	            					bmManager.getPrevPage();
	            					bmManager.getPrevPage();
	            				}
	            				mEntireBm = bmManager.getPrevPage();
	            			}
	            			
	            			mLastPageDirection = pageDirection;
	            		}
	            	}
	            	
	                // i++ < 3 passes for i = 0, 1, 2, so at most three attempts are made, stopping
	                // at the first non-null bitmap.
	                if (mEntireBm == null) {
	                    int i = 0;
	                    while (i++ < 3)
	                    {
	                    	mEntireBm = bmManager.getBitmap(pi);
	                        if (mEntireBm != null) 
	                            break;
	                   }
	                }
	            }
	            
	            if (mEntireBm != null) {
	                // mSize may be the same Point object as the size passed to setPage or as
	                // mInitImgSize or mParentSize, so those objects take the bitmap's dimensions
	                // too.
	                mSize.x = mEntireBm.getWidth();
	                mSize.y = mEntireBm.getHeight();
	                mImgSize.x = mSize.x;
	                mImgSize.y = mSize.y;
	            }
	            
	            return 0;
	        }
    
	        @Override
	        protected void onPreExecute() {
	        	// Creates a spinner only when none exists, which is the case after any completed
	        	// render because onPostExecute removes it.
	        	if (mBusyIndicator == null) {
		        	mBusyIndicator = new ProgressBar(mContext);
		            mBusyIndicator.setIndeterminate(true);
		            mBusyIndicator.setBackgroundResource(R.drawable.busy);
		            addView(mBusyIndicator);
		            mBusyIndicator.setVisibility(INVISIBLE);
		            mHandler.postDelayed(new Runnable() {
		                public void run() {
		                    // The check covers a render that finishes within the delay, since
		                    // onPostExecute has then already removed the spinner.
		                    if (mBusyIndicator != null)
		                        mBusyIndicator.setVisibility(VISIBLE);
		                }
		            }, PROGRESS_DIALOG_DELAY);
	        	}
	        }
	        
	        @Override
	        protected void onPostExecute(Integer result) {
	        	removeView(mBusyIndicator);
	            mBusyIndicator = null;
	            
	            // The type is read from the manager, not from mBookType. A Canvas needs a mutable
	            // bitmap, so the header and footer are drawn on a mutable ARGB_8888 copy, which
	            // then replaces the fetched bitmap.
	            if (mEntireBm != null && bmManager.getBookType() == 101) {
        	        Bitmap newBitmap = mEntireBm.copy(Bitmap.Config.ARGB_8888, true);
        	        showTitle(newBitmap);
        	        showPageNo(newBitmap);
        	        mEntireBm = newBitmap;
	        	}
	        	
	        	mEntire.setImageBitmap(mEntireBm);

	        	// 发送消息给ReaderView，页面加载完毕以后进行后续处理
                if (pageDirection == 0) {
                    Message msg = mLoadHandler.obtainMessage(0);
                    msg.arg1 = mPageType;
                    if(mBookType == 102 || mBookType == 101) {
                        msg.arg2 = mEpubPageNo;
                    } else {
                        msg.arg2 = mPageNumber;
                    }
                    msg.obj = mEpubBpi;
                    msg.sendToTarget();
                }

                invalidate();

	        }
    	};
   }
    
    /**
     * Synchronous path for a bitmap the caller already has. It creates the image child if needed
     * but no spinner, and sends no load message.
     */
    public void setPage(int pageType, int pageNum, Point size, Bitmap bitmap) {
        
        if (size != null) {
            mSize = size;
        }
        mPageLoaded = true;
        mIsBlank = false;
        
        mPageType = pageType;
        mPageNumber = pageNum;
        
        if (mEntire == null) {
        	mEntire = new OpaqueImageView(mContext);
            mEntire.setAdjustViewBounds(true);
            mEntire.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mEntire);
        }

        if (mUsingHardwareAcceleration) {
        	mEntire.setImageBitmap(null);
            mEntireBm = null;
        }
                
        mEntireBm = bitmap;
        
        // As in the render task, mSize may be the caller's Point, which is overwritten here.
        if (mEntireBm != null) {
            mSize.x = mEntireBm.getWidth();
            mSize.y = mEntireBm.getHeight();
            mImgSize.x = mSize.x;
            mImgSize.y = mSize.y;
        }
        
        if (mEntireBm != null && bmManager.getBookType() == 101) {
            Bitmap newBitmap = mEntireBm.copy(Bitmap.Config.ARGB_8888, true);
            showTitle(newBitmap);
            showPageNo(newBitmap);
            mEntireBm = newBitmap;
        }
        
        mEntire.setImageBitmap(mEntireBm);
        
        invalidate();
        requestLayout();
    }
    
	/**
	 * Header and footer offsets in dp, converted with BaseDisplayUtil.dp2px when drawing.
	 */
	private int headerMarginTop = 20;
	private int footerMarginBottom = 13;
	private int marginLeft = 8;
	private boolean hasTopLine = true;
	private int titleColor = Color.DKGRAY;
	private Typeface titleTypeface = Typeface.DEFAULT;
	/**
	 * Text is centre-aligned at half the bitmap width. The baseline is headerMarginTop dp plus
	 * half the font height, and the optional rule lies 10 dp below the baseline, one pixel high
	 * and inset marginLeft dp on each side.
	 */
	private void showTitle(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		
		// set title paint
		Paint paintName = new Paint();
		setTextPaint(paintName);
		paintName.setTypeface(titleTypeface);

		int fontHeight = measureTextHeight(paintName);
		
		// draw title and top line
		int nameY = BaseDisplayUtil.dp2px(mContext, headerMarginTop) + fontHeight / 2;
		canvas.drawText(bmManager.getBookName(), bitmap.getWidth()/2, nameY, paintName);
		if (hasTopLine) {
			Paint paintLine = new Paint();
			setLinePaint(paintLine);
			int lineY = nameY + BaseDisplayUtil.dp2px(mContext, 10);
			canvas.drawRect(BaseDisplayUtil.dp2px(mContext, (float) marginLeft),
					lineY, bitmap.getWidth() - BaseDisplayUtil.dp2px(mContext, (float) marginLeft), lineY + 1, 
					paintLine);
		}
	}
	
	/**
	 * Takes effect for pages drawn afterwards; titleColor also colours the page number.
	 */
	public void setPageStyle(final boolean hasTopLine, final int titleColor, final Typeface typeface) {
		PageView.this.hasTopLine = hasTopLine;
		PageView.this.titleColor = titleColor;
		PageView.this.titleTypeface = typeface;
	}
	
	/**
	 * Draws "page/total", for example "5/120" for mPageNumber 5 of 120, centred footerMarginBottom
	 * dp above the bottom edge. Nothing is drawn while the manager reports zero or fewer pages.
	 */
	private void showPageNo(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		setTextPaint(paint);
		if (bmManager.getAllPageNum() > 0) {
			canvas.drawText(getPage() + "/" + bmManager.getAllPageNum(), bitmap.getWidth()/2, bitmap.getHeight() - BaseDisplayUtil.dp2px(mContext, (float) footerMarginBottom), paint);
		}
	}
	
	private void setTextPaint(Paint paint) {
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextAlign(Paint.Align.CENTER); 
		paint.setTextSize(BaseDisplayUtil.dp2px(mContext, 15));
		paint.setColor(titleColor);
		paint.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * The rule is drawn as a filled rectangle, so its one-pixel height sets its thickness.
	 */
	private void setLinePaint(Paint paint) {
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
		paint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
		paint.setStrokeWidth(1f);                 
		paint.setColor(Color.GRAY);
	}
	
	/**
	 * @Description: measure text height
	 */
	private int measureTextHeight(Paint paint) {
		// Ascent is negative, so descent minus ascent gives the full height. For example, ascent
		// -14 and descent 4 give 18 + 1 = 19.
		return (int) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent) + 1;
	}

    @Override
    protected void onMeasure(int parentWidth, int parentHeight) {
        int x, y;
        switch(MeasureSpec.getMode(parentWidth)) {
        case MeasureSpec.UNSPECIFIED:
            x = mSize.x;
            break;
        default:
            x = MeasureSpec.getSize(parentWidth);
        }
        switch(MeasureSpec.getMode(parentHeight)) {
        case MeasureSpec.UNSPECIFIED:
            y = mSize.y;
            break;
        default:
            y = MeasureSpec.getSize(parentHeight);
        }

        setMeasuredDimension(x, y);
        
        if (mBusyIndicator != null) {
            mBusyIndicator.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int h = b-t;
        
        if (mEntire != null) {
            int ew = w;
            int eh = h;
            if (mScale == 1.0f && mImgSize != null && mImgSize.x > 0) {
                if (mImgSize.x != w) {
                    ew = mImgSize.x;
                }
            }
            if (mScale == 1.0f && mImgSize != null && mImgSize.y > 0) {
                if (mImgSize.y != h) {
                    eh = mImgSize.y;
                }
            }
            mEntire.layout(0, 0, ew, eh);
        }
        
        if (mPatch != null)
			mPatch.layout(0, 0, w, h);
        
        if (mBusyIndicator != null) {
            int bw = mBusyIndicator.getMeasuredWidth();
            int bh = mBusyIndicator.getMeasuredHeight();
            int vw = w;
            int vh = h;
            // The spinner is centred within the smaller of the view and the screen. With a
            // 1080x3000 view, a 1080x1920 screen and a 96x96 spinner, it lands at left (1080-96)/2
            // = 492 and top (1920-96)/2 = 912. This relies on setScreenWH having been called.
            if (w > mScreenWidth) {
            	vw = mScreenWidth;
            }
            if (h > mScreenHeight) {
            	vh = mScreenHeight;
            }
            int left = (vw - bw) / 2;
            int right = left + bw;
            int top = (vh - bh) / 2;
            int bottom = top + bh;
            mBusyIndicator.layout(left, top, right, bottom);
        }
    }

	/**
	 * Returns -1 when the view has no area. It returns 0 when a width or height already matches
	 * the current image size, meaning no patch is needed, and also when a patch task has started.
	 * It returns -2 when a patch for this same width is still loading.
	 */
	public int addZoomView() {
        final Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
        if (viewArea.width() <= 0 || viewArea.height() <= 0) {
        	return -1;
        }
        
        Point imgSize = mSizeScale==null?mSize:mSizeScale;
        if (viewArea.width() == imgSize.x || viewArea.height() == imgSize.y) {
        	return 0;
        }
        
        if (mLoadingImgWidth > 0 && mLoadingImgWidth == viewArea.width()) {
        	return -2;
        }
        
		// onPostExecute is skipped for a cancelled task, so mLoadingImgWidth is reset only by the
		// assignment below, before the new task runs.
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		
		if (mPatch == null) {
			mPatch = new OpaqueImageView(mContext);
			mPatch.setAdjustViewBounds(true);
			mPatch.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mPatch);
		} else {
			mPatch.setImageBitmap(null);
		}
        
		if (mEntireBmScale != null && !mEntireBmScale.isRecycled()) {
			mEntireBmScale.recycle();
			mEntireBmScale = null;
		}

        mDrawPatch = new AsyncTask<PatchInfo,Void,PatchInfo>() {

            @Override
            protected PatchInfo doInBackground(
                    PatchInfo... v) {
                
                synchronized (bmManager) 
                {
                    if (bmManager != null) 
                    {
                         PageInfo pi = new PageInfo();
                         pi.pageType = mPageType;
                         pi.pageNo =  mPageNumber;                    
                         
                    	 try {
                         	// The requested size is the view's current bounds. On
                         	// OutOfMemoryError, bm keeps the value it had in the PatchInfo.
                         	v[0].bm = bmManager.getZoomBitmap(pi, v[0].patchArea.width(), v[0].patchArea.height());
                         } catch (OutOfMemoryError e) {
                         	Log.d("test1", "OutOfMemoryError");
                         }
                         
                         // Recording the new size makes a later addZoomView call at these bounds
                         // return 0 without reloading.
                         if (v[0].bm != null) {
                         	if (mSizeScale == null) {
                         		mSizeScale = new Point(0, 0);
                         	}
                         	
                         	mSizeScale.x = v[0].bm.getWidth();
                         	mSizeScale.y = v[0].bm.getHeight();
                         }
                     }
                }
                
                return v[0];
            }

            @Override
            protected void onPostExecute(PatchInfo v) {
            	// AsyncTask skips onPostExecute for a cancelled task, so a cancelled task does
            	// not clear mLoadingImgWidth here.
            	mLoadingImgWidth = 0;
            	
            	mPatchViewSize = v.patchViewSize;
            	mPatchArea = v.patchArea;
				mPatch.setImageBitmap(v.bm);
            	invalidate();
            }

        };
		
		// Set before execute, so calls made while this patch loads at the same width return -2.
		mLoadingImgWidth = viewArea.width();
        mDrawPatch.execute(new PatchInfo(mEntireBmScale, null, viewArea));
        
        return 0;
    }
    
    /**
     * Afterwards addZoomView compares the view against mSize again and builds a patch from
     * scratch.
     */
    public void removeZoomView() {
        if (mDrawPatch != null) {
            mDrawPatch.cancel(true);
            mDrawPatch = null;
        }
        
        mSizeScale = null;
        mLoadingImgWidth = 0;
    	mPatchViewSize = null;
    	mPatchArea = null;
		
		if (mPatch != null) {
			mPatch.setImageBitmap(null);
		}
		
        if (mEntireBmScale != null && !mEntireBmScale.isRecycled()) {
        	mEntireBmScale.recycle();
        	mEntireBmScale = null;
        }
    }
	
	public int getPage()
	{
		return mPageNumber;
	}
	
	public Point getImgSize() {
		return mImgSize;
	}
	
	/**
	 * Stops any pending render and recycles the displayed bitmap; setPage must run again before
	 * the page can be shown.
	 */
	public void clear() {
		
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		if (mEntireBm != null && !mEntireBm.isRecycled()) {
			mEntireBm.recycle();
			mEntireBm = null;
		}
	}
	
    /**
     * Any value other than 1.0 makes onLayout stretch the image child to the view bounds.
     */
    public void setScale(float scale) {
    	mScale = scale;
    }
    
    public void setScreenWH(int sW, int sH) {
    	mScreenWidth = sW;
    	mScreenHeight = sH;
    }
    
    public void setBookType(int bookType) {
        this.mBookType = bookType;
    }
    
    public void setEpubBpi(BookPagesInfo bpi) {
        this.mEpubBpi = bpi;
    }
    
    public void setDoneCalculatingPages(boolean done) {
        this.mIsDoneCalculatingPages = done;
    }
    
    public void setDoneCalc(boolean done) {
        this.mIsDoneCalc = done;
    }
    
    public BookPagesInfo getEpubBpi() {
    	return mEpubBpi;
    }
    
    public int getEpubPageNo() {
    	return mEpubPageNo;
    }
    
    /**
     * 得到当前页面pageview的bitmap
     */
    public Bitmap getBitmap() {
    	Bitmap bitmap = null;
        if(mEntire !=null)
        {
       	 mEntire.setDrawingCacheEnabled(true);
            bitmap=Bitmap.createBitmap(mEntire.getDrawingCache());
            mEntire.setDrawingCacheEnabled(false);
        }
 	    return bitmap;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }
}
