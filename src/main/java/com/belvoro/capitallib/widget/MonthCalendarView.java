/*
 * Draws a month as a GridView: the first row holds the weekday names, then come blank cells up to
 * the weekday of the 1st, then one cell per day. setYearMonth works out the blanks and the day
 * count and clears the marks. The previous and next buttons call it with the month shifted by one
 * and then tell the listener, which can supply marks through setMarkedDays. Tap handling and the
 * adapter both map a grid position back to a day with dayAt, so the marks decide which cells are
 * highlighted and which can be tapped.
 */
package com.belvoro.capitallib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoro.capitallib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One month as a grid of days under a title with the previous and next month buttons. Marked
 * days stand out and only they can be tapped. Months are counted from 0, as in Calendar.
 */
public class MonthCalendarView extends LinearLayout {
	/**
	 * Its length, seven, is the number of header cells; the names start on Sunday to match how
	 * leadingBlanks is counted.
	 */
	private static final String WEEK_NAMES = "日一二三四五六";

	public interface OnCalendarListener {
		/** The user went to another month; its marks are cleared until setMarkedDays. */
		void onMonthChanged(MonthCalendarView view, int year, int month);

		/** The user tapped a marked day. */
		void onDayClick(MonthCalendarView view, int year, int month, int day);
	}

	private TextView tvYearMonth;
	private GridView calendar;
	private ProgressBar calendarWait;
	private DayAdapter dayAdapter;
	private OnCalendarListener listener;

	/**
	 * The month shown, as normalised by Calendar.
	 */
	private int year;
	private int month;
	/** Blank cells before the 1st, one for each weekday before the month's first day. */
	private int leadingBlanks;
	private int daysInMonth;
	/**
	 * Days of the shown month, counted from 1; they are compared with dayAt results both when
	 * drawing and on taps.
	 */
	private List<Integer> markedDays = new ArrayList<Integer>();

	public MonthCalendarView(Context context) {
		super(context);
		init(context);
	}

	public MonthCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.calendar_view, this, true);
		tvYearMonth = (TextView) findViewById(R.id.tvYearMonth);
		calendar = (GridView) findViewById(R.id.calendar);
		calendarWait = (ProgressBar) findViewById(R.id.calendarWait);
		ImageButton ibtnPreviousMonth = (ImageButton) findViewById(R.id.ibtnPreviousMonth);
		ImageButton ibtnNextMonth = (ImageButton) findViewById(R.id.ibtnNextMonth);
		ibtnPreviousMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		ibtnNextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});

		dayAdapter = new DayAdapter();
		calendar.setAdapter(dayAdapter);
		// Only taps on marked days reach the listener; the adapter also disables unmarked cells.
		calendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int day = dayAt(position);
				if (markedDays.contains(day) && listener != null) {
					listener.onDayClick(MonthCalendarView.this, year, month, day);
				}
			}
		});

		Calendar today = Calendar.getInstance();
		// Starts on the current month, with no marks until the owner calls setMarkedDays.
		setYearMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
	}

	public void setOnCalendarListener(OnCalendarListener listener) {
		this.listener = listener;
	}

	/** Shows the given month (0 to 11) with no marked days. */
	public void setYearMonth(int year, int month) {
		Calendar first = Calendar.getInstance();
		// clear() drops the current time fields, so only the year, the month and day 1 are set.
		first.clear();
		first.set(year, month, 1);
		this.year = first.get(Calendar.YEAR);
		// Reading the fields back lets Calendar's lenient rollover handle an out-of-range month:
		// month 12 becomes month 0 of the next year, and -1 becomes month 11 of the year before.
		this.month = first.get(Calendar.MONTH);
		// DAY_OF_WEEK counts from SUNDAY = 1, so a month starting on a Sunday gets 0 blanks and
		// one starting on a Saturday gets 6.
		leadingBlanks = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysInMonth = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		markedDays.clear();
		tvYearMonth.setText(this.year + "年" + (this.month + 1) + "月");
		dayAdapter.notifyDataSetChanged();
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/** Marks the given days of the month shown. */
	public void setMarkedDays(List<Integer> days) {
		markedDays.clear();
		// Replaces the marks rather than adding to them, then redraws the grid.
		markedDays.addAll(days);
		dayAdapter.notifyDataSetChanged();
	}

	public void setWaiting(boolean waiting) {
		calendarWait.setVisibility(waiting ? View.VISIBLE : View.GONE);
	}

	private void changeMonth(int step) {
		// May pass month -1 or 12; setYearMonth normalises it before the listener reads year and
		// month.
		setYearMonth(year, month + step);
		if (listener != null) {
			listener.onMonthChanged(this, year, month);
		}
	}

	/** The day at a grid position, or 0 for a week name or a blank cell. */
	private int dayAt(int position) {
		// With 7 week names and 3 blanks, position 10 gives 10 - 7 - 3 + 1 = 1, the 1st; positions
		// 7 to 9 give values below 1, which map to 0.
		int day = position - WEEK_NAMES.length() - leadingBlanks + 1;
		return (day >= 1 && day <= daysInMonth) ? day : 0;
	}

	private class DayAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return WEEK_NAMES.length() + leadingBlanks + daysInMonth;
		}

		@Override
		public Object getItem(int position) {
			return dayAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the GridView ask isEnabled for each cell, so unmarked days and
			// header cells cannot be pressed.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return markedDays.contains(dayAt(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused, so the code below resets the text, size, background, typeface and
			// colour instead of relying on a fresh view.
			TextView cell = (TextView) convertView;
			if (cell == null) {
				cell = new TextView(getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.cell_height)));
			}
			int day = dayAt(position);
			boolean marked = markedDays.contains(day);
			if (position < WEEK_NAMES.length()) {
				cell.setText(String.valueOf(WEEK_NAMES.charAt(position)));
				cell.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.weekname_size));
				cell.setBackgroundColor(Color.TRANSPARENT);
			} else {
				cell.setText(day == 0 ? "" : String.valueOf(day));
				cell.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.cell_text_size_normal));
				cell.setBackgroundResource(marked ? R.drawable.cell_selected_background
						: R.drawable.cell_frame);
			}
			cell.setTypeface(marked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			cell.setTextColor(marked ? Color.WHITE : Color.DKGRAY);
			return cell;
		}
	}
}
