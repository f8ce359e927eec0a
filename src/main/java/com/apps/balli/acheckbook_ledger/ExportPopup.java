/*
 * Lets the user pick a date range and a date format for one account, then writes that account's
 * ledger entries and transfers into an .xls workbook with a running balance. It can also mail or
 * share the workbook afterwards. The export button and the two menu items set whatToDo and go
 * through performWithPermissions and performAction to start ExportFileAs. That task clears
 * expArrList, and its background step calls exportExcelFile, which fetches rows, sorts them,
 * computes the balance and writes the sheet. onPostExecute then reports a failure or acts on
 * whatToDo. The shared state
 * is startDate and endDate (yyyyMMdd strings set by the spinner or the pickers), expArrList and
 * exportDir.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ExportPopup extends AppCompatActivity {
	ProgressBar                 progressBar;
	/**
	 * Chooses which bound ondate updates: the FROM row's listener sets 0 (start date) and the TO
	 * row's listener sets 1 (end date), each just before the picker opens.
	 */
	int                         DATE_DIALOG_ID = 0;
	private String              startDate, endDate;
	int                         selectedAccSpinnerPos;
	/**
	 * selectedDateSpinnerPos indexes both the range switch and getDateSpinnerArr, which is used
	 * for the file name. selectedDateFormatSpinnerPos is replaced in onCreate by the saved
	 * DATE_FORMAT_POS value.
	 */
	int                         selectedDateSpinnerPos, selectedDateFormatSpinnerPos = 0;
	private static final int    SEND_MAIL 	= 1;
	private static final int    SHARE 		= 2;
	LedgerDB                    mDbHelper;
	int                         mFromYear, mToYear;
	int                         mFromMonth, mToMonth;
	int                         mFromDate, mToDate;
	TextView                    fromDate;
	TextView                    toDate;
	ArrayList<ExpenseDataHolder> expArrList;
	File                        exportDir;
	Permissions                 permission = new Permissions(this);
	/**
	 * 0 means a plain export that ends with a toast, SEND_MAIL opens an email chooser, and SHARE
	 * opens a share intent. The value is read in onPostExecute after the file is written.
	 */
	int whatToDo = 0;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.export_popup);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.export));
		getSupportActionBar().setSubtitle(getIntent().getStringExtra("ACC_NAME"));
		if (mDbHelper == null) {
			mDbHelper = new LedgerDB(this);
		}
		// The helper must be open before any fetch in exportExcelFile runs; onDestroy closes it.
		mDbHelper.open();

		// GlobalConfig.settings is assigned here before the format spinner listener writes to it,
		// so onCreate must run before any format selection.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		selectedDateFormatSpinnerPos = GlobalConfig.settings.getInt("DATE_FORMAT_POS", 0);

		expArrList = new ArrayList<ExpenseDataHolder>();

		// add progressbar to layout
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.exportLay);
		// The progress bar is added in code and starts hidden; ExportFileAs shows it in
		// onPreExecute and hides it in onPostExecute.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, params);
		progressBar.setVisibility(View.GONE);

		showExportPopup();
	}

	private void showExportPopup(){
		// control intialization
		RelativeLayout fromDatelay = (RelativeLayout) findViewById(R.id.fromlay);
		RelativeLayout toDatelay = (RelativeLayout) findViewById(R.id.tolay);
		fromDate = (TextView) findViewById(R.id.fromDate);
		toDate = (TextView) findViewById(R.id.toDate);
		Button exportBtn = (Button) findViewById(R.id.export);
		Spinner dateSpinner = (Spinner) findViewById(R.id.date_spinner);
		Spinner dateFormatSpinner = (Spinner) findViewById(R.id.date_format_spinner);
		final LinearLayout dateLay = (LinearLayout) findViewById(R.id.lay);

		// FROM lay onclick listener
		fromDatelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DATE_DIALOG_ID = 0;
				showDatePicker();
			}
		});

		// TO lay onclick listener
		toDatelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DATE_DIALOG_ID = 1;
				showDatePicker();
			}
		});

		// Export button listener
		exportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(GlobalConfig.isExternalStorageReady()){
					whatToDo = 0;
					performWithPermissions(Permissions.FileAction.WRITE);
				}else {
					Toast.makeText(ExportPopup.this, getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
				}
			}
		});


		// Date spinner
		ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getDateSpinnerArr());
		dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateSpinner.setAdapter(dateAdapter);

		// Each option fills startDate and endDate as yyyyMMdd bounds. Android also reports the
		// spinner's initial selection, so position 0 sets both bounds before any export can start.
		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				switch (pos) {
				// current month
				case 0:
					selectedDateSpinnerPos = 0;
					// The month prefix gets day 01 as the lower bound and day 31 as the upper
					// bound for every month.
					startDate = GlobalConfig.getCurrentMonth() + "01";
					endDate = GlobalConfig.getCurrentMonth() + "31";
					dateLay.setVisibility(View.GONE);
					break;

					// previous month
				case 1:
					selectedDateSpinnerPos = 1;
					// If today is in January 2014, getPreMonth gives "201312", so the range is
					// "20131201" to "20131231".
					startDate = getPreMonth() + "01";
					endDate = getPreMonth() + "31";
					dateLay.setVisibility(View.GONE);
					break;

					// all
				case 2:
					selectedDateSpinnerPos = 2;
					// An empty start and an end after every yyyyMMdd date take in all the rows.
					startDate = "";
					endDate = "99999999";
					dateLay.setVisibility(View.GONE);
					break;

					// custom range
				case 3:
					selectedDateSpinnerPos = 3;
					// Only this option shows the FROM/TO rows, and it sets numeric bounds first.
					// ondate relies on that when it parses startDate and endDate.
					setDefaultDate();
					dateLay.setVisibility(View.VISIBLE);
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// date format spinner
		String[] dateFormatOption = {
				getString(R.string.dec) + " 31-2013",
				"12/31/2013",
				"31/12/2013",
				"2013/12/31",
				"2013-12-31",
				"12-31-2013",
				"31-12-2013",
		};

		ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, dateFormatOption);
		dateFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateFormatSpinner.setAdapter(dateFormatAdapter);

		dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The position is stored under DATE_FORMAT_POS so the next onCreate restores it.
				// It is also read when dates are shown and when the sheet is written.
				selectedDateFormatSpinnerPos = pos;

				SharedPreferences.Editor edit = GlobalConfig.settings.edit();
				edit.putInt("DATE_FORMAT_POS", pos);
				edit.commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Restores the saved format. The listener fires again and stores the same value.
		dateFormatSpinner.setSelection(selectedDateFormatSpinnerPos);
	}

	private void setDefaultDate(){
		// The end date is today and the start date is one month earlier. Both are stored as fields
		// for the pickers and as yyyyMMdd strings for the queries.
		Calendar c = Calendar.getInstance();

		// to date
		mToYear = c.get(Calendar.YEAR);
		mToMonth = c.get(Calendar.MONTH);
		mToDate = c.get(Calendar.DATE);

		// from date
		c.add(Calendar.MONTH, -1); // subtract a month
		mFromYear = c.get(Calendar.YEAR);
		mFromMonth = c.get(Calendar.MONTH);
		mFromDate = c.get(Calendar.DATE);

		// Calendar months are zero-based, hence the +1. November 5 2013 gives 2013 + "11" + "05" =
		// "20131105". getSelectedDateFormat slices at fixed positions, so month and day must be
		// two characters each.
		startDate = mFromYear + GlobalConfig.getDoubleDigitValue(mFromMonth + 1) + GlobalConfig.getDoubleDigitValue(mFromDate);
		endDate = mToYear + GlobalConfig.getDoubleDigitValue(mToMonth + 1) + GlobalConfig.getDoubleDigitValue(mToDate);

		fromDate.setText(getSelectedDateFormat(this, startDate, selectedDateFormatSpinnerPos));
		toDate.setText(getSelectedDateFormat(this, endDate, selectedDateFormatSpinnerPos));
	}

	/**
	 * Takes an eight-character yyyyMMdd string and rearranges its year, month and day parts. For
	 * example, "20131231" with format 2 gives "31/12/2013".
	 */
	private String getSelectedDateFormat(Context ctx, String date, int formatVal){
		String mYear = date.substring(0, 4);
		String mMon = date.substring(4, 6);
		String mDay = date.substring(6);

		String formattedDate = "";

		switch (formatVal) {
		case 0: // Dec 31-2013
			// The month number picks a localized name from the monthStr array, shifted to a
			// zero-based index: "12" gives monthStr[11].
			String[] monthStr = ctx.getResources().getStringArray(R.array.monthStr);
			formattedDate = monthStr[Integer.parseInt(mMon)-1] + " " + mDay + "-" + mYear;
			break;

		case 1: // 12/31/2013
			formattedDate = mMon + "/" + mDay + "/" + mYear;
			break;

		case 2: // 31/12/2013
			formattedDate = mDay + "/" + mMon + "/" + mYear;
			break;

		case 3: // 2013/12/31
			formattedDate = mYear + "/" + mMon + "/" + mDay;
			break;

		case 4: // 2013-12-31
			formattedDate = mYear + "-" + mMon + "-" + mDay;
			break;

		case 5: // 12-31-2013
			formattedDate = mMon + "-" + mDay + "-" + mYear;
			break;

		case 6: // 31-12-2013
			formattedDate = mDay + "-" + mMon + "-" + mYear;
			break;

		// Any position outside 0–6 falls back to the same layout as case 1 (MM/dd/yyyy).
		default:
			formattedDate = mMon + "/" + mDay + "/" + mYear;
		}
		return formattedDate;
	}

	/**
	 * Get xls file name
	 *
	 * @return
	 */
	private String getFileTitle(){
		// The account name and the label of the chosen range are joined. The label comes from the
		// same array the spinner shows, indexed by selectedDateSpinnerPos.
		String[] dateArr = getDateSpinnerArr();

		String xlsFileName = getIntent().getStringExtra("ACC_NAME")
				+ "_" + dateArr[selectedDateSpinnerPos] + ".xls";

		// Slashes, hyphens and spaces become underscores and commas are dropped. For example,
		// "Joint-Acc" with the label "Dec 2013" becomes "Joint_Acc_Dec_2013.xls".
		if(xlsFileName.contains("/")){
			xlsFileName = xlsFileName.replaceAll("/", "_");
		}
		if(xlsFileName.contains("-")){
			xlsFileName = xlsFileName.replaceAll("-", "_");
		}
		if(xlsFileName.contains(" ")){
			xlsFileName = xlsFileName.replaceAll(" ", "_");
		}

		if(xlsFileName.contains(",")){
			xlsFileName = xlsFileName.replaceAll(",", "");
		}
		// replaceAll matches from left to right without overlap, so a run of three underscores
		// becomes two.
		if(xlsFileName.contains("__")){
			xlsFileName = xlsFileName.replaceAll("__", "_");
		}
		return xlsFileName;
	}

	/**
	 * Export data to xls file
	 *
	 * @param fileName
	 * @throws IOException
	 */
	private void exportExcelFile(String fileName) throws IOException {
		// Runs on the ExportFileAs background thread. It also sets exportDir, which onPostExecute
		// later uses to find the file.
		if(GlobalConfig.isExternalStorageReady()){
			exportDir = new File(GlobalConfig.ROOT + File.separator
					+ "CheckbookLedger" + File.separator + "Export");

			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}

			File destFile = new File(exportDir, fileName);

			// create wb
			WorkbookSettings wbSettings = new WorkbookSettings();
			wbSettings.setLocale(Locale.getDefault());

			try {
				WritableWorkbook workbook = Workbook.createWorkbook(destFile, wbSettings);

				// use sheet name same as file name
				WritableSheet sheet = workbook.createSheet(fileName, 0);
				String symbol = " (" + GlobalConfig.getCurrencySymbol() + ")";
				// A cell that could not be written fails the export once the workbook is closed.
				WriteException cellError = null;

				try {
					sheet.addCell(new Label(0, 0, getString(R.string.check_no)));
					sheet.addCell(new Label(1, 0, getString(R.string.date)));
					sheet.addCell(new Label(2, 0, getString(R.string.desc_payee)));
					sheet.addCell(new Label(3, 0, getString(R.string.debit) + symbol));
					sheet.addCell(new Label(4, 0, getString(R.string.credit) + symbol));
					sheet.addCell(new Label(5, 0, getString(R.string.balance) + symbol));

					// fetch all records by accId and add to expArrayList
					int accId = getIntent().getIntExtra("ACC_ID", -1);
					// Both fetches append to expArrList, which onPreExecute has already cleared.
					// Ledger rows come first, then transfers, and the date sort interleaves them.
					fetchAllRecordsByAccount(accId);
					// fetch all Transfer records by accId and add to expArrayList
					fetchTransferRecord(accId);
					// sort list by date
					sortListByDate();

					// The balance before the range is the ACC_BAL extra plus the net ledger amount
					// and net transfers up to startDate. Transfer sums with isFrom false are added
					// and those with isFrom true are subtracted. For example, 100 + 50 + 30 − 20 =
					// 160.
					float startingBal = getIntent().getFloatExtra("ACC_BAL", 0)
							+ fetchLedgerBalance(accId)
							+ fetchFromToTransferBalance(accId, false)
							- fetchFromToTransferBalance(accId, true);
					float cummuAmt = startingBal;

					// The "#.00" pattern shows two decimals in the sheet, so 5 displays as 5.00.
					WritableCellFormat numberFormat = new WritableCellFormat(new NumberFormat("#.00"));
					// send data to sheet
					if (expArrList != null) {
						sheet.addCell(new Label(2, 1, getString(R.string.starting_bal)));
						sheet.addCell(new Number(5, 1, startingBal, numberFormat));

						// cummuAmt carries the balance from row to row. For example, 160 followed
						// by a 40 debit gives 120, and a void 10 credit after that is still listed
						// but leaves the balance at 120.
						for (int i = 0; i < expArrList.size(); i++) {
							String chkNo;
							float dbtAmt;
							float crdtAmt;

							// status VOID marks a void entry, which is not added to the balance
							if (expArrList.get(i).isExpIsTransfer()) {
								chkNo = "";

								// For transfers, the income field holds the source account id.
								// When it equals this account the money leaves the account and
								// counts as a debit; otherwise it counts as a credit.
								if (expArrList.get(i).getExpIsIncome() == getIntent().getIntExtra("ACC_ID", -1)) {
									dbtAmt = expArrList.get(i).getExpAmount();
									crdtAmt = 0.0f;
									if (expArrList.get(i).getExpIsStatus() != LedgerViewActivity.VOID) {
										cummuAmt = cummuAmt - expArrList.get(i).getExpAmount();
									}
								} else {
									dbtAmt = 0.0f;
									crdtAmt = expArrList.get(i).getExpAmount();
									if (expArrList.get(i).getExpIsStatus() != LedgerViewActivity.VOID) {
										cummuAmt = cummuAmt + expArrList.get(i).getExpAmount();
									}
								}
							} else {
								chkNo = expArrList.get(i).getExpCheckNo();

								// For ledger entries, exp_is_credit equal to 1 means a credit; any
								// other value is treated as a debit.
								if (expArrList.get(i).getExpIsIncome() == 1) {
									dbtAmt = 0.0f;
									crdtAmt = expArrList.get(i).getExpAmount();
									if (expArrList.get(i).getExpIsStatus() != LedgerViewActivity.VOID) {
										cummuAmt = cummuAmt + expArrList.get(i).getExpAmount();
									}
								} else {
									dbtAmt = expArrList.get(i).getExpAmount();
									crdtAmt = 0.0f;
									if (expArrList.get(i).getExpIsStatus() != LedgerViewActivity.VOID) {
										cummuAmt = cummuAmt - expArrList.get(i).getExpAmount();
									}
								}
							}

							sheet.addCell(new Label(0, i + 2, chkNo));
							sheet.addCell(new Label(1, i + 2, getSelectedDateFormat(this,
									expArrList.get(i).getExpDate(), selectedDateFormatSpinnerPos)));
							// Void rows stay in the sheet with their amounts shown, and their
							// payee is tagged with the void label.
							if (expArrList.get(i).getExpIsStatus() == LedgerViewActivity.VOID) {
								sheet.addCell(new Label(2, i + 2, expArrList.get(i).getExpPayee()
										+ " (" + getString(R.string.trans_void) + ")"));
							} else {
								sheet.addCell(new Label(2, i + 2, expArrList.get(i).getExpPayee()));
							}
							sheet.addCell(new Number(3, i + 2, dbtAmt, numberFormat));
							sheet.addCell(new Number(4, i + 2, crdtAmt, numberFormat));
							sheet.addCell(new Number(5, i + 2, cummuAmt, numberFormat));
						}
					}
				} catch (RowsExceededException e) {
					e.printStackTrace();
					cellError = e;
				} catch (WriteException e) {
					e.printStackTrace();
					cellError = e;
				}

				try {
					workbook.write();
				} finally {
					// Closed even when the write fails, so the file handle is released.
					try {
						workbook.close();
					} catch (WriteException e) {
						e.printStackTrace();
						throw new IOException(e);
					}
				}
				if (cellError != null) {
					throw new IOException(cellError);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Handed on, so ExportFileAs reports the failure instead of a file.
				throw e;
			}
		} else {
			Toast.makeText(this, getString(R.string.sdcard_not_mounted), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * get spinner date option array
	 *
	 * @return
	 */
	private String[] getDateSpinnerArr() {
		// The order must match the cases in the date spinner listener (current month, previous
		// month, all, custom range) because positions index both.
		return new String[] {
				GlobalConfig.getFormattedMonth(this, GlobalConfig.getCurrentMonth(), true),
				GlobalConfig.getFormattedMonth(this, getPreMonth(), true),
				getResources().getString(R.string.all),
				getResources().getString(R.string.custom_date_range)
		};
	}

	/**
	 * Get previous month
	 *
	 * @return
	 */
	private String getPreMonth(){
		// Returns yyyyMM for the month before now. In January 2014 it returns "201312".
		Calendar c = Calendar.getInstance();
		// subtract one month
		c.add(Calendar.MONTH, -1);
		return c.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1);
	}

	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			switch (DATE_DIALOG_ID) {

			case 0: // start date
				// The picked date is turned into a yyyyMMdd integer and kept only if it is not
				// after the current end date. For example, 20131215 is rejected when endDate is
				// 20131205, and the bounds stay unchanged.
				if(Integer.parseInt(new StringBuilder().append(year).append(GlobalConfig.getDoubleDigitValue(monthOfYear + 1))
						.append(GlobalConfig.getDoubleDigitValue(dayOfMonth)).toString()) <= Integer.parseInt(endDate)){
					mFromYear 	= year;
					mFromMonth 	= monthOfYear;
					mFromDate 	= dayOfMonth;
					startDate 	= mFromYear + GlobalConfig.getDoubleDigitValue(mFromMonth + 1) + GlobalConfig.getDoubleDigitValue(mFromDate);
					fromDate.setText(getSelectedDateFormat(ExportPopup.this, startDate, selectedDateFormatSpinnerPos));
				}
				break;

			case 1: // end date
				// The mirror check for the end date: it is kept only if it is on or after
				// startDate.
				if(Integer.parseInt(new StringBuilder().append(year).append(GlobalConfig.getDoubleDigitValue(monthOfYear + 1))
						.append(GlobalConfig.getDoubleDigitValue(dayOfMonth)).toString()) >= Integer.parseInt(startDate)){
					mToYear 	= year;
					mToMonth 	= monthOfYear;
					mToDate 	= dayOfMonth;
					endDate 	= mToYear + GlobalConfig.getDoubleDigitValue(mToMonth + 1) + GlobalConfig.getDoubleDigitValue(mToDate);
					toDate.setText(getSelectedDateFormat(ExportPopup.this, endDate, selectedDateFormatSpinnerPos));
				}
				break;

			default:
				break;

			}
		}
	};

	/**
	 * Show date picker popup
	 */
	private void showDatePicker(){
		// The picker always opens on today, whichever bound is being edited. The result comes back
		// through ondate, which reads DATE_DIALOG_ID to pick the field.
		DatePickerFragment date = new DatePickerFragment();
		Calendar        calender = Calendar.getInstance();
		Bundle          args = new Bundle();
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);

		/** Set call back to capture selected date from picker*/
		date.setCallBack(ondate);
		date.show(getSupportFragmentManager(), "Date Picker");
	}

	/**
	 * Fetch All Account's Expense
	 *
	 * @param accId
	 * @return float
	 */
	private float fetchLedgerBalance(int accId) {
		float incomeSum = 0;
		float expenseSum = 0;

		Cursor cur = mDbHelper.fetchLedgerBalance(accId, startDate, false);
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {
				if (cur.getInt(1) == 0) {
					expenseSum = cur.getFloat(0);
				} else if (cur.getInt(1) == 1) {
					incomeSum = cur.getFloat(0);
				}
			}
		}

		if (cur != null) {
			cur.close();
		}

		return (incomeSum - expenseSum);
	}

	/**
	 * Get between date account Transfer balance
	 *
	 * @param accId
	 * @param isFrom
	 * @return
	 */
	private float fetchFromToTransferBalance(int accId, boolean isFrom) {
		// Returns column 0 of the last row the cursor returns, or 0 when there are no rows.
		float sum = 0;
		Cursor cur = mDbHelper.fetchSumFromToTransfer(accId, isFrom, startDate,null, true);
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {
				sum = cur.getFloat(0);
			}
		}
		if (cur != null) {
			cur.close();
		}
		return sum;
	}

	/**
	 * Fetch All account records between date
	 *
	 * @param accId
	 * @return
	 */
	private void fetchAllRecordsByAccount(int accId) {
		// Appends instead of replacing, so the list must be cleared before each export, which
		// onPreExecute does.
		Cursor cursor = mDbHelper.fetchMonthlyRecordsByAcc(accId, startDate, endDate);

		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ExpenseDataHolder data = new ExpenseDataHolder();
				data.setExpId(cursor.getString(cursor.getColumnIndexOrThrow("exp_id")));
				data.setExpCheckNo(cursor.getString(cursor.getColumnIndexOrThrow("exp_check_no")));
				data.setExpDate(cursor.getString(cursor.getColumnIndexOrThrow("exp_date")));
				data.setExpPayee(cursor.getString(cursor.getColumnIndexOrThrow("exp_payee_name")));
				data.setExpAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("exp_amount")));
				data.setExpIsIncome(cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_credit")));
				data.setExpAccId(cursor.getInt(cursor.getColumnIndexOrThrow("exp_acc_id")));
				data.setExpIsStatus(cursor.getInt(cursor.getColumnIndexOrThrow("exp_is_status")));
				data.setExpNote(cursor.getString(cursor.getColumnIndexOrThrow("exp_note")));
				data.setExpIsTransfer(false);
				// add to list
				expArrList.add(data);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Fetch Transfer record to expense array list
	 *
	 */
	private void fetchTransferRecord(int accId) {
		// Transfer rows have no check number. The payee is built from the other account's name,
		// prefixed with "to" when this account is the source and "from" otherwise.
		Cursor cursor = mDbHelper.fetchTransferRecordByDate(startDate, endDate, accId);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ExpenseDataHolder data = new ExpenseDataHolder();
				data.setExpId(cursor.getString(cursor.getColumnIndexOrThrow("trans_id")));
				data.setExpDate(cursor.getString(cursor.getColumnIndexOrThrow("trans_date")));

				// from account id is kept in the income field, to account id in the account field
				data.setExpIsIncome(cursor.getInt(cursor.getColumnIndexOrThrow("trans_from_id")));
				data.setExpAccId(cursor.getInt(cursor.getColumnIndexOrThrow("trans_to_id")));
				data.setExpAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("trans_amount")));
				data.setExpIsStatus(cursor.getInt(cursor.getColumnIndexOrThrow("trans_is_status")));
				data.setExpNote(cursor.getString(cursor.getColumnIndexOrThrow("trans_note")));
				String payee;
				if (data.getExpIsIncome() == accId) {
					payee = getResources().getString(R.string.trans_to) + " " + getAccountName(data.getExpAccId());
				} else {
					payee = getResources().getString(R.string.trans_from) + " " + getAccountName(data.getExpIsIncome());
				}
				data.setExpPayee(payee);

				// add to list
				data.setExpIsTransfer(true);
				expArrList.add(data);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Get Account name
	 *
	 * @return
	 */
	private String getAccountName(int id) {
		// Returns an empty string when no account matches the id. It runs one query for each
		// transfer row.
		String val = "";
		Cursor c = mDbHelper.getAccountNameById("" + id);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			val = c.getString(c.getColumnIndexOrThrow("acc_name"));
		}
		if (c != null) {
			c.close();
		}
		return val;
	}

	/**
	 * Sort list by date
	 */
	private void sortListByDate(){
		// Dates are yyyyMMdd strings, so string order is date order. Collections.sort is stable,
		// so entries on the same date keep the ledger-then-transfer order in which they were
		// added.
		Collections.sort(expArrList, new Comparator<ExpenseDataHolder>() {
			@Override
			public int compare(ExpenseDataHolder data1, ExpenseDataHolder data2) {
				return data1.getExpDate().compareTo(data2.getExpDate());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared save/cancel menu is reused. Its cancel item gets the share icon and its save
		// item gets the email icon, and onOptionsItemSelected maps them the same way.
		getMenuInflater().inflate(R.menu.save_cancel_menu, menu);

		menu.findItem(R.id.cancelBtn).setIcon(R.drawable.ic_action_share_light);
		menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_email_light);
		menu.findItem(R.id.cancelBtn).setTitle(R.string.share);
		menu.findItem(R.id.saveBtn).setTitle(R.string.mail);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				onBackPressed();
				return true;

			case R.id.saveBtn :
				if (GlobalConfig.isExternalStorageReady()) {
					whatToDo = SEND_MAIL;
					performWithPermissions(Permissions.FileAction.WRITE);
				} else {
					Toast.makeText(ExportPopup.this, getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.cancelBtn :
				if (GlobalConfig.isExternalStorageReady()) {
					whatToDo = SHARE;
					performWithPermissions(Permissions.FileAction.WRITE);
				} else {
					Toast.makeText(ExportPopup.this, getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
				}
				break;
		}

		// Both storage branches fall through to the superclass result instead of returning true.
		return super.onOptionsItemSelected(item);
	}

	//region permissions
	/**
	 * performAction
	 *
	 * @param action
	 */
	private void performAction(Permissions.FileAction action) {
		// The export task starts only if the folders can be created. WRITE is the only action
		// handled.
		boolean success = GlobalConfig.createFoldersInSD();
		if (success) {
			// create export file
			switch (action) {
				case WRITE:
					new ExportFileAs().execute("");
					break;
			}
		} else {
			Toast.makeText(ExportPopup.this, "Unable to create directory. Retry", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * performWithPermissions
	 *
	 * @param action
	 */
	private void performWithPermissions(final Permissions.FileAction action) {
		// The export runs here only when permission is already held. Otherwise this method shows a
		// rationale dialog or requests permission directly.
		if (permission.hasPermissionsForAction(action)) {
			performAction(action);
		} else if (permission.shouldDisplayRationaleForAction(action)) {
			new AlertDialog.Builder(this)
					.setMessage("This app requires storage access to export .xls file.")
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							permission.requestPermissionsForAction(action);
						}
					})
					.setNegativeButton(getString(android.R.string.cancel), null)
					.create()
					.show();
		} else {
			permission.requestPermissionsForAction(action);
		}
	}
	/**
	 * Goes on with the export that asked for storage access, once it is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Permissions.FileAction.WRITE.getCode() && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			performAction(Permissions.FileAction.WRITE);
		}
	}
	//endregion

	/**
	 * Export excel file operation
	 */
	class ExportFileAs extends AsyncTask<String, String, String> {
		/**
		 * The file name is computed when the task is created on the UI thread, so it reflects the
		 * range chosen at that moment. onPostExecute uses the same name to locate the file.
		 */
		String xlsFileName = getFileTitle();
		boolean isFileStore = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// The list is cleared on the UI thread before doInBackground fills it again, so
			// repeated exports do not duplicate rows.
			if (expArrList != null)
				expArrList.clear();
		}

		@Override
		protected String doInBackground(String... aurl) {
			try{
				// export excel file
				exportExcelFile(xlsFileName);
				isFileStore = true;
			}catch(Exception e){
				isFileStore = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			progressBar.setVisibility(View.GONE);

			if (!isFileStore) {
				Toast.makeText(ExportPopup.this, "Unable to export " + xlsFileName + ". Retry",
						Toast.LENGTH_SHORT).show();
			} else if (whatToDo == SEND_MAIL) {
				// The path combines exportDir, which exportExcelFile set in the background step,
				// with the stored file name.
				sendEmail(new File(exportDir + File.separator + xlsFileName));
			} else if (whatToDo == SHARE) {
				shareDocument(new File(exportDir + File.separator + xlsFileName));
			} else {
				Toast.makeText(ExportPopup.this, xlsFileName + " created successfully",
						Toast.LENGTH_SHORT).show();
			}
        }
    }

	//region Share and send email
	private void sendEmail(File fileName) {
		// The mailto: SENDTO intent goes through a chooser. The attachment is a plain file URI
		// built from the exported path.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto","", null));
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(fileName));
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	private void shareDocument(File filename) {
		Intent mShareIntent = new Intent();
		mShareIntent.setAction(Intent.ACTION_SEND);
		mShareIntent.setType("application/xls");
		// FileProvider builds a content URI with this authority, which must match the provider
		// declared in the manifest. The subject is getFileTitle computed again from the current
		// selection.
		Uri uri = FileProvider.getUriForFile(ExportPopup.this, "com.apps.balli.acheckbook_ledger", filename);
		mShareIntent.putExtra(Intent.EXTRA_SUBJECT, getFileTitle());
		mShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(mShareIntent);
	}
	//endregion
}
