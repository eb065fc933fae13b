/*
 * Shows book pages as OpenGL meshes and animates a 3D page curl that taps, scroll gestures and
 * touch moves drive. Four CurlMesh objects fill the left, right, curling and background roles.
 * startCurl and onDrawFrame swap the curl mesh with the left or right mesh, so each field names a
 * role rather than a fixed object. A BitmapProvider supplies page bitmaps, margins and sizes, and
 * it receives progress callbacks. It must be set before the renderer reports a page size, because
 * onPageSizeChanged calls it with no null check. Zoom and pan state is kept here and pushed to the
 * renderer on each change.
 */
package com.elnoren.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.elnoren.reader.document.BitmapInfo;
import com.elnoren.reader.document.BookPagesInfo;

/**
 * This class implements all the needed interfaces for showing a 3D curling
 * effect. It can be used like any other view.
 */
public class CurlView extends GLSurfaceView implements CurlRenderer.Observer {
  /**
   * Values accepted by setViewMode. In one-page mode a left curl is drawn over the right page
   * rectangle instead of the left one.
   */
  public static final int SHOW_ONE_PAGE = 1;
  public static final int SHOW_TWO_PAGES = 2;

  /**
   * Upper bound checked before each 0.02 step in onScale, so the zoom may end up to one step above
   * this value.
   */
  private static float MAX_ZOOMVALUE = 2.0f;

  /**
   * Used both as the page argument of startCurl and as mAnimationTargetEvent, which tells
   * onDrawFrame which role the curl mesh takes when the animation ends.
   */
  private static final int SET_CURL_TO_LEFT = 1;
  private static final int SET_CURL_TO_RIGHT = 2;

  /**
   * Values of mCurlState and mCurlDirectX. CURL_NONE means no curl is in progress.
   */
  private static final int CURL_LEFT = 1;
  private static final int CURL_RIGHT = 2;
  private static final int CURL_NONE = 0;

  private CurlRenderer mRenderer;

  private boolean mRenderLeftPage = false;
  private boolean mAllowLastPageCurl = true;

  /**
   * These references are exchanged while pages turn, so the object behind mPageLeft at one moment
   * may be mPageCurl the next.
   */
  private CurlMesh mPageLeft;
  private CurlMesh mPageRight;
  private CurlMesh mPageCurl;
  private CurlMesh mPageBackground;

  /**
   * Bookmark bitmap handed to every page mesh through setBitmapBar in setPageParameters.
   */
  private Bitmap mBook_bg_mark;

  /**
   * Cached background bitmap; drawBackground fetches a new one only when this is null or the page
   * size has changed.
   */
  private BitmapInfo mBook_bg = null;

  private Bitmap mBmpNoteList;

  private Bitmap mBmpBookmarkList;

  private Bitmap mBmpCategory;

  private Bitmap mBmpSetting;

  private Bitmap mBmp_progressbar_point;

  /**
   * ARGB colours for the progress bar and for blank pages, copied into meshes by
   * setPageParameters.
   */
  private int mProgressbar_back = 0xffebebeb;

  private int mProgressbar_fore = 0xffefae5a;

  private int mBlankColor = 0xffffffff;

  /**
   * Progress shown on each page mesh; background meshes get -1 instead.
   */
  private int mProgressbar_value = 1;

  private int mProgressbar_max = 1;

  /**
   * Spacing passed with the right-hand toolbar bitmaps.
   */
  private int mSpace = 9;

  private int headerMarginTop = 20;

  private int footerMarginBottom = 13;

  private int headerfooterFontSize = 15;

  /**
   * Screen density read in init and passed to meshes for header and footer drawing.
   */
  private float mDensity = 1.0f;

  private BitmapProvider mBitmapProvider;

  private SizeChangedObserver mSizeChangedObserver;
  private int mViewMode = SHOW_ONE_PAGE;

  private double mBackFaceAlpha = 0.2;

  private int mCurlState = CURL_NONE;
  /**
   * Records the direction of the last curl started from onSingleTapScroll.
   */
  private int mCurlDirectX = CURL_NONE;
  /**
   * Adjusted when a turn completes or is cancelled and set by gotoPage; the shown code reads it
   * only in the out-of-memory log message.
   */
  private int mCurrentIndex = 1;

  /**
   * Stays -1 until onPageSizeChanged runs, and updateBitmaps does nothing while either value is
   * not positive.
   */
  private int mPageBitmapWidth = -1;
  private int mPageBitmapHeight = -1;

  /**
   * Visible offset of the zoomed page, clamped in onScale and onScroll and read through the
   * getters.
   */
  private int mMarginWidth = 0;
  private int mMarginHeight = 0;

  /**
   * Pan distance accumulated since zooming began; onScale clears it when the zoom falls back to 1.
   */
  private int mMarginX = 0;
  private int mMarginY = 0;

  /**
   * Defaults used only for the background mesh in init; setPageMeshMargin replaces them with the
   * provider's values.
   */
  private int mMarginLeft = 29;
  private int mMarginTop = 0;
  private int mPageMarginRight = 34;
  private int mMarginBottom = 0;

  /**
   * Anchor the curl direction is measured from. Its y is kept on the page's vertical span and its
   * x is moved to a page edge for taps and scrolls.
   */
  private PointF mDragStartPos = new PointF();

  /**
   * Latest pointer position in renderer coordinates, together with its pressure.
   */
  private PointerPosition mPointerPos = new PointerPosition();

  private PointF mCurlPos = new PointF();

  private PointF mCurlDir = new PointF();

  /**
   * Start time and length of the turn animation, in milliseconds.
   */
  private long mAnimationStartTime;
  private long mAnimationDurationTime = 300;

  private PointF mAnimationSource = new PointF();
  private PointF mAnimationTarget = new PointF();

  /**
   * Either SET_CURL_TO_LEFT or SET_CURL_TO_RIGHT, chosen by the setAnimationTarget overloads.
   */
  private int mAnimationTargetEvent;

  private boolean mAnimate = false;

  /**
   * When false, the pressure stored for every event is 0, so updateCurlPos uses the full curl
   * radius.
   */
  private boolean mEnableTouchPressure = false;

  /**
   * Result of canDragOver at touch-up. onDrawFrame changes mCurrentIndex at the end of an
   * animation only when this is true.
   */
  private boolean mCanDragOver = false;

  /**
   * Pan offsets sent to the renderer, clamped in onScroll to half the extra size of the zoomed
   * page.
   */
  private float mOffsetX = 0;

  private float mOffsetY = 0;

  private float mZoomValue = 1;

  /**
   * mTouchBegin and mTouchEnd feed canDragOver; mTouchScale is where a scale gesture began.
   */
  private PointF mTouchBegin = new PointF();
  private PointF mTouchEnd = new PointF();
  private PointF mTouchScale = new PointF();

  /**
   * Set by onPageSizeChanged so that drawBackground fetches a background for the new size.
   */
  private boolean mIsPageSizeChange = false;

  /**
   * Notified with the new size after every view size change.
   */
  public static interface SizeChangedObserver {
    public void onSizeChanged(int w, int h);
  }

  /**
   * Host-side source of page bitmaps, margins and book text, and receiver of animation, navigation
   * and bar messages.
   */
  public interface BitmapProvider {
    public BitmapInfo getNextBitmap();

    public BitmapInfo getPrevBitmap();

    public BitmapInfo getInitCurBitmap(String flag);

    public BitmapInfo getInitPrevBitmap(String flag);

    public BitmapInfo getInitNextBitmap(String flag);

    public boolean isCanNext();

    public boolean isCanPrev();

    public void clearCachePage(int index);

    public String getBookName();

    public BitmapInfo getBackgroundBitmap(int bmw, int bmh);

    public String getPageInfo();

    public void sendMessageViewBar();

    public void sendMessageViewBar(int nType);

    Bitmap getViewBitmap(int mSurfaceWidth, int mSurfaceHeight,
        float zoomValue);

    void setZoomEnd(boolean zoomEnd);

    void gotoPage(int pt, int pn, boolean showAnimation,
        BookPagesInfo bookPagesInfo);

    void gotoPage(int pt, int pn, int showAnimation,
        BookPagesInfo bookPagesInfo);

    void onRefreshViewFinish();

    void onAnimationStart(int index);

    void onAnimationFinish(int index, int state, boolean finish);

    Rect getPageMeshMargin();

    Rect getEpubMargin();

    int getEpubMarginLeft();

    int getEpubMarginRight();

    void sendMessageJumpPage(int x, int y);

    void showHint(int type, String flag);

    void setBackgroundColor(int color);

    void setScreenSize(int mSurfaceWidth, int mSurfaceHeight);

    void sendMessageLoading(int type);

    void curlAnimationBack(int state);

    void zoomEpubFont(int type);

    void refreshNotePosition(String flag);

    public boolean isEndPage();

    
    void refreshMesh();

  }

  /**
   * Constructor used for layout inflation; all set-up happens in init.
   */
  public CurlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);

  }

  /**
   * Initializes the renderer and the page meshes.
   * 
   * @param context
   *          Context to be used
   */
  private void init(Context context) {
    mDensity = context.getResources().getDisplayMetrics().density;
    mRenderer = new CurlRenderer(this);
    setRenderer(mRenderer);
    // Frames are drawn only on request. A running animation stays alive because each animated
    // frame calls updateCurlPos, which calls setCurlPos, which requests the next render.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    // The three page meshes are built with the same argument, so they can swap roles freely.
    int meshX = 20;

    mPageLeft = new CurlMesh(meshX);
    mPageRight = new CurlMesh(meshX);
    mPageCurl = new CurlMesh(meshX);
    // The left mesh draws its texture flipped and the right one does not; startCurl and
    // onDrawFrame set these flags again whenever meshes change roles.
    mPageLeft.setFlipTexture(true);
    mPageRight.setFlipTexture(false);

    // The background mesh receives its margins only here, from the field defaults;
    // onPageSizeChanged does not update them.
    mPageBackground = new CurlMesh(10);
    mPageBackground.setFlipTexture(false);
    mPageBackground.setPageMeshMargin(mMarginLeft, mMarginTop,
        mPageMarginRight, mMarginBottom);
  }

  /**
   * Applies one page style to all four meshes, so pages look the same whichever role they
   * currently hold.
   */
  public void setPageStyle(boolean isAudio, int mFrontcolor, Typeface typeface) {
    mPageLeft.setPageStyle(isAudio, mFrontcolor, typeface);
    mPageRight.setPageStyle(isAudio, mFrontcolor, typeface);
    mPageCurl.setPageStyle(isAudio, mFrontcolor, typeface);
    mPageBackground.setPageStyle(isAudio, mFrontcolor, typeface);
  }

  @Override
  public void onSurfaceCreated() {
    mPageLeft.resetTexture();
    mPageRight.resetTexture();
    mPageCurl.resetTexture();
    mPageBackground.resetTexture();
  }

  @Override
  public void onPageSizeChanged(int width, int height) {
    mPageBitmapWidth = width;
    mPageBitmapHeight = height;

    mBitmapProvider.setScreenSize(width, height);

    mPageLeft.setScreen(width + 1, height + 1);
    mPageRight.setScreen(width + 1, height + 1);
    mPageCurl.setScreen(width + 1, height + 1);

    setPageMeshMargin();
    mPageLeft.setPageMeshMargin(mMarginLeft, mMarginTop, mPageMarginRight,
        mMarginBottom);
    mPageRight.setPageMeshMargin(mMarginLeft, mMarginTop, mPageMarginRight,
        mMarginBottom);
    mPageCurl.setPageMeshMargin(mMarginLeft, mMarginTop, mPageMarginRight,
        mMarginBottom);
    // Forces drawBackground to replace the cached background even though one is already loaded.
    mIsPageSizeChange = true;

    if (mMarginLeft != 0 || mMarginTop != 0 || mPageMarginRight != 0
        || mMarginBottom != 0) {
      drawBackground();
    }
    updateBitmaps(0);
  }

  @Override
  public void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    requestRender();
    if (mSizeChangedObserver != null) {
      mSizeChangedObserver.onSizeChanged(w, h);
    }
  }

  @Override
  public void onDrawFrame() {
    if (mAnimate) {
      long currentTime = System.currentTimeMillis();
      if (currentTime >= mAnimationStartTime + mAnimationDurationTime) {
        // Captured before mCurlState is reset, because the provider needs the curl type that just
        // ended.
        int curType = mCurlState;
        // Used as-is when mAnimationTargetEvent matches neither event.
        int viewState = 1;

        // The curl ended on the right page, either as a cancelled forward turn or a completed
        // backward turn. The curl mesh becomes the right page, and the old right mesh is removed
        // and kept as the next curl mesh.
        if (mAnimationTargetEvent == SET_CURL_TO_RIGHT) {
          // Switch curled and right page
          CurlMesh right = mPageCurl;
          CurlMesh curl = mPageRight;
          right.setRect(mRenderer.getPageRect(2), true);
          right.setFlipTexture(false);
          right.reset();

          mRenderer.removeCurlMesh(curl);
          mPageCurl = curl;
          mPageRight = right;
          viewState = mPageRight.getViewState();

          // A completed backward turn, started as a left curl, moves one page back.
          if (mCurlState == CURL_LEFT && mCanDragOver) {
            mCurrentIndex--;
          }
        } else if (mAnimationTargetEvent == SET_CURL_TO_LEFT) {
          // Switch curled and left page
          CurlMesh left = mPageCurl;
          CurlMesh curl = mPageLeft;
          left.setRect(mRenderer.getPageRect(1), true);
          left.setFlipTexture(true);
          left.reset();

          mRenderer.removeCurlMesh(curl);

          // When left pages are not rendered, the new left mesh is also taken off the renderer so
          // it does not stay visible.
          if (!mRenderLeftPage) {
            mRenderer.removeCurlMesh(left);
          }

          mPageCurl = curl;
          mPageLeft = left;
          viewState = mPageLeft.getViewState();

          // A completed forward turn moves one page ahead.
          if (mCurlState == CURL_RIGHT && mCanDragOver) {
            mCurrentIndex++;
          }
        }

        // Clears the curl, draws the final state and reports the curl type, the new page's view
        // state and whether the turn went through.
        mCurlState = CURL_NONE;
        mAnimate = false;
        requestRender();
        mBitmapProvider.onAnimationFinish(curType, viewState, mCanDragOver);
      } else {
        // The pointer is interpolated from source to target with progress = sqrt(elapsed /
        // duration), so it moves fast at first and slows down. For example, 75 ms into 300 gives
        // sqrt(0.25) = 0.5, which puts it halfway.
        mPointerPos.mPos.set(mAnimationSource);
        float progress = (float) Math
            .sqrt((double) (currentTime - mAnimationStartTime)
                / mAnimationDurationTime);
        mPointerPos.mPos.x += (mAnimationTarget.x - mAnimationSource.x)
            * progress;
        mPointerPos.mPos.y += (mAnimationTarget.y - mAnimationSource.y)
            * progress;
        updateCurlPos(mPointerPos);
      }
    }
  }

  /**
   * @param allowLastPageCurl
   *          the allowLastPageCurl to set
   */
  public void setAllowLastPageCurl(boolean allowLastPageCurl) {
    // Read by isLastPage before a forward turn starts.
    mAllowLastPageCurl = allowLastPageCurl;
  }

  @Override
  public void setBackgroundColor(int color) {
    mRenderer.setBackgroundColor(color);
    requestRender();
  }

  /**
   * Setting a provider restarts the page count at 1.
   */
  public void setBitmapProvider(BitmapProvider bitmapProvider) {
    mBitmapProvider = bitmapProvider;
    mCurrentIndex = 1;
  }

  public void setPageBackFaceAlpha(double faceAlpha) {
    mBackFaceAlpha = faceAlpha;
  }

  /**
   * @param enableTouchPressure
   *          the mEnableTouchPressure to set
   */
  public void setEnableTouchPressure(boolean enableTouchPressure) {
    mEnableTouchPressure = enableTouchPressure;
  }

  public void setMargins(float left, float top, float right, float bottom) {
    mRenderer.setMargins(left, top, right, bottom);
  }

  /**
   * @param renderLeftPage
   *          the mRenderLeftPage to set
   */
  public void setRenderLeftPage(boolean renderLeftPage) {
    mRenderLeftPage = renderLeftPage;
  }

  public void setSizeChangedObserver(SizeChangedObserver observer) {
    mSizeChangedObserver = observer;
  }

  /**
   * Values other than SHOW_ONE_PAGE and SHOW_TWO_PAGES are ignored.
   */
  public void setViewMode(int viewMode) {
    switch (viewMode) {
      case SHOW_ONE_PAGE: {
        mViewMode = viewMode;
        mRenderer.setViewMode(SHOW_ONE_PAGE);
        return;
      }
      case SHOW_TWO_PAGES: {
        mViewMode = viewMode;
        mRenderer.setViewMode(SHOW_TWO_PAGES);
      }
    }
  }

  /**
   * Clamps the curl position into the page and turns the direction so that the curl line never
   * leaves the page through its top or bottom edge. It then normalises the direction and curls the
   * curl mesh; a zero-length direction leaves the mesh flat.
   */
  private void setCurlPos(PointF pos, PointF dir, double radius) {
    // Right curls, and left curls in one-page mode, are shaped against the right page rectangle.
    if (mCurlState == CURL_RIGHT
        || (mCurlState == CURL_LEFT && mViewMode == SHOW_ONE_PAGE)) {
      // Right side

      RectF rect = mRenderer.getPageRect(2);
      // A pointer at or past the right edge means nothing is curled yet, so the mesh is drawn
      // flat.
      if (pos.x >= rect.right) {
        mPageCurl.reset();
        requestRender();
        return;
      }

      if (pos.x < rect.left) {
        pos.x = rect.left;
      }
      // leftY is where the curl line, perpendicular to dir through pos, meets the page's left
      // edge. If that point falls outside the page, dir is rotated so the line passes through the
      // corner. Example: rect left 0, top 0, pos (100, 50), dir (1, -1) gives leftY = 50 + 100 /
      // -1 = -50, so dir becomes (50, -100) and the line runs through (0, 0).
      if (dir.y != 0) {
        float diffX = pos.x - rect.left;
        float leftY = pos.y + (dir.x * diffX / dir.y);

        if (dir.y < 0 && leftY < rect.top) {
          dir.x = pos.y - rect.top;
          dir.y = rect.left - pos.x;
        } else if (dir.y > 0 && leftY > rect.bottom) {
          dir.x = rect.bottom - pos.y;
          dir.y = pos.x - rect.left;
        }
      }
    } else if (mCurlState == CURL_LEFT) {
      // Left side
      RectF rect = mRenderer.getPageRect(1);
      // Mirror of the right-side rules for a left curl in two-page mode, measured against the left
      // page's right edge.
      if (pos.x <= rect.left) {
        mPageCurl.reset();
        requestRender();
        return;
      }

      if (pos.x > rect.right) {
        pos.x = rect.right;
      }
      if (dir.y != 0) {
        float diffX = pos.x - rect.right;
        float rightY = pos.y + (dir.x * diffX / dir.y);
        if (dir.y < 0 && rightY < rect.top) {
          dir.x = rect.top - pos.y;
          dir.y = pos.x - rect.right;
        } else if (dir.y > 0 && rightY > rect.bottom) {
          dir.x = pos.y - rect.bottom;
          dir.y = rect.right - pos.x;
        }
      }
    }

    // Normalises dir to unit length before handing it to the mesh.
    double dist = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
    if (dist != 0) {
      dir.x = (float) (dir.x / dist);
      dir.y = (float) (dir.y / dist);

      mPageCurl.curl(pos, dir, radius);
    } else {
      mPageCurl.reset();
    }

    requestRender();
  }

  /**
   * Prepares the meshes for a turn without animating it. It tells the provider, swaps the curl
   * mesh with the page being turned, loads the page revealed underneath, adds the meshes back to
   * the renderer and sets mCurlState.
   */
  private void startCurl(int page) {
    mBitmapProvider.onAnimationStart(page);

    switch (page) {

      // Left side curl
      case SET_CURL_TO_LEFT: {
        // The mesh that held the left page becomes the curling page and keeps its texture. The
        // freed curl mesh takes the left role and receives the provider's previous bitmap.
        removeAllCurlMesh();
        CurlMesh left = mPageLeft;
        mPageLeft = mPageCurl;
        mPageCurl = left;
        BitmapInfo bitmap;

        if (mBitmapProvider.isCanPrev()) {

          bitmap = mBitmapProvider.getPrevBitmap();
          int rt = setPageParameters(mPageLeft, bitmap, "L-curl");
          // A result of -1 is logged as out of memory. Cache page 1 is cleared and the bitmap set
          // once more, and that second result is not checked.
          if (rt == -1) { // out of memory: free the cache and retry
            mBitmapProvider.clearCachePage(1);
            setPageParameters(mPageLeft, bitmap, "L-curl-reset");
          }

          mPageLeft.setRect(mRenderer.getPageRect(1), true);
          mPageLeft.setFlipTexture(true);
          addCurlMesh(mPageLeft, true);
        }

        if (mBitmapProvider.isCanNext()) {
          mPageRight.setRect(mRenderer.getPageRect(2), true);
          addCurlMesh(mPageRight, false);
        }

        // In one-page mode the curling page lies over the right rectangle unflipped; in two-page
        // mode it lies over the left one, flipped.
        if (mViewMode == SHOW_ONE_PAGE) {
          mPageCurl.setRect(mRenderer.getPageRect(2), true);
          mPageCurl.setFlipTexture(false);
        } else {
          mPageCurl.setRect(mRenderer.getPageRect(1), true);
          mPageCurl.setFlipTexture(true);
        }
        addCurlMesh(mPageCurl, false);

        // Set last, because updateCurlPos and setCurlPos choose their geometry from this state.
        mCurlState = CURL_LEFT;
        break;
      }
      // Right side curl
      case SET_CURL_TO_RIGHT: {
        removeAllCurlMesh();
        // The current right page becomes the curling page. The freed curl mesh takes the right
        // role and receives the provider's next bitmap as the page underneath.
        CurlMesh right = mPageRight;
        mPageRight = mPageCurl;
        mPageCurl = right;
        BitmapInfo bitmap;

        if (mBitmapProvider.isCanPrev()) {
          mPageLeft.setRect(mRenderer.getPageRect(1), true);
          addCurlMesh(mPageLeft, true);
        }

        if (mBitmapProvider.isCanNext()) {
          bitmap = mBitmapProvider.getNextBitmap();

          int rt = setPageParameters(mPageRight, bitmap, "R-curl");
          if (rt == -1) { // out of memory: free the cache and retry
            mBitmapProvider.clearCachePage(2);
            setPageParameters(mPageRight, bitmap, "R-curl-reset");
          }

          mPageRight.setRect(mRenderer.getPageRect(2), true);
          mPageRight.setFlipTexture(false);
          addCurlMesh(mPageRight, false);
        }

        mPageCurl.setRect(mRenderer.getPageRect(2), true);
        mPageCurl.setFlipTexture(false);
        addCurlMesh(mPageCurl, false);

        mCurlState = CURL_RIGHT;
        break;
      }
    }
  }

  /**
   * Copies all decoration settings into a mesh, then sets its bitmap and returns the result of
   * setBitmap, where -1 is logged as out of memory. The "BG" flag skips the header, progress,
   * bookmark and back-face settings and hides the progress bar with -1. A null bitmap is still
   * passed to setBitmap and only logged.
   */
  private int setPageParameters(CurlMesh page, BitmapInfo bmp, String flag) {
    if (!flag.equals("BG")) {
      page.setPageInfo(mBitmapProvider.getBookName(),
          mBitmapProvider.getPageInfo());

      page.setProgressMax(mProgressbar_max);
      page.setProgressValue(mProgressbar_value);

      page.setBitmapBar(mBook_bg_mark);
      page.setBackFaceAlpha(mBackFaceAlpha);
    } else {
      page.setProgressValue(-1);
    }
    page.setEpubContentMargin(mBitmapProvider.getEpubMargin());
    page.setBitmapProgressBar(mProgressbar_fore, mProgressbar_back,
        mBmp_progressbar_point);
    page.setBlankPageColor(mBlankColor);
    page.setBitmapTopToolBarLeft(mBmpCategory);
    page.setBitmapTopToolBarRight(mBmpBookmarkList, mBmpNoteList, mBmpSetting,
        mSpace);
    page.setHearderFooterMargin(headerMarginTop, footerMarginBottom);
    page.setHearderFooterFontSize(headerfooterFontSize);
    page.setHearderFooterDensity(mDensity);

    int rt = page.setBitmap(bmp);
    if (rt == -1) {
      Log.w("load-Bitmap", "CurlView, flag =" + flag + ", rt =" + rt
          + ", update mesh OutOfMemoryError: index =" + mCurrentIndex);
    }

    if (bmp == null) {
      Log.w("load-Bitmap", "CurlView, flag =" + flag + ", bmp =null.");
    }
    return rt;
  }

  /**
   * Detaches the three page meshes. The background mesh stays with the renderer.
   */
  private void removeAllCurlMesh() {
    mRenderer.removeCurlMesh(mPageLeft);
    mRenderer.removeCurlMesh(mPageRight);
    mRenderer.removeCurlMesh(mPageCurl);
  }

  /**
   * Resets the mesh to flat before adding it. Left pages are added only when mRenderLeftPage is
   * set.
   */
  private void addCurlMesh(CurlMesh page, boolean isLeft) {
    page.reset();
    if (isLeft) {
      if (mRenderLeftPage) {
        mRenderer.addCurlMesh(page);
      }
    } else {
      mRenderer.addCurlMesh(page);
    }
  }

  /**
   * Reloads page bitmaps from the provider. Type 0 also removes the meshes from the renderer and
   * adds them back; any other type, which onRender uses, only refreshes textures and rectangles.
   * It does nothing until a provider and a positive page size exist.
   */
  private void updateBitmaps(int type) {
    if (mBitmapProvider == null || mPageBitmapWidth <= 0
        || mPageBitmapHeight <= 0) {
      return;
    }

    if (type == 0) {
      removeAllCurlMesh();
    }

    // Makes sure cache page 1 is cleared at most once per call, even if both pages hit
    // out-of-memory.
    boolean isRelease = false;

    if (mBitmapProvider.isCanNext()) {

      BitmapInfo bitmap = mBitmapProvider.getInitCurBitmap("R");
      int rt = setPageParameters(mPageRight, bitmap, "R");
      if (rt == -1) { // out of memory: free the cache and retry
        mBitmapProvider.clearCachePage(1);
        isRelease = true;
        setPageParameters(mPageRight, bitmap, "R");
      }
      mPageRight.setRect(mRenderer.getPageRect(2), true);
      if (type == 0) {
        addCurlMesh(mPageRight, false);
      }
    }

    if (mBitmapProvider.isCanPrev()) {

      BitmapInfo bitmap = mBitmapProvider.getInitPrevBitmap("L");
      int rt = setPageParameters(mPageLeft, bitmap, "L");
      if (rt == -1) { // out of memory: free the cache (once) and retry
        if (!isRelease) {
          mBitmapProvider.clearCachePage(1);
        }
        setPageParameters(mPageLeft, bitmap, "L");
      }
      mPageLeft.setRect(mRenderer.getPageRect(1), true);
      if (type == 0) {
        addCurlMesh(mPageLeft, true);
      }
    }

    // The curl mesh is reloaded only while a curl is in progress. Right curls and two-page left
    // curls go over the right rectangle; one-page left curls go over the left one.
    if (mCurlState > 0 && mBitmapProvider.isCanPrev()) {
      BitmapInfo bitmap = mBitmapProvider.getInitPrevBitmap("C");
      setPageParameters(mPageCurl, bitmap, "C");
      if (type == 0) {
        if (mCurlState == CURL_RIGHT
            || (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {
          mPageCurl.setRect(mRenderer.getPageRect(2), true);
        } else {
          mPageCurl.setRect(mRenderer.getPageRect(1), true);
        }
        addCurlMesh(mPageCurl, false);
      }
    }
  }

  /**
   * Refetches the background at the current page size when any mesh margin is non-zero. Unlike
   * drawBackground, it neither sets the mesh rectangle nor adds the mesh to the renderer.
   */
  public void updateBackground() {
    if (mMarginLeft != 0 || mMarginTop != 0 || mPageMarginRight != 0
        || mMarginBottom != 0) {
      mBook_bg = mBitmapProvider.getBackgroundBitmap(mPageBitmapWidth,
          mPageBitmapHeight);

      if (setPageParameters(mPageBackground, mBook_bg, "BG") == -1) {
        mBitmapProvider.clearCachePage(1);
        setPageParameters(mPageRight, mBook_bg, "BG");
      }
    }
  }

  /**
   * Turns a pointer position into a curl position, direction and radius, then hands them to
   * setCurlPos. The base radius is one eighth of the page width, scaled by (1 - pressure). For
   * example, an 800-wide page at pressure 0 gives a radius of 100 and a curl length of about 314.
   */
  private void updateCurlPos(PointerPosition pointerPos) {

    // Use current pressure to adjust how much curl we have
    double radius = mRenderer.getPageRect(2).width() / 8;
    radius *= Math.max(1.0f - pointerPos.mPressure, 0f);

    mCurlPos.set(pointerPos.mPos);

    if (mCurlState == CURL_RIGHT
        || (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {

      // The direction runs from the drag anchor to the pointer.
      mCurlDir.x = mCurlPos.x - mDragStartPos.x;
      mCurlDir.y = mCurlPos.y - mDragStartPos.y;
      float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x + mCurlDir.y
          * mCurlDir.y);

      float pageW = mRenderer.getPageRect(2).width();
      double curlLen = radius * Math.PI;
      // Long drags shorten the curl so that the page never reaches beyond two page widths. With
      // pageW 800 and curlLen about 314, a drag of 1400 exceeds 1286, so curlLen becomes 200 and
      // the radius about 63.7.
      if (dist > (pageW * 2 - curlLen)) {
        curlLen = Math.max(pageW * 2 - dist, 0);
        radius = curlLen / Math.PI;
      }

      // Once the drag is longer than the curl, the curl point is moved back toward the anchor by
      // half the excess. A drag of 514 against curlLen 314 moves it back by 100.
      if (dist >= curlLen) {

        double translate = (dist - curlLen) / 2;
        mCurlPos.x -= mCurlDir.x * translate / dist;
        mCurlPos.y -= mCurlDir.y * translate / dist;
      } else {

        // Short drags push the curl point forward by radius * sin(pi * sqrt(dist / curlLen)), so
        // the curl rises and falls smoothly as the drag grows.
        double angle = Math.PI * Math.sqrt(dist / curlLen);
        double translate = radius * Math.sin(angle);
        mCurlPos.x += mCurlDir.x * translate / dist;
        mCurlPos.y += mCurlDir.y * translate / dist;
      }

      setCurlPos(mCurlPos, mCurlDir, radius);

    } else if (mCurlState == CURL_LEFT) {

      // Get page rect to get sizes
      float pageX = mRenderer.getPageRect(2).left;
      // Limit the radius to the distance from the page's left edge
      radius = Math.max(Math.min(mCurlPos.x - pageX, radius), 0);
      // Calc curl midpoint x-coordinate
      float curlMidX = mCurlPos.x;
      float pageMaxX = mRenderer.getPageRect(2).right;
      // Pulls the curl midpoint left by its distance to the right edge or by the radius, whichever
      // is smaller.
      curlMidX -= Math.min(pageMaxX - curlMidX, radius);
      mCurlPos.x = curlMidX;

      mCurlDir.x = mCurlPos.x + mDragStartPos.x;
      mCurlDir.y = mCurlPos.y - mDragStartPos.y;
      setCurlPos(mCurlPos, mCurlDir, radius);
    }
  }

  /**
   * Fetches and installs the background mesh, but only when no background is cached yet or the
   * page size has changed since the last one.
   */
  private void drawBackground() {

    if (mBook_bg == null || mIsPageSizeChange) {

      mBook_bg = mBitmapProvider.getBackgroundBitmap(mPageBitmapWidth,
          mPageBitmapHeight);

      if (setPageParameters(mPageBackground, mBook_bg, "BG") == -1) {
        mBitmapProvider.clearCachePage(1);
        setPageParameters(mPageRight, mBook_bg, "BG");
      }

      mPageBackground.setRect(mRenderer.getPageRect(2), false);
      mPageBackground.reset();

      mIsPageSizeChange = false;
      // Added directly instead of through addCurlMesh, so removeAllCurlMesh leaves it in place.
      mRenderer.addCurlMesh(mPageBackground);
    }
  }

  /**
   * Stores the touch point converted by the renderer into its own coordinates. The pressure is
   * recorded only when enabled and an event is given, and is 0 otherwise.
   */
  private void storePointerPostion(MotionEvent me, float x, float y) {
    mPointerPos.mPos.set(x, y);
    mRenderer.translate(mPointerPos.mPos);
    if (mEnableTouchPressure && me != null) {
      mPointerPos.mPressure = me.getPressure();
    } else {
      mPointerPos.mPressure = 0;
    }
  }

  /**
   * Copies the pointer into the drag anchor. When the rect's top is the larger value, this keeps y
   * inside the page: above top becomes top, below bottom becomes bottom.
   */
  private void setDragStartPostion(RectF pageRect) {
    mDragStartPos.set(mPointerPos.mPos);
    if (mDragStartPos.y > pageRect.top) {
      mDragStartPos.y = pageRect.top;
    } else if (mDragStartPos.y < pageRect.bottom) {

      mDragStartPos.y = pageRect.bottom;
    }
  }

  /**
   * Puts the anchor on the left edge for a previous-page tap or the right edge for a next-page
   * tap. A tap in the upper third snaps y to the page top and one in the lower third to the
   * bottom. A tap in the middle third keeps the y that setDragStartPostion gave it.
   */
  private void setTapStartPostion(int y, int vtThird, RectF pageRect, boolean isNext) {
    if (!isNext) {
      mDragStartPos.x = pageRect.left;
    } else {
      mDragStartPos.x = pageRect.right;
    }
    if (y <= vtThird) {
      mDragStartPos.y = pageRect.top;
    } else if (y > vtThird * 2) {
      mDragStartPos.y = pageRect.bottom;
    }
  }

  /**
   * Returns true after asking the provider to show hint type 2 when mAllowLastPageCurl is false
   * and isEndPage returns false; callers then abandon the forward turn.
   */
  private boolean isLastPage(String testFlag) {
    if (!mAllowLastPageCurl && !mBitmapProvider.isEndPage()) {
      mBitmapProvider.showHint(2, testFlag);
      return true;
    }

    return false;
  }

  /**
   * Handles a tap in the page-number band at the bottom of the page.
   * 
   * @param x
   * @param y
   * @return true if the tap lies within that band
   */
  private boolean isPageRect(int x, int y) {
    // The band spans from height - 42 to height - 12; a height of 800 gives 758 to 788. A tap
    // anywhere in that row returns true, but a jump is requested only inside the 80-wide strip.
    int iTop = mPageBitmapHeight - 7 - 35;
    int iBottom = iTop + 30;
    if (y >= iTop && y <= iBottom) {
      int iLeft = (mPageBitmapWidth - mPageMarginRight * 2) / 2 - 35;
      int iRight = iLeft + 80;
      if (x >= iLeft && x <= iRight) {
        mBitmapProvider.sendMessageJumpPage(iLeft, iTop);
      }
      return true;
    }
    return false;
  }

  /**
   * Classifies a tap by quarters of the width and thirds of the height. On an 800-wide page, x <=
   * 200 turns back and x > 600 turns forward. In the middle half, the middle third toggles the
   * bars and the page-number band is handled by isPageRect.
   */
  public void onSingleTapConfirmed(MotionEvent me, float x, float y) {
    if (mAnimate || mBitmapProvider == null) {
      return;
    }

    RectF pageRect = mRenderer.getPageRect(2);
    storePointerPostion(me, x, y);
    setDragStartPostion(pageRect);

    int ix = (int) x;
    int iy = (int) y;
    int vtThird = mPageBitmapWidth / 4;
    int vtThird_h = mPageBitmapHeight / 3;
    if (ix <= vtThird) { // left quarter: previous page
      if (mBitmapProvider.isCanPrev()) {
        setTapStartPostion(iy, vtThird_h, pageRect, false);
        startCurl(SET_CURL_TO_LEFT);
      }
    } else if (ix > vtThird * 3) { // right quarter: next page
      if (mBitmapProvider.isCanNext()) {
        setTapStartPostion(iy, vtThird_h, pageRect, true);
        if (isLastPage("singleTapConfirmed")) {
          return;
        }
        startCurl(SET_CURL_TO_RIGHT);
      }
    } else if (iy > vtThird_h && iy < vtThird_h * 2) { // center: toggle the bars
      mBitmapProvider.sendMessageViewBar();
      return;
    } else if (isPageRect(ix, iy)) {
      return;
    }

    // Completes any curl started above. If none was started, mCurlState is CURL_NONE and
    // startAnimation does nothing.
    startAnimation(true);
  }

  /**
   * Starts a curl in the direction of a horizontal scroll: negative dX turns back and positive dX
   * turns forward. Later actionTouch, actionMove and actionUp calls drive and finish it.
   */
  public void onSingleTapScroll(MotionEvent me, int dX) {
    if (mAnimate || mBitmapProvider == null) {
      return;
    }

    mBitmapProvider.sendMessageViewBar(4);

    RectF pageRect = mRenderer.getPageRect(2);
    storePointerPostion(me, me.getX(), me.getY());
    setDragStartPostion(pageRect);

    if (dX < 0) {
      if (mBitmapProvider.isCanPrev()) {
        mDragStartPos.x = pageRect.left;
        startCurl(SET_CURL_TO_LEFT);

        mCurlDirectX = CURL_LEFT;
      }
    } else if (dX > 0) {
      if (mBitmapProvider.isCanNext()) {
        mDragStartPos.x = pageRect.right;
        if (isLastPage("singleTapScroll")) {
          return;
        }
        startCurl(SET_CURL_TO_RIGHT);

        mCurlDirectX = CURL_RIGHT;
      }
    }

    if (mCurlDirectX == CURL_NONE) {
      return;
    }
  }

  public void onSingleTapFling(MotionEvent me, int dX) {
  }

  // touch-down
  public boolean actionDown(MotionEvent me) {
    return true;
  }

  // touch-move
  public boolean actionMove(MotionEvent me) {
    updateCurlPos(mPointerPos);
    return true;
  }

  /**
   * Returns false while an animation runs or no provider is set, so the caller can drop the event.
   */
  public boolean actionTouch(MotionEvent me) {
    if (mAnimate || mBitmapProvider == null) {
      return false;
    }

    storePointerPostion(me, me.getX(), me.getY());
    return true;
  }

  // touch-up
  public boolean actionUp(MotionEvent me) {
    mCanDragOver = canDragOver();
    if (!mCanDragOver) {
      mBitmapProvider.curlAnimationBack(mCurlState);

      startAnimation(false);
      if (mCurlState == CURL_RIGHT) {
        mCurrentIndex--;
      } else if (mCurlState == CURL_LEFT) {
        mCurrentIndex++;
      }
    } else {
      startAnimation(true);
    }

    return true;
  }

  /**
   * Starts the timed animation from the current pointer toward an edge, but only while a curl is
   * in progress. Completing a left curl or cancelling a right one targets the right edge;
   * completing a right curl or cancelling a left one targets a left edge.
   */
  private void startAnimation(boolean canDrag) {
    RectF pageRect2 = mRenderer.getPageRect(2);
    RectF pageRect1 = mRenderer.getPageRect(1);

    if (mCurlState == CURL_LEFT || mCurlState == CURL_RIGHT) {
      mAnimationSource.set(mPointerPos.mPos);
      mAnimationStartTime = System.currentTimeMillis();

      if (canDrag) {
        if (mCurlState == CURL_LEFT) {
          setAnimationTarget(pageRect2);
        } else {
          setAnimationTarget(pageRect2, pageRect1, true);
        }
      } else {
        if (mCurlState == CURL_RIGHT) {
          setAnimationTarget(pageRect2);
        } else {
          setAnimationTarget(pageRect2, pageRect1, false);
        }
      }
      mAnimate = true;
      requestRender();
    }

  }

  /**
   * Keeps the anchor's y and ends at the right page's right edge, so onDrawFrame turns the curl
   * mesh into the right page.
   */
  private void setAnimationTarget(RectF pageRect) {
    mAnimationTarget.set(mDragStartPos);
    mAnimationTarget.x = pageRect.right;
    mAnimationTargetEvent = SET_CURL_TO_RIGHT;
  }

  /**
   * Keeps the anchor's y and ends at a left edge, so onDrawFrame turns the curl mesh into the left
   * page. With the shown callers, a completed right curl always targets pageRect1.left and a
   * cancelled left curl always targets pageRect2.left.
   */
  private void setAnimationTarget(RectF pageRect2, RectF pageRect1, boolean isLeft) {
    mAnimationTarget.set(mDragStartPos);
    if (isLeft) {
      if (mCurlState == CURL_RIGHT || mViewMode == SHOW_TWO_PAGES) {
        mAnimationTarget.x = pageRect1.left;
      } else {
        mAnimationTarget.x = pageRect2.left;
      }
    } else {
      if (mCurlState == CURL_LEFT || mViewMode == SHOW_TWO_PAGES) {
        mAnimationTarget.x = pageRect2.left;
      } else {
        mAnimationTarget.x = pageRect1.left;
      }
    }

    mAnimationTargetEvent = SET_CURL_TO_LEFT;
  }

  /**
   * The page turn is cancelled only when the finger moved back against the
   * curl direction by at least the minimum length.
   * 
   * @return whether the curl may complete
   */
  private boolean canDragOver() {
    PointF ptdir = new PointF();
    ptdir.x = mTouchEnd.x - mTouchBegin.x;
    ptdir.y = mTouchEnd.y - mTouchBegin.y;
    float dist = (float) Math.sqrt(ptdir.x * ptdir.x + ptdir.y * ptdir.y);
    float miniCurlLen = mPageBitmapWidth / 13;

    if (mCurlState == CURL_RIGHT
        || (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {
      if (ptdir.x > 0 && dist >= miniCurlLen) {
        return false;
      }
    } else if (mCurlState == CURL_LEFT) {
      if (ptdir.x < 0 && dist >= miniCurlLen) {
        return false;
      }
    }

    return true;
  }

  private boolean canDragOver2() {
    PointF ptdir = new PointF();
    ptdir.x = mTouchEnd.x - mTouchBegin.x;
    ptdir.y = mTouchEnd.y - mTouchBegin.y;
    float dist = (float) Math.sqrt(ptdir.x * ptdir.x + ptdir.y * ptdir.y);
    float miniCurlLen = mPageBitmapWidth / 4;

    if (mCurlState == CURL_RIGHT
        || (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {
      if (ptdir.x < 0 && dist >= miniCurlLen) {
        return true;
      }
    } else if (mCurlState == CURL_LEFT) {
      if (ptdir.x > 0 && dist >= miniCurlLen) {
        return true;
      }
    }

    return false;
  }

  public void setTouchBegin(float x, float y) {
    mTouchBegin.x = x;
    mTouchBegin.y = y;
  }

  /**
   * Keeps mTouchBegin at the furthest point reached in the curl direction: the smallest x for
   * right curls and two-page left curls, the largest x for one-page left curls.
   */
  public void setTouchMaxEnd(MotionEvent me) {
    if (mCurlState == CURL_RIGHT
        || (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {
      if (mTouchBegin.x > me.getX()) {
        mTouchBegin.x = me.getX();
        mTouchBegin.y = me.getY();
      }
    } else if (mCurlState == CURL_LEFT) {
      if (mTouchBegin.x < me.getX()) {
        mTouchBegin.x = me.getX();
        mTouchBegin.y = me.getY();
      }
    }
  }

  public void setTouchEnd(float x, float y) {

    mTouchEnd.x = x;
    mTouchEnd.y = y;
  }

  /**
   * @param x
   * @param y
   */
  public void setTouchScaleBegin(float x, float y) {

    mTouchScale.x = x;
    mTouchScale.y = y;
  }

  /**
   * @param scaleFactor
   * @return false when the zoom has been reset to 1
   */
  public boolean onScale(float scaleFactor) {

    if (scaleFactor > 1 && mZoomValue < MAX_ZOOMVALUE) {

      this.mZoomValue = mZoomValue + 0.02f;
    } else if (scaleFactor < 1) {
      this.mZoomValue = mZoomValue - 0.02f;
    }

    Log.i("ZoomBitmap", "mZoomValue 1 =" + mZoomValue);

    if (mZoomValue < 1) {
      Log.i("ZoomBitmap", "mZoomValue 2 =" + mZoomValue);
      this.mZoomValue = 1f;
      Log.i("ZoomBitmap", "mZoomValue 3 =" + mZoomValue);

      mOffsetX = mMarginLeft;
      mOffsetY = mMarginTop;

      mMarginWidth = mMarginLeft;
      mMarginHeight = mMarginTop;

      mMarginX = 0;
      mMarginY = 0;

      mRenderer.setOffSetXY(0, 0);
      mRenderer.setZoomValue(mZoomValue);
      requestRender();

      mRenderer.setZoomState(false);

      mBitmapProvider.refreshNotePosition("on-Scale-1");
      mBitmapProvider.setZoomEnd(true);

      Log.i("ZoomBitmap", "mZoomValue return =" + mZoomValue);
      return false;
    }

    mRenderer.setZoomState(true);

    mRenderer.setZoomValue(mZoomValue);
    requestRender();

    // Shifts the visible margins by half the extra size and clamps them. Example: width 800, zoom
    // 1.5 and margin 29 give scaleW 400 and maxX = 200 - 43 = 157. mMarginWidth then drops by 200
    // on each call until it stops at -157, and any pan in mMarginX narrows that limit.
    if (mZoomValue != 1) {
      // Clamp the visible margins to the zoomed page's extent
      int scaleW = (int) (mPageBitmapWidth * (mZoomValue - 1));
      int maxX = scaleW / 2 - (int) (mZoomValue * mMarginLeft);
      int scaleH = (int) (mPageBitmapHeight * (mZoomValue - 1));
      int maxY = scaleH / 2 - (int) (mZoomValue * mMarginTop);
      mMarginWidth += -scaleW / 2;
      mMarginHeight += -scaleH / 2;

      if (mMarginX != 0) {
        maxX -= mMarginX;
      } else {
        maxX = scaleW / 2 - (int) (mZoomValue * mMarginLeft);
      }

      if (mMarginY != 0) {
        maxY -= mMarginY;
      } else {
        maxY = scaleH / 2 - (int) (mZoomValue * mMarginTop);
      }

      if (mMarginWidth < -maxX) {
        mMarginWidth = -maxX;
      }

      if (mMarginHeight < -maxY) {
        mMarginHeight = -maxY;
      }

      mBitmapProvider.refreshNotePosition("on-Scale-2");
    }

    return true;
  }

  /**
   * Pans the zoomed page; the zoom is reset when the page hits its left or
   * right edge while the scale gesture began near a side.
   * 
   * @param distanceX
   * @param distanceY
   */
  public boolean onScroll(int distanceX, int distanceY) {
    float iScrollVt = 20;
    int x = Math.abs(distanceX);
    int y = Math.abs(distanceY);

    if (y < x) {
      if (distanceX > 0) {
        if (distanceX > 5) {
          mOffsetX = mOffsetX - iScrollVt;
        }
      } else if (distanceX < -5) {
        mOffsetX = mOffsetX + iScrollVt;
      }
    } else {
      if (distanceY > 0) {
        if (distanceY > 5) {
          mOffsetY = mOffsetY + iScrollVt;
        }
      } else if (distanceY < -5) {
        mOffsetY = mOffsetY - iScrollVt;
      }
    }

    // Offsets stay within half the extra zoomed size; width 800 at zoom 1.5 allows -200 to 200.
    int scaleW = (int) (mPageBitmapWidth * (mZoomValue - 1));
    int maxW = scaleW / 2;
    int scaleH = (int) (mPageBitmapHeight * (mZoomValue - 1));
    int maxH = scaleH / 2;

    if (mOffsetX > maxW) {
      mOffsetX = maxW;
    }
    if (mOffsetX < -maxW) {
      mOffsetX = -maxW;
    }
    if (mOffsetY < -maxH) {
      mOffsetY = -maxH;
    }
    if (mOffsetY > maxH) {
      mOffsetY = maxH;
    }
    mRenderer.setOffSetXY(mOffsetX, mOffsetY);
    requestRender();

    // The visible margins and pan totals move by the same step as the offsets.
    if (y < x) {
      if (distanceX > 5) {
        mMarginWidth -= iScrollVt;
        mMarginX -= iScrollVt;
      } else if (distanceX < -5) {
        mMarginWidth += iScrollVt;
        mMarginX += iScrollVt;
      }
    } else {
      if (distanceY > 5) {
        mMarginHeight -= iScrollVt;
        mMarginY -= iScrollVt;
      } else if (distanceY < -5) {
        mMarginHeight += iScrollVt;
        mMarginY += iScrollVt;
      }
    }

    // Clamps mMarginWidth between -scaleW + marginx and marginx and takes any overshoot back out
    // of mMarginX; height is handled the same way. With scaleW 400 and marginx 43, the range is
    // -357 to 43.
    int marginx = (int) (mZoomValue * mMarginLeft);
    int marginy = (int) (mZoomValue * mMarginTop);
    if (mMarginWidth > marginx) {
      mMarginX -= (mMarginWidth - marginx);
      mMarginWidth = marginx;
    }

    if (mMarginWidth < -scaleW + marginx) {
      mMarginX -= (mMarginWidth - marginx + scaleW);
      mMarginWidth = -scaleW + marginx;
    }

    if (mMarginHeight < -scaleH + marginy) {
      mMarginY -= (mMarginHeight - marginy + scaleH);
      mMarginHeight = -scaleH + marginy;
    }

    if (mMarginHeight > marginy) {
      mMarginY -= (mMarginHeight - marginy);
      mMarginHeight = marginy;
    }

    // When the pan reaches either horizontal limit and the scale gesture began in the left or
    // right quarter, the zoom steps down once. That step resets it to 1 only if it then falls
    // below 1.
    if (mMarginWidth == -scaleW + marginx || mMarginWidth == marginx) {
      int ix = (int) (mTouchScale.x);
      int iy = (int) (mTouchScale.y);
      int vtThird = mPageBitmapWidth / 4;
      int vtThird_h = mPageBitmapHeight / 3;
      if (ix <= vtThird) {
        onScale(-1);
      } else if (ix > vtThird * 3) {

        onScale(-1);
      }
    }
    mBitmapProvider.refreshNotePosition("on-Scroll");

    return true;
  }

  

  public Bitmap getViewBitmap() {
    return mBitmapProvider.getViewBitmap(mPageBitmapWidth, mPageBitmapHeight,
        mZoomValue);
  }

  /**
   * @param pt
   * @param pn
   * @param firstOpen
   * @param bookPagesInfo
   */
  public void gotoPage(int pt, int pn, boolean firstOpen,
      BookPagesInfo bookPagesInfo) {
    mBitmapProvider.sendMessageLoading(0);
    Log.d("goto-Page", "CurlView, pt =" + pt + ", pn =" + pn);
    mCurrentIndex = pn;
    mBitmapProvider.gotoPage(pt, pn, firstOpen, bookPagesInfo);

    if (this.mZoomValue != 1) {
      this.mZoomValue = 1;

      mOffsetX = 0;
      mOffsetY = 0;

      mRenderer.setOffSetXY(0, 0);
      mRenderer.setZoomValue(mZoomValue);

      mRenderer.setZoomState(false);
    }
  }

  /**
   * @param pt
   * @param pn
   * @param firstOpen
   * @param bookPagesInfo
   * @param srcType
   *          caller tag, only logged
   */
  public void gotoPage(int pt, int pn, boolean firstOpen,
      BookPagesInfo bookPagesInfo, String srcType) {
    mBitmapProvider.sendMessageLoading(0);
    Log.d("goto-Page", "CurlView, pt =" + pt + ", pn =" + pn + ", srcType ="
        + srcType);

    mCurrentIndex = pn;
    mBitmapProvider.gotoPage(pt, pn, firstOpen, bookPagesInfo);

    if (this.mZoomValue != 1) {
      this.mZoomValue = 1;

      mOffsetX = 0;
      mOffsetY = 0;

      mRenderer.setOffSetXY(0, 0);
      mRenderer.setZoomValue(mZoomValue);

      mRenderer.setZoomState(false);
    }
  }

  /**
   * Full rebuild of the page meshes, followed by a redraw and the provider's finish callback.
   * Without a provider it only sets the index to 0.
   */
  public void onDrawView() {

    if (mBitmapProvider == null) {
      mCurrentIndex = 0;
      return;
    }
    updateBitmaps(0);
    requestRender();
    mBitmapProvider.onRefreshViewFinish();
  }

  /**
   * Refreshes page textures without removing and re-adding meshes in the renderer.
   */
  public void onRender() {
    updateBitmaps(1);
    requestRender();
  }

  public float getZoomValue() {
    return this.mZoomValue;
  }

  public int getMarginWidth() {
    return this.mMarginWidth;
  }

  public int getMarginHeight() {
    return this.mMarginHeight;
  }

  public int getMarginLeft() {
    return this.mMarginLeft;
  }

  public int getMarginRight() {
    return this.mPageMarginRight;
  }

  public int getMarginTop() {
    return this.mMarginHeight;
  }

  public int getBitmapWidth() {
    return this.mPageBitmapWidth;
  }

  public int getBitmapHeight() {
    return this.mPageBitmapHeight;
  }

  /**
   * Offset that centres content of the given width. Example: page width 800 and initWidth 601 give
   * (801 - 601) / 2 = 100.
   */
  public int getMarginLeft(int initWidth) {
    int ix = (mPageBitmapWidth + 1 - initWidth) / 2;

    return ix;
  }

  /**
   * Same centring for height.
   */
  public int getMarginTop(int initHeight) {
    int iy = (mPageBitmapHeight + 1 - initHeight) / 2;

    return iy;
  }

  public void zoomEpubOutput(int nZoom) {
    mBitmapProvider.zoomEpubFont(nZoom);
  }

  public void setBookMarkBmp(Bitmap bitmap_book_mark) {
    mBook_bg_mark = bitmap_book_mark;
  }

  public void setToolBarRightBitmap(Bitmap bmpBookmarkList,
      Bitmap bmpNoteList, Bitmap bmpSetting, int iSpace) {
    mBmpBookmarkList = bmpBookmarkList;
    mBmpNoteList = bmpNoteList;
    mBmpSetting = bmpSetting;
    mSpace = iSpace;
  }

  public void setToolBarLeftBitmap(Bitmap bitmap_category) {
    mBmpCategory = bitmap_category;
  }

  public void setProgressBarBitmap(int mProgressbar_fore,
      int mProgressbar_back, Bitmap bmp_progressbar_point) {
    this.mProgressbar_fore = mProgressbar_fore;
    this.mProgressbar_back = mProgressbar_back;
    this.mBmp_progressbar_point = bmp_progressbar_point;
  }

  /**
   * Stored for meshes when setPageParameters next runs, and forwarded to the provider when one is
   * set.
   */
  public void setBlankPageColor(int iBlankColor) {
    mBlankColor = iBlankColor;

    if (mBitmapProvider != null) {
      mBitmapProvider.setBackgroundColor(iBlankColor);
    }
  }

  public void setProgressBarValue(int iValue) {
    mProgressbar_value = iValue;
  }

  public void setProgressBarMax(int iMax) {
    mProgressbar_max = iMax;
  }

  /**
   * Copies the provider's mesh margins. The pan offsets and visible margins start from the right
   * and top margins.
   */
  private void setPageMeshMargin() {
    Rect rect_margin = mBitmapProvider.getPageMeshMargin();

    mMarginLeft = rect_margin.left;
    mMarginTop = rect_margin.top;
    mPageMarginRight = rect_margin.right;
    mMarginBottom = rect_margin.bottom;

    mOffsetX = mPageMarginRight;
    mOffsetY = mMarginTop;

    mMarginWidth = mPageMarginRight;
    mMarginHeight = mMarginTop;
  }

  /**
   * These values reach the meshes only on the next setPageParameters call.
   */
  public void setHearderFooterMargin(int headerMarginTop,
      int footerMarginBottom) {
    setHearderMargin(headerMarginTop);
    setFooterMargin(footerMarginBottom);
  }

  public void setHearderMargin(int headerMarginTop) {
    this.headerMarginTop = headerMarginTop;
  }

  public void setFooterMargin(int footerMarginBottom) {
    this.footerMarginBottom = footerMarginBottom;
  }

  public void setHearderFooterFontSize(int headerfooterFontSize) {
    this.headerfooterFontSize = headerfooterFontSize;
  }

  /**
   * Holder for pointer position.
   */
  private class PointerPosition {
    PointF mPos = new PointF();

    float mPressure;
  }

}
