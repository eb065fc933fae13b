/*
 * Runs the pop-ups of a text selection: a magnifier that is created once and then moved, a menu
 * rebuilt on each show, a tag dialog and a search chooser. The menu reports the item pressed, or 6
 * when it is dismissed another way, through OnNoteMenuClickListener, together with the menu type
 * passed to showNotePopupMenu. The tag dialog hands its text back with that same menu type.
 * setScreenSize and setPopupPos should come before showing, because both pop-ups are placed and
 * clamped from them.
 */
package com.elnoren.reader.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elnoren.reader.phone.R;

/**
 * The pop-ups of text selection on EPUB and TXT pages: the magnifier over the finger
 * (note_magnifier_epub), the menu of the selection (book_note_menu_popup_b: copy 0, highlight 1,
 * tag 2, search 3; leaving the menu by a touch outside is cancel 6), the tag dialog
 * (note_tag_edt_epub) and the web search.
 */
public class NotePopMenu {

	public interface OnNoteMenuClickListener {
		void onNoteMenuTapConfirmed(int menuType, int id, int resId, int color);

		void onNoteTagDialogDismiss(int menuType, String text);
	}

	/**
	 * Size of the copied area in bitmap pixels; the magnifier shows it at twice that size, 226 x
	 * 122.
	 */
	private static final int ZONE_W = 113;
	private static final int ZONE_H = 61;

	private final Context mContext;
	private OnNoteMenuClickListener mListener;
	private Point mScreenSize = new Point();
	private final Point mPopupPos = new Point();
	private PopupWindow mMagnifier;
	private PopupWindow mMenu;
	private int mMenuType;
	private boolean mHiding;

	public NotePopMenu(Context context) {
		mContext = context;
	}

	public void setScreenSize(Point size) {
		mScreenSize = size;
	}

	public void setOnlicklistener(OnNoteMenuClickListener listener) {
		mListener = listener;
	}

	public void setPopupPos(Point pos) {
		mPopupPos.set(pos.x, pos.y);
	}

	/** The 113 x 61 part of bmp centred on (cx, cy), white where it leaves bmp; null without bmp. */
	public Bitmap getZoneBitmap(Bitmap bmp, int cx, int cy) {
		if (bmp == null || bmp.isRecycled()) {
			return null;
		}
		Bitmap zone = Bitmap.createBitmap(ZONE_W, ZONE_H, Bitmap.Config.ARGB_8888);
		zone.eraseColor(Color.WHITE);
		// Offsetting by half the zone minus (cx, cy) puts that point at the zone's centre: with cx
		// 200 and cy 100, bmp is drawn at (-144, -70).
		new Canvas(zone).drawBitmap(bmp, ZONE_W / 2 - cx, ZONE_H / 2 - cy, null);
		return zone;
	}

	/** Shows bmp enlarged, centred on (x, y) of parent. */
	public void showNoteMagnifier(View parent, Bitmap bmp, int x, int y) {
		if (bmp == null) {
			return;
		}
		if (mMagnifier == null) {
			View v = LayoutInflater.from(mContext).inflate(R.layout.note_magnifier_epub, null);
			// Created once and reused; later calls only swap the image and move the window.
			mMagnifier = new PopupWindow(v, ZONE_W * 2, ZONE_H * 2);
		}
		((ImageView) mMagnifier.getContentView().findViewById(R.id.img_magnifier)).setImageBitmap(bmp);
		// Centred on x and one magnifier height above y, then kept on screen: x 50 gives 50 - 113
		// = -63, which is clamped to 0.
		int px = clamp(x - ZONE_W, mScreenSize.x - ZONE_W * 2);
		int py = clamp(y - ZONE_H * 2, mScreenSize.y - ZONE_H * 2);
		if (mMagnifier.isShowing()) {
			// Width and height of -1 keep the current size while the window moves.
			mMagnifier.update(px, py, -1, -1);
		} else {
			mMagnifier.showAtLocation(parent, Gravity.NO_GRAVITY, px, py);
		}
	}

	public void hideNoteMagnifier() {
		if (mMagnifier != null && mMagnifier.isShowing()) {
			mMagnifier.dismiss();
		}
	}

	private static int clamp(int v, int max) {
		// Keeps v within 0..max; when max is not positive, as with an unset screen size or a popup
		// wider than the screen, only the floor of 0 applies.
		return Math.max(0, max > 0 ? Math.min(v, max) : v);
	}

	/** Shows the selection menu at the popup position. */
	public void showNotePopupMenu(View parent, int menuType) {
		// Stored first so that button clicks, the dismiss listener and the tag dialog all report
		// this menu type.
		mMenuType = menuType;
		// Closing the old menu here does not report a cancel, because hideNotePopupMenu sets
		// mHiding around its dismiss.
		hideNotePopupMenu();
		View v = LayoutInflater.from(mContext).inflate(R.layout.book_note_menu_popup_b, null);
		// Each pair is a button id and the item number reported for it; the id goes out as resId,
		// and color is always 0.
		int[][] items = { { R.id.btn_copy, 0 }, { R.id.btn_highlight, 1 }, { R.id.btn_note_text, 2 },
				{ R.id.btn_search, 3 } };
		for (final int[] item : items) {
			v.findViewById(item[0]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View b) {
					// The menu is hidden before the listener runs, so a click never also reports
					// cancel 6.
					hideNotePopupMenu();
					if (mListener != null) {
						mListener.onNoteMenuTapConfirmed(mMenuType, item[1], item[0], 0);
					}
				}
			});
		}
		mMenu = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Setting a background is what lets a touch outside dismiss the menu, and that dismissal
		// is reported as cancel.
		mMenu.setBackgroundDrawable(new ColorDrawable(0));
		mMenu.setOutsideTouchable(true);
		mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// Only dismissals that do not come through hideNotePopupMenu count as cancel 6.
				if (!mHiding && mListener != null) {
					mListener.onNoteMenuTapConfirmed(mMenuType, 6, 0, 0);
				}
			}
		});
		// UNSPECIFIED used as a whole spec means size 0 in unspecified mode, so the content is
		// measured at its natural size for placement.
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int x = clamp(mPopupPos.x, mScreenSize.x - v.getMeasuredWidth());
		// The menu sits above the popup position, so a y of 300 with a menu 120 tall puts it at
		// 180; it is then pushed back on screen at either edge.
		int y = clamp(mPopupPos.y - v.getMeasuredHeight(), mScreenSize.y - v.getMeasuredHeight());
		mMenu.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
	}

	public void hideNotePopupMenu() {
		if (mMenu != null && mMenu.isShowing()) {
			// dismiss calls the listener while mHiding is true, so resetting it straight
			// afterwards is enough.
			mHiding = true;
			mMenu.dismiss();
			mHiding = false;
		}
	}

	/** Asks for the text of a tag, starting from text; the text is handed back as the dialog closes. */
	public void setNoteTagText(String text) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.note_tag_edt_epub, null);
		final EditText edit = (EditText) v.findViewById(R.id.noteTagText);
		edit.setText(text);
		AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.note_tag_epub).setView(v)
				.setPositiveButton(R.string.note_tag_save, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (mListener != null) {
					// Reports with the menu type of the last menu shown.
					mListener.onNoteTagDialogDismiss(mMenuType, edit.getText().toString());
				}
			}
		});
		dialog.show();
	}

	/** Offers web searches for text and opens the one chosen. */
	public void goSearch(final String text) {
		// Base addresses in the same order as the names; the index chosen picks one, and the
		// URL-encoded text is appended to it.
		final String[] urls = { "https://www.baidu.com/s?wd=", "https://www.google.com/search?q=" };
		String[] names = { mContext.getString(R.string.search_web_baidu), mContext.getString(R.string.search_web_google) };
		new AlertDialog.Builder(mContext).setTitle(R.string.search_web_title)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[which] + Uri.encode(text)));
						// NEW_TASK allows the activity to start when mContext is not an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				}).show();
	}
}
