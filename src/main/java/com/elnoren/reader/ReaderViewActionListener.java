/*
 * A callback contract that a reader host implements to receive gestures, zoom, paging, brightness,
 * bookmark, note, toolbar and message events. In the shown code, ReadSettingsPopupWindow is the
 * caller of the zoom, page-mode, screen-off, theme and brightness methods.
 */
package com.elnoren.reader;

import android.os.Message;
import android.view.MotionEvent;

public interface ReaderViewActionListener {
    boolean onActionSingleTapUp(MotionEvent e);
    /**
     * ReadSettingsPopupWindow passes 1 to zoom in and 0 to zoom out. A return of -1 makes it
     * disable the button that was pressed.
     */
    int onActionZoom(int flag);
    void onActionAfterZoomFont();
    void onActionZoomPageEnd(boolean b);
    boolean onActionLongPress(MotionEvent e);
    /**
     * The settings popup sends 0 when list row 1 is tapped and 1 for row 0.
     */
    void onPageModeChange(int pageMode);
    /**
     * The settings popup sends 0 to 3, or 100 for list row 4.
     */
    void onScreenCloseModeChange(int scm);
    void onReadModeChange(int readMode);
    boolean onActionMove(MotionEvent e);
    boolean onActionUp(MotionEvent e);
    void onActionViewLoading(int retry);
    void onActionHideToolBar();
    void onActionViewToolBar(int visibity);
    void onActionViewRefresh();
    void onActionViewLightnessBar(int visibility);
    void onActionViewGotoPageDialog(int pageIndex, int pageCount);
    void onLightnessChangeEnd();
    /**
     * Gets the raw seek bar progress, which the popup first sets to 200 minus the host's alpha.
     */
    void onLightnessValueChange(int lightness);
    void onBookmarkSel(int bookmarkType, int pageIndex, String bookmarkUrl);
    void onDeleteAllBookmarks();
    void onAddBookmark(String bookmarkUrl);
    void onActionPageInfoChange(int pageIndex, int pageCount, int stepSize);
    void onPageChanged(int pageIndex, int pageCount);
    void onImgInfoChange(int currentImgIndex, int imgCount, float percentX,
                         float percentY, float w);
    boolean isTouchNoteTag(MotionEvent e, int pageIndex);
    void onActionNoteModeChange(boolean bShow);
    void onActionRefreshNotePosition(int rowEnd, int space);
    void onNoteAttrChange(int pageIndex, int noteIndex);
    void onUpdatePdfNote(int pageIndex, int noteIndex);
    void onClearPdfNote(int pageIndex, int noteIndex);
    void onCategoryChange(int childIndex, int parentIndex);
    void onActionShowHint(int hintType, int ctx, String name);
    void onNotifyMessage(Message msg);
}
