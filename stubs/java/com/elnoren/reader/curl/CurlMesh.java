package com.elnoren.reader.curl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.elnoren.reader.document.BitmapInfo;

/**
 * Stand-in for the page-curl mesh, which builds the GL vertices of one page, folds them around a
 * cylinder and paints the page image with its header, page number, progress bar and toolbar icons
 * into a texture. Under Robolectric nothing is drawn: this mesh keeps the page it shows (its
 * rectangle, mirroring, the page image and whether that image can be shown) and its fold (position,
 * direction, radius). The header, footer, progress and toolbar values only decorate the texture,
 * so they are taken and not kept.
 */
public class CurlMesh {

  private final RectF mRect = new RectF();
  private final PointF mCurlPos = new PointF();
  private final PointF mCurlDir = new PointF();
  private double mCurlRadius;
  private boolean mCurled;
  private boolean mFlipTexture;
  private BitmapInfo mBitmap;
  private int mViewState;

  /** maxCurlSplits is the number of strips the real mesh folds; no strips are built here. */
  public CurlMesh(int maxCurlSplits) {
  }

  public void setFlipTexture(boolean flipTexture) {
    mFlipTexture = flipTexture;
  }

  public void setRect(RectF r, boolean keepCurl) {
    mRect.set(r);
    if (!keepCurl) {
      reset();
    }
  }

  /** Lays the page flat again. */
  public void reset() {
    mCurled = false;
    mCurlRadius = 0;
  }

  /** Folds the page along the line through curlPos with direction curlDir. */
  public void curl(PointF curlPos, PointF curlDir, double radius) {
    mCurlPos.set(curlPos);
    mCurlDir.set(curlDir);
    mCurlRadius = radius;
    mCurled = true;
  }

  /** A new GL context has no textures: the page must be given its image again. */
  public void resetTexture() {
    mViewState = 0;
  }

  /** 1 while the mesh shows a page image, 0 while it shows a blank page. */
  public int getViewState() {
    return mViewState;
  }

  /** Takes the page image; -1 would mean the texture could not be made (out of memory). */
  public int setBitmap(BitmapInfo bitmap) {
    mBitmap = bitmap;
    Bitmap b = bitmap == null ? null : bitmap.getBitmap();
    mViewState = (b != null && !b.isRecycled()) ? 1 : 0;
    return 0;
  }

  public void setScreen(int width, int height) {
  }

  public void setPageMeshMargin(int left, int top, int right, int bottom) {
  }

  public void setPageStyle(boolean isAudio, int frontColor, Typeface typeface) {
  }

  public void setPageInfo(String bookName, String pageInfo) {
  }

  public void setProgressMax(int max) {
  }

  public void setProgressValue(int value) {
  }

  public void setBitmapBar(Bitmap bitmap) {
  }

  public void setBackFaceAlpha(double alpha) {
  }

  public void setEpubContentMargin(Rect margin) {
  }

  public void setBitmapProgressBar(int foreColor, int backColor, Bitmap point) {
  }

  public void setBlankPageColor(int color) {
  }

  public void setBitmapTopToolBarLeft(Bitmap bitmap) {
  }

  public void setBitmapTopToolBarRight(Bitmap bookmarks, Bitmap notes, Bitmap settings, int space) {
  }

  public void setHearderFooterMargin(int headerMarginTop, int footerMarginBottom) {
  }

  public void setHearderFooterFontSize(int size) {
  }

  public void setHearderFooterDensity(float density) {
  }
}
