/*
 * Shows one month of an account's ledger as a table of days. The header row starts on the saved
 * firstDayOfWeek setting, and each day cell carries that day's expense and income totals read from
 * LedgerDB. The previous and next buttons move cal by one month and redraw through showMonth,
 * which also empties the day list under the grid. Tapping a day cell runs showDay, which fills
 * that list with the date's transactions and then its transfers. The database helper is opened in
 * onCreate and closed in onDestroy, and every query goes through it.
 */
package com.apps.balli.acheckbook_ledger;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One month of an account (the extras ACC_ID and ACC_NAME) as a grid of days whose weeks start on
 * the setting firstDayOfWeek. Each day shows its expense and income totals; tapping a day lists
 * that day's transactions and transfers under the grid.
 */
public class CalendarActivity extends AppCompatActivity {

	/**
	 * Opened in onCreate and closed and set to null in onDestroy.
	 */
	LedgerDB mDbHelper;
	/**
	 * The first day of the month shown.
	 */
	Calendar cal;
	/**
	 * monthStr is indexed by Calendar.MONTH, which is 0-based. weekStr is indexed from Sunday at
	 * 0.
	 */
	String[] monthStr, weekStr;
	TableLayout calGrid;
	LinearLayout rowLay;
	/**
	 * -1 when the intent carries no ACC_ID extra.
	 */
	int selectedAccId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("ACC_NAME"));

		// Set before showMonth runs, because showMonth reads firstDayOfWeek from these settings.
		GlobalConfig.settings = getSharedPreferences(GlobalConfig.PREF, MODE_PRIVATE);
		mDbHelper = new LedgerDB(this);
		mDbHelper.open();

		selectedAccId = getIntent().getIntExtra("ACC_ID", -1);
		monthStr = getResources().getStringArray(R.array.monthStr);
		weekStr = getResources().getStringArray(R.array.weekStr);
		calGrid = (TableLayout) findViewById(R.id.calGrid);
		rowLay = (LinearLayout) findViewById(R.id.rowLay);

		cal = Calendar.getInstance();
		// Pinning the day to 1 makes DAY_OF_WEEK give the weekday of the month's first day. It
		// also keeps the month steps from clamping, as a step from the 31st would.
		cal.set(Calendar.DAY_OF_MONTH, 1);

		ImageButton prevBtn = (ImageButton) findViewById(R.id.prevBtn);
		ImageButton nextBtn = (ImageButton) findViewById(R.id.nextBtn);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cal.add(Calendar.MONTH, -1);
				showMonth();
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cal.add(Calendar.MONTH, 1);
				showMonth();
			}
		});

		showMonth();
	}

	private void showMonth() {
		TextView monthTV = (TextView) findViewById(R.id.month);
		monthTV.setText(monthStr[cal.get(Calendar.MONTH)] + ", " + cal.get(Calendar.YEAR));
		calGrid.removeAllViews();
		rowLay.removeAllViews();

		// 0 means Sunday, the same index base as weekStr.
		int firstDay = GlobalConfig.settings.getInt("firstDayOfWeek", 0);
		TableRow row = new TableRow(this);
		for (int i = 0; i < 7; i++) {
			// Wraps modulo 7. For example, firstDay 1 gives Mon through Sun. Names are cut to at
			// most three characters.
			String day = weekStr[(firstDay + i) % 7];
			row.addView(createCell(day.substring(0, Math.min(3, day.length())), null));
		}
		calGrid.addView(row);

		// DAY_OF_WEEK runs from 1 (Sunday), and weekStr starts on Sunday too.
		int blanks = (cal.get(Calendar.DAY_OF_WEEK) - 1 - firstDay + 7) % 7;
		// The first week row starts with blanks empty cells. For example, a month starting on
		// Wednesday (DAY_OF_WEEK 4) with firstDay 1 gives (4-1-1+7)%7 = 2 blanks, under Monday and
		// Tuesday.
		row = new TableRow(this);
		for (int i = 0; i < blanks; i++) {
			row.addView(createCell("", null));
		}
		// Year and month prefix; each day's value is appended to it to form the date passed to the
		// queries and to createCell.
		String month = cal.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(cal.get(Calendar.MONTH) + 1);
		for (int day = 1; day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			// A row goes into the grid only once it holds seven cells. The last, possibly shorter
			// row is added after the loop.
			if (row.getChildCount() == 7) {
				calGrid.addView(row);
				row = new TableRow(this);
			}
			String date = month + GlobalConfig.getDoubleDigitValue(day);
			row.addView(createCell(day + getDayTotals(date), date));
		}
		calGrid.addView(row);
	}

	/**
	 * The day's expense and income totals as extra lines, red and green; nothing for none.
	 */
	private String getDayTotals(String date) {
		float exp = 0, income = 0;
		// Each row holds a total in column 0 and a type in column 1, 0 for expense and 1 for
		// income. A later row of the same type overwrites the earlier one.
		Cursor cur = mDbHelper.fetchExpIncDailyTotal(date, selectedAccId);
		if (cur != null) {
			while (cur.moveToNext()) {
				if (cur.getInt(1) == 0) {
					exp = cur.getFloat(0);
				} else if (cur.getInt(1) == 1) {
					income = cur.getFloat(0);
				}
			}
			cur.close();
		}
		String str = "";
		// Only totals above zero get a line, so a day without entries shows just its number.
		if (exp > 0)
			str += "<br/><small><font color=\"#D32F2F\">" + GlobalConfig.getThousandComma(exp) + "</font></small>";
		if (income > 0)
			str += "<br/><small><font color=\"#388E3C\">" + GlobalConfig.getThousandComma(income) + "</font></small>";
		return str;
	}

	/**
	 * A grid cell; a day's cell carries its yyyyMMdd date as its tag and lists the day when tapped.
	 */
	private TextView createCell(String text, final String date) {
		TextView tv = new TextView(this);
		// Parsed as HTML so the font and small tags from getDayTotals render as colour and size.
		tv.setText(Html.fromHtml(text));
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(2, 8, 2, 8);
		tv.setTextColor(Color.BLACK);
		if (date != null) {
			tv.setTag(date);
			// The cell matching getCurrentDate gets the green background; every other day cell is
			// white.
			tv.setBackgroundColor(date.equals(GlobalConfig.getCurrentDate()) ? Color.parseColor("#C1FABF") : Color.WHITE);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDay(date);
				}
			});
		}
		return tv;
	}

	private void showDay(String date) {
		rowLay.removeAllViews();
		addDayRow("<b>" + GlobalConfig.getSelectedDateFormat(this, date) + "</b>");

		Cursor cursor = mDbHelper.fetchCalRecordsByDate(date, selectedAccId);
		// One row per transaction. An empty or null category reads as uncategorized. exp_is_credit
		// 1 reads as credit and anything else as debit, and a VOID status adds a note after the
		// amount.
		while (cursor.moveToNext()) {
			String catName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
			if (catName == null || catName.equals(""))
				catName = getString(R.string.uncategorized);
			String type = getString(cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_credit")) == 1 ? R.string.credit : R.string.debit);
			String str = cursor.getString(cursor.getColumnIndexOrThrow("exp_payee_name")) + "<br/><small><i>" + catName + "</i></small><br/>"
					+ type + " " + GlobalConfig.getThousandComma(cursor.getFloat(cursor.getColumnIndexOrThrow("exp_amount")));
			if (cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_status")) == LedgerViewActivity.VOID)
				str += " (" + getString(R.string.trans_void) + ")";
			addDayRow(str);
		}
		cursor.close();

		// Transfers where this account is either the sender or the receiver.
		cursor = mDbHelper.fetchTransferRecordOnTapDate(date, selectedAccId);
		while (cursor.moveToNext()) {
			int fromId = cursor.getInt(cursor.getColumnIndexOrThrow("trans_from_id"));
			String amount = GlobalConfig.getThousandComma(cursor.getFloat(cursor.getColumnIndexOrThrow("trans_amount")));
			// Worded as the ledger words a transfer: money going out is a debit to the other
			// account, money coming in a credit from it.
			if (fromId == selectedAccId) {
				addDayRow(getString(R.string.trans_to) + " " + getAccountName(cursor.getInt(cursor.getColumnIndexOrThrow("trans_to_id")))
						+ "<br/>" + getString(R.string.debit) + " " + amount);
			} else {
				addDayRow(getString(R.string.trans_from) + " " + getAccountName(fromId)
						+ "<br/>" + getString(R.string.credit) + " " + amount);
			}
		}
		cursor.close();
	}

	private void addDayRow(String html) {
		TextView tv = new TextView(this);
		tv.setText(Html.fromHtml(html));
		tv.setPadding(5, 10, 5, 10);
		rowLay.addView(tv);
	}

	/**
	 * Returns an empty string when no account has the id.
	 */
	private String getAccountName(int id) {
		String val = "";
		Cursor c = mDbHelper.getAccountNameById(id + "");
		if (c.moveToFirst()) {
			val = c.getString(c.getColumnIndexOrThrow("acc_name"));
		}
		c.close();
		return val;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set to null after closing, so the helper is never closed twice.
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
}
