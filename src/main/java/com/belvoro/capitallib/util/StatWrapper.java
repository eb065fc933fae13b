/*
 * Logs named usage events at info level. Every public method passes its own name to record, which
 * adds the simple class name of the given context, so each log line shows the event and the screen
 * it came from. No state is kept, and the calls may come in any order.
 */
package com.belvoro.capitallib.util;

import android.content.Context;
import android.util.Log;

/**
 * Usage statistics. No statistics server is named anywhere, so each event is recorded in the log,
 * with the screen it came from.
 */
public class StatWrapper {
	/**
	 * Log tag shared by every event line, so all usage events can be filtered together.
	 */
	private static final String TAG = "StatWrapper";

	/**
	 * Builds one log line as the event, a space, then the context's simple class name; a call to
	 * onSearchBook from an activity class named SearchActivity logs "onSearchBook SearchActivity".
	 * A null context leaves just the event and a trailing space.
	 */
	private static void record(Context context, String event) {
		Log.i(TAG, event + " " + (context == null ? "" : context.getClass().getSimpleName()));
	}

	/**
	 * Each event method is a thin wrapper whose only effect is the log line; the context is used
	 * only for its class name and is not kept.
	 */
	public static void onAddBookMark(Context context) {
		record(context, "onAddBookMark");
	}

	public static void onAnnoBrush(Context context) {
		record(context, "onAnnoBrush");
	}

	public static void onAnnoChangeColor(Context context) {
		record(context, "onAnnoChangeColor");
	}

	public static void onAnnoChangeLine(Context context) {
		record(context, "onAnnoChangeLine");
	}

	public static void onAnnoHighLight(Context context) {
		record(context, "onAnnoHighLight");
	}

	public static void onAnnoLibreralLine(Context context) {
		record(context, "onAnnoLibreralLine");
	}

	public static void onAnnoLine(Context context) {
		record(context, "onAnnoLine");
	}

	public static void onAnnoList(Context context) {
		record(context, "onAnnoList");
	}

	public static void onAnnoNote(Context context) {
		record(context, "onAnnoNote");
	}

	public static void onAppUpdate(Context context) {
		record(context, "onAppUpdate");
	}

	public static void onBookBrowse(Context context) {
		record(context, "onBookBrowse");
	}

	public static void onBookContents(Context context) {
		record(context, "onBookContents");
	}

	public static void onBsReadBook(Context context) {
		record(context, "onBsReadBook");
	}

	public static void onBsRemoveBook(Context context) {
		record(context, "onBsRemoveBook");
	}

	public static void onDownloadBook(Context context) {
		record(context, "onDownloadBook");
	}

	public static void onJournalBrowse(Context context) {
		record(context, "onJournalBrowse");
	}

	public static void onNewspaperBrowse(Context context) {
		record(context, "onNewspaperBrowse");
	}

	/**
	 * onPause and onResume log like any other event and do nothing to the context passed in.
	 */
	public static void onPause(Context context) {
		record(context, "onPause");
	}

	public static void onPlayVideoOnLine(Context context) {
		record(context, "onPlayVideoOnLine");
	}

	public static void onReadBookOnLine(Context context) {
		record(context, "onReadBookOnLine");
	}

	public static void onReadChapterOnLine(Context context) {
		record(context, "onReadChapterOnLine");
	}

	public static void onReadJournalOnLine(Context context) {
		record(context, "onReadJournalOnLine");
	}

	public static void onResume(Context context) {
		record(context, "onResume");
	}

	public static void onSearchBook(Context context) {
		record(context, "onSearchBook");
	}

	public static void onSearchChapter(Context context) {
		record(context, "onSearchChapter");
	}

	public static void onSearchDissertation(Context context) {
		record(context, "onSearchDissertation");
	}

	public static void onSearchJournal(Context context) {
		record(context, "onSearchJournal");
	}

	public static void onSearchNews(Context context) {
		record(context, "onSearchNews");
	}

	public static void onSearchNewspaper(Context context) {
		record(context, "onSearchNewspaper");
	}

	public static void onSearchVideo(Context context) {
		record(context, "onSearchVideo");
	}

	public static void onSearchWeb(Context context) {
		record(context, "onSearchWeb");
	}

	public static void onSelectUnit(Context context) {
		record(context, "onSelectUnit");
	}

	public static void onUseBookMark(Context context) {
		record(context, "onUseBookMark");
	}

	/**
	 * A new event follows the same shape, a static method passing its own name to record, so log
	 * lines stay searchable by method name.
	 */
	public static void onVideoBrowse(Context context) {
		record(context, "onVideoBrowse");
	}
}
