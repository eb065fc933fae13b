package com.elnoren.reader.curl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the page-curl renderer, an OpenGL ES 1.0 GLSurfaceView.Renderer. OpenGL draws
 * nothing under Robolectric, and the GL thread never gets a surface there, so this renderer draws
 * nothing either. It keeps the surface size, margins, view mode and page rectangles, and drives its
 * Observer the way the GL thread would: once the view is laid out it reports the surface
 * (onSurfaceCreated, onPageSizeChanged), and every call the view makes on it asks for one frame (the view's own requestRender goes to the
 * GL thread), which runs Observer.onDrawFrame on the main looper. So curls run to their end and
 * pages turn; the pages come from the view's BitmapProvider as before.
 * Coordinates are pixels with y pointing up, so a page rectangle's top is above its bottom.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

  public static final int PAGE_LEFT = 1;
  public static final int PAGE_RIGHT = 2;
  public static final int SHOW_ONE_PAGE = 1;
  public static final int SHOW_TWO_PAGES = 2;

  public interface Observer {
    void onDrawFrame();

    void onPageSizeChanged(int width, int height);

    void onSurfaceCreated();
  }

  private final Observer mObserver;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final RectF mMargins = new RectF();
  private final RectF mPageRectLeft = new RectF();
  private final RectF mPageRectRight = new RectF();
  private int mViewMode = SHOW_ONE_PAGE;
  private int mWidth;
  private int mHeight;
  private int mPageWidth = -1;
  private int mPageHeight = -1;
  private boolean mSurfaceCreated;
  private boolean mFramePending;

  private final Runnable mFrame = new Runnable() {
    public void run() {
      onDrawFrame(null);
    }
  };

  public CurlRenderer(Observer observer) {
    mObserver = observer;
    if (observer instanceof View) {
      // The view's size is the surface size the GL thread would report.
      ((View) observer).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot,
            int or, int ob) {
          final int w = r - l;
          final int h = b - t;
          if (w > 0 && h > 0 && (w != mWidth || h != mHeight)) {
            mHandler.post(new Runnable() {
              public void run() {
                if (!mSurfaceCreated) {
                  onSurfaceCreated(null, null);
                }
                onSurfaceChanged(null, w, h);
              }
            });
          }
        }
      });
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    mSurfaceCreated = true;
    mObserver.onSurfaceCreated();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    mWidth = width;
    mHeight = height;
    updatePageRects();
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    mFramePending = false;
    mObserver.onDrawFrame();
  }

  private void requestFrame() {
    if (!mFramePending) {
      mFramePending = true;
      mHandler.post(mFrame);
    }
  }

  private void updatePageRects() {
    if (mWidth <= 0 || mHeight <= 0) {
      return;
    }
    float left = mMargins.left * mWidth;
    float right = mWidth - mMargins.right * mWidth;
    float top = mHeight - mMargins.top * mHeight;
    float bottom = mMargins.bottom * mHeight;
    if (mViewMode == SHOW_TWO_PAGES) {
      float middle = (left + right) / 2;
      mPageRectLeft.set(left, top, middle, bottom);
      mPageRectRight.set(middle, top, right, bottom);
    } else {
      // One page fills the view; the left page lies just off screen to its left.
      mPageRectRight.set(left, top, right, bottom);
      mPageRectLeft.set(left - (right - left), top, left, bottom);
    }
    final int pageWidth = Math.round(mPageRectRight.width());
    final int pageHeight = Math.round(top - bottom);
    if (pageWidth != mPageWidth || pageHeight != mPageHeight) {
      mPageWidth = pageWidth;
      mPageHeight = pageHeight;
      mHandler.post(new Runnable() {
        public void run() {
          mObserver.onPageSizeChanged(pageWidth, pageHeight);
        }
      });
    }
    requestFrame();
  }

  public RectF getPageRect(int page) {
    requestFrame();
    return page == PAGE_LEFT ? mPageRectLeft : mPageRectRight;
  }

  public void setBackgroundColor(int color) {
    requestFrame();
  }

  public void setMargins(float left, float top, float right, float bottom) {
    mMargins.set(left, top, right, bottom);
    updatePageRects();
  }

  public void setViewMode(int viewMode) {
    if (viewMode == SHOW_ONE_PAGE || viewMode == SHOW_TWO_PAGES) {
      mViewMode = viewMode;
      updatePageRects();
    }
  }

  public void addCurlMesh(CurlMesh mesh) {
    requestFrame();
  }

  public void removeCurlMesh(CurlMesh mesh) {
    requestFrame();
  }

  /** Turns a point in view pixels into renderer coordinates (y pointing up). */
  public void translate(PointF pt) {
    pt.y = mHeight - pt.y;
    requestFrame();
  }

  public void setOffSetXY(float x, float y) {
    requestFrame();
  }

  public void setZoomValue(float zoomValue) {
    requestFrame();
  }

  public void setZoomState(boolean zoomState) {
    requestFrame();
  }
}
