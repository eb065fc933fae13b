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
 * into a texture. Under Robolectric nothing is drawn: this mesh keeps only whether it shows a page
 * image; its rectangle, fold and decorations are taken and not kept.
 */
public class CurlMesh {

  private int mViewState;

  /** maxCurlSplits is the number of strips the real mesh folds; no strips are built here. */
  public CurlMesh(int maxCurlSplits) {
  }

  public void setFlipTexture(boolean flipTexture) {
  }

  public void setRect(RectF r, boolean keepCurl) {
  }

  /** Lays the page flat again. */
  public void reset() {
  }

  /** Folds the page along the line through curlPos with direction curlDir. */
  public void curl(PointF curlPos, PointF curlDir, double radius) {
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
