/*
 * Loads a newspaper's publication dates from the date service in three steps: the years, then the
 * months of a year, then the days of a month. Each step is fetched on its own thread and delivered
 * to NPCalendarHandler, which updates the calendar or the dialog on the UI thread. At start, one
 * thread fetches the years and then the newest year's months and days. After that, a month change
 * on the calendar or the dialog's OK fetches that month's days, and stopping the year wheel
 * refetches its months. Each message carries its year and month in arg1 and arg2, so the handler
 * can drop answers that no longer match what is shown.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.widget.MonthCalendarView;
import com.belvoro.capitallib.widget.OnWheelScrollListener;
import com.belvoro.capitallib.widget.WheelView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses one newspaper by date: a month calendar marks the days that have an issue, starting at
 * the newest month. Year and month are picked on two wheels, or stepped with the calendar's
 * arrows. A marked day opens that day's articles in SearchResultActivity. Months are counted from
 * 0, as JsonParser.getNPMonthList gives them.
 */
public class NPCalendarActivity extends Activity {
	private TextView tvNpCalendarTitle;
	private MonthCalendarView cvNpCalendar;
	private Button setCalendarYearMonth;

	private String npId;
	private String title;
	/** The years that have issues, oldest first. */
	private ArrayList<Integer> years = new ArrayList<Integer>();
	/** The months of the year chosen on the dialog's year wheel, oldest first. */
	ArrayList<Integer> dialogMonths = new ArrayList<Integer>();
	/** The year whose months the month wheel is waiting for. */
	private int dialogYear;
	private IntegerWheelAdapter monthAdapter;
	private WheelView monthWheel;
	/**
	 * Receives every worker result; it is created before any thread starts, so no worker posts to
	 * a null handler.
	 */
	private NPCalendarHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.np_calendar);
		tvNpCalendarTitle = (TextView) findViewById(R.id.tvNpCalendarTitle);
		cvNpCalendar = (MonthCalendarView) findViewById(R.id.cvNpCalendar);
		setCalendarYearMonth = (Button) findViewById(R.id.setCalendarYearMonth);
		handler = new NPCalendarHandler();

		npId = getIntent().getStringExtra("npId");
		title = getIntent().getStringExtra("title");
		tvNpCalendarTitle.setText(title);

		cvNpCalendar.setOnCalendarListener(new MonthCalendarView.OnCalendarListener() {
			@Override
			public void onMonthChanged(MonthCalendarView view, int year, int month) {
				asynGetDays(year, month);
			}

			@Override
			public void onDayClick(MonthCalendarView view, int year, int month, int day) {
				openDay(year, month, day);
			}
		});
		setCalendarYearMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showYearMonthDialog();
			}
		});

		// The calendar waits until the first month's days arrive, or until YEARS_READY reports
		// that there are no months.
		cvNpCalendar.setWaiting(true);
		new Thread() {
			public void run() {
				// The newest year, then its newest month, is shown first.
				ArrayList<Integer> yearList = new ArrayList<Integer>();
				JsonParser.getNPYearList(dateUrl(), yearList);
				// Sorted ascending so that the last entry is the newest year; an empty list leaves
				// year at 0 and monthList empty.
				Collections.sort(yearList);
				ArrayList<Integer> monthList = new ArrayList<Integer>();
				int year = 0;
				if (!yearList.isEmpty()) {
					year = yearList.get(yearList.size() - 1);
					monthList = getMonths(year);
				}
				// Sent even when there are no months, so that years is set and the wait can end;
				// arg1 carries the month count that the handler tests.
				handler.obtainMessage(NPCalendarHandler.YEARS_READY, monthList.size(), 0,
						yearList).sendToTarget();
				// With no months there is no month to show and no days to fetch.
				if (monthList.isEmpty())
					return;
				int month = monthList.get(monthList.size() - 1);
				// MONTH_SHOW is queued before DAYS_READY, and the handler takes messages in order,
				// so when the days arrive the calendar already shows this year and month and the
				// handler's check accepts them.
				handler.obtainMessage(NPCalendarHandler.MONTH_SHOW, year, month).sendToTarget();
				handler.obtainMessage(NPCalendarHandler.DAYS_READY, year, month,
						getDays(year, month)).sendToTarget();
			}
		}.start();
	}

	private String dateUrl() {
		// Every date request starts from this URL with the newspaper id filled in; getMonths and
		// getDays add their parameters with "&".
		return String.format(WebInterfaces.NP_DATE_BASE_URL, npId);
	}

	/** Runs on a worker thread. */
	private ArrayList<Integer> getMonths(int year) {
		ArrayList<Integer> monthList = new ArrayList<Integer>();
		// Sorted ascending, so that both the startup code and selected() find the newest month at
		// the end.
		JsonParser.getNPMonthList(dateUrl() + "&year=" + year, monthList);
		Collections.sort(monthList);
		return monthList;
	}

	/** Runs on a worker thread. */
	private ArrayList<Integer> getDays(int year, int month) {
		ArrayList<Integer> dayList = new ArrayList<Integer>();
		// The calendar counts months from 0 while the service is sent month + 1; for example,
		// month 0 requests month=1.
		JsonParser.getNPDayList(dateUrl() + "&year=" + year + "&month=" + (month + 1), dayList);
		return dayList;
	}

	private void asynGetDays(final int year, final int month) {
		// Waiting shows until DAYS_READY for this year and month arrives; an answer for a month
		// left in the meantime is dropped, and the wait lasts until the latest month's answer
		// comes.
		cvNpCalendar.setWaiting(true);
		new Thread() {
			public void run() {
				handler.obtainMessage(NPCalendarHandler.DAYS_READY, year, month,
						getDays(year, month)).sendToTarget();
			}
		}.start();
	}

	private void asynGetDialogMonths(final int year) {
		// Recorded before the thread starts, so only the answer for the last year asked for is
		// applied to the month wheel.
		dialogYear = year;
		new Thread() {
			public void run() {
				handler.obtainMessage(NPCalendarHandler.DIALOG_MONTHS_READY, year, 0,
						getMonths(year)).sendToTarget();
			}
		}.start();
	}

	private void showYearMonthDialog() {
		// There is nothing to pick before the years have loaded, or when there are none.
		if (years.isEmpty())
			return;
		// Both the view and the dialog are built on getParent(), the activity hosting this one.
		View view = LayoutInflater.from(getParent()).inflate(
				R.layout.set_np_calendar_year_month, null);
		final WheelView yearWheel = (WheelView) view.findViewById(R.id.yearWheelView);
		monthWheel = (WheelView) view.findViewById(R.id.monthWheelView);
		// Both wheels list the newest first, so index i is item size-1-i.
		final IntegerWheelAdapter yearAdapter = new IntegerWheelAdapter(years);
		yearWheel.setAdapter(yearAdapter);
		// Opens on the calendar's current year; with years [2019, 2020, 2021] and 2020 shown, list
		// index 1 becomes wheel item 3 - 1 - 1 = 1. A year that is not in the list starts at item
		// 0, the newest.
		int yearIndex = years.indexOf(cvNpCalendar.getYear());
		yearWheel.setCurrentItem(yearIndex < 0 ? 0 : years.size() - 1 - yearIndex);
		// A new list for each dialog; the month adapter holds it by reference, so the handler's
		// clear and addAll change what the wheel shows.
		dialogMonths = new ArrayList<Integer>();
		monthAdapter = new IntegerWheelAdapter(dialogMonths);
		monthAdapter.setOffset(1);
		monthWheel.setAdapter(monthAdapter);
		// The month wheel stays empty until the first DIALOG_MONTHS_READY for the opening year
		// fills it.
		asynGetDialogMonths(selected(years, yearWheel));
		yearWheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			// Fires only when the wheel stops, so a fling asks for months once rather than for
			// each year it passes.
			public void onScrollingFinished(WheelView wheel) {
				asynGetDialogMonths(selected(years, wheel));
			}
		});

		new AlertDialog.Builder(getParent()).setTitle("选择年月").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no months loaded, or none for this year, there is nothing to pick,
						// so OK just closes the dialog.
						if (dialogMonths.isEmpty())
							return;
						int year = selected(years, yearWheel);
						int month = selected(dialogMonths, monthWheel);
						cvNpCalendar.setYearMonth(year, month);
						asynGetDays(year, month);
					}
				}).setNegativeButton("取消", null).show();
	}

	private static int selected(ArrayList<Integer> items, WheelView wheel) {
		// Maps the wheel's newest-first index back to the ascending list: with 4 items, wheel item
		// 0 is items[3] and item 3 is items[0].
		return items.get(items.size() - 1 - wheel.getCurrentItem());
	}

	private void openDay(int year, int month, int day) {
		Intent intent = new Intent(this, SearchResultActivity.class);
		Bundle bundle = new Bundle();
		// The month goes out as month + 1; for example, year 2021, month 0, day 5 fills the
		// template with 2021, 1 and 5.
		bundle.putString("searchPath",
				String.format(WebInterfaces.NP_DATA_LIST_URL, npId, year, month + 1, day));
		bundle.putString("domain", WebInterfaces.NEWSPAPERURL_HOST + WebInterfaces.DETAIL_PATH);
		bundle.putString("hasSort", "NO");
		bundle.putString("type", "newspaper");
		bundle.putString("title",
				title + " " + String.format("%d.%02d.%02d", year, month + 1, day));
		intent.putExtras(bundle);
		((HomeHostActivity) HomeHostActivity.context).switchActivity("searchResultActivity",
				intent);
	}

	@Override
	public void onBackPressed() {
		((HomeHostActivity) HomeHostActivity.context).back();
	}

	/**
	 * Created on the UI thread in onCreate, so every view and field update that the workers
	 * request runs on that thread.
	 */
	class NPCalendarHandler extends Handler {
		public static final int YEARS_READY = 0;
		public static final int MONTH_SHOW = 1;
		public static final int DAYS_READY = 2;
		public static final int DIALOG_MONTHS_READY = 3;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case YEARS_READY:
				// The field is replaced as a whole; showYearMonthDialog does nothing until this
				// message has arrived with a non-empty list.
				years = (ArrayList<Integer>) msg.obj;
				// arg1 is the number of months of the newest year; with none there is nothing to
				// mark.
				if (msg.arg1 == 0)
					cvNpCalendar.setWaiting(false);
				break;
			case MONTH_SHOW:
				cvNpCalendar.setYearMonth(msg.arg1, msg.arg2);
				break;
			case DAYS_READY:
				// Days of a month the user has already left are dropped.
				if (msg.arg1 == cvNpCalendar.getYear() && msg.arg2 == cvNpCalendar.getMonth()) {
					cvNpCalendar.setMarkedDays((ArrayList<Integer>) msg.obj);
					cvNpCalendar.setWaiting(false);
				}
				break;
			case DIALOG_MONTHS_READY:
				// A reply for a year the wheel has since left is ignored; the reply to the later
				// request still comes.
				if (msg.arg1 != dialogYear)
					break;
				dialogMonths.clear();
				dialogMonths.addAll((ArrayList<Integer>) msg.obj);
				// The adapter is set again after its list has changed, and the wheel returns to
				// item 0, which selected() maps to the newest month.
				monthWheel.setAdapter(monthAdapter);
				monthWheel.setCurrentItem(0);
				break;
			default:
				break;
			}
		}
	}
}
