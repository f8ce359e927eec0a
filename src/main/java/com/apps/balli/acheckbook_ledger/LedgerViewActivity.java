/*
 * Shows one account's ledger a month at a time as a table with a running balance, and hosts an
 * entry form for adding or editing income and expense entries. A showListAsync run loads the
 * month's transactions and transfers, sorts them by date, works out the opening balance and hands
 * both to showView. showView rebuilds the header row, and getListRow then draws an opening row,
 * one row per entry and a total row. Changes made through the form and the row dialogs go through
 * LedgerDB and are followed by a new showListAsync, while tapping a row to clear it redraws from
 * the in-memory list. cummAmount is shared state that getListRow consumes, so it has to be reset
 * to the opening balance before each redraw.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Receives results from two dialogs, ChooseCatDialog through getCatData and CalcDialogFragment
 * through onDataPass; both write into the entry form rather than the database.
 */
public class LedgerViewActivity extends AppCompatActivity implements ChooseCatDialog.GET_CAT_DATA,
		CalcDialogFragment.OnDataPass{

	/**
	 * Opened in onCreate and reopened in onResume when onDestroy has nulled it; every query and
	 * write in this activity goes through it.
	 */
	LedgerDB mDbHelper;
	/**
	 * Month being viewed; getMonth moves it, and only its year and month are read.
	 */
	Calendar cal;
	ArrayList<ExpenseDataHolder> expArrList;
	/**
	 * cummAmount is the running balance that getListRow advances row by row, so it ends each draw
	 * at the month's closing balance; monthStartingBalance keeps the opening value so a redraw can
	 * restart from it.
	 */
	float cummAmount, monthStartingBalance;
	/**
	 * Year and month as "yyyyMM", e.g. "202403"; the day suffixes "01" and "31" turn it into the
	 * query range.
	 */
	String selectedMonth;
	/**
	 * isIncome picks the column the form uses: 0 is debit, 1 is credit. selectedAccId comes from
	 * the ACC_ID extra, and at -1 the Enter button does nothing.
	 */
	int isIncome = 0, selectedAccId = -1;
    /**
     * Id of the entry being edited; null means Enter inserts a new entry, otherwise Enter updates
     * this one and resets it to null.
     */
    String editTransId = null;
	String [] monthStr;
	TableLayout rowLay;
    /**
     * fontSize is applied to every form field and table cell. A selectedCatId of -1 stands for the
     * uncategorized choice.
     */
    int fontSize = 12, selectedCatId = -1;

    /**
     * The only value ondate switches on, so its single case always runs.
     */
    private static final int DATE_DIALOG_ID = 0;
    /**
     * Request code for the transfer editor started from the row options; onActivityResult matches
     * it.
     */
    private static final int IS_UPDATE_TRANSFER_REQUEST = 1;
    
    /**
     * Status codes written to and read from the status columns; VOID rows stay visible but never
     * count toward the balance or the totals.
     */
    static final int NOT_CLEARED = 0, CLEARED = 1, VOID = 2;
    
    /**
     * Date for the next entry as "yyyyMMdd", e.g. "20240315"; getDateString's substring parsing
     * depends on that eight-digit shape.
     */
    String selectedDate;
	/**
	 * Weekday names indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
	 */
	String[] weekStr;

    private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.list);

		// GlobalConfig.settings is read here before this method reassigns it below, so it must
		// already be non-null when the activity starts.
		if(GlobalConfig.settings.getBoolean("IS_ORIENTATION_LANDSCAPE", false) ){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
				
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("ACC_NAME"));
		
		if (mDbHelper == null) {
			mDbHelper = new LedgerDB(this);
		}
		mDbHelper.open();

        // The ad view becomes visible only once an ad loads and is removed from the layout when
        // loading fails.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                mAdView.setVisibility(View.GONE);
            }
        });

		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);	
		
		// Reset so the calculator dialog starts from zero unless a debit or credit tap seeds it
		// with the field's text.
		GlobalConfig.costVal = "0";

        fontSize = GlobalConfig.getFontSize();
		
		cal = Calendar.getInstance();

		monthStr = getResources().getStringArray(R.array.monthStr);

		expArrList = new ArrayList<>();

		selectedAccId = getIntent().getIntExtra("ACC_ID", -1);
				
		rowLay = findViewById(R.id.rowLay);
		numberET = findViewById(R.id.numberET);
        dateTV = findViewById(R.id.dateTV);
		payeeTV = findViewById(R.id.payeeTV);
		debitTV = findViewById(R.id.debitTV);
		creditTV = findViewById(R.id.creditTV);
		Button enterBtn = findViewById(R.id.enterBtn);

		numberET.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		dateTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		payeeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		debitTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		creditTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		enterBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		ImageButton prevBtn = findViewById(R.id.prevBtn);
		ImageButton nextBtn = findViewById(R.id.nextBtn);
		
		// Previous and next step the month by one and then reload; getMonth must run first because
		// the task reads selectedMonth.
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMonth(-1);
				new showListAsync().execute("");
			}
		});
		
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMonth(1);
				new showListAsync().execute("");
			}
		});
		
		// Offset 0 fills selectedMonth and the month heading for the current month before the
		// first load.
		getMonth(0);
		
		weekStr = getResources().getStringArray(R.array.weekStr);
		
		// The form starts on today's date; the Enter handler resets it to today after each save.
		selectedDate = GlobalConfig.getCurrentDate();
		dateTV.setText(getDateString(selectedDate));
		
		dateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
		// fetchPayees returns null when there are no payees, in which case no suggestions are
		// attached; a threshold of 1 suggests names after the first typed character.
		String []  payeeArr = fetchPayees();
		if(payeeArr != null){
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, payeeArr);
			payeeTV.setThreshold(1);
			payeeTV.setAdapter(adapter);
		}
		
		// Returning false leaves the keyboard action to its default handling.
		payeeTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				return false;
			}
		});
		
		// Tapping debit switches the form to expense mode and seeds GlobalConfig.costVal with the
		// field's text, or "0" when it is empty, before opening the calculator; the result comes
		// back through onDataPass.
		debitTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isIncome = 0;
				String val = debitTV.getText().toString().trim();
                if(val != null && !val.equals("")){
                    GlobalConfig.costVal = val;
                }else{
                    GlobalConfig.costVal = "0";
                }
				DialogFragment dialog = CalcDialogFragment.newInstance(false, GlobalConfig.settings.getBoolean("IS_ORIENTATION_LANDSCAPE", false));
				dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
			}
		});
		
		// Same as the debit tap, but switches the form to credit mode.
		creditTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isIncome = 1;
				String val = creditTV.getText().toString().trim();
                if(val != null && !val.equals("")){
                    GlobalConfig.costVal = val;
                }else{
                    GlobalConfig.costVal = "0";
                }
				DialogFragment dialog = CalcDialogFragment.newInstance(false, GlobalConfig.settings.getBoolean("IS_ORIENTATION_LANDSCAPE", false));
				dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
			}
		});

        categoryTV = findViewById(R.id.categoryTV);
        categoryTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Icon 0 in grey marks the uncategorized state; the same pair is restored after each save.
        categoryTV.setCompoundDrawables(setImageColor(0, "#515151"), null, null, null);

        categoryTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              DialogFragment dialog = ChooseCatDialog.newInstance(0);
                dialog.show(getSupportFragmentManager(), "ChooseCatDialog");
            }
        });
		
		// Reads the amount from whichever column isIncome selects, so text left in the other
		// column is ignored; an empty amount stays 0.
		enterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String costStr = debitTV.getText().toString().trim();
				String payeeStr = payeeTV.getText().toString().trim();
				String checkNoStr = numberET.getText().toString().trim();
				float amount = 0;

				if(isIncome == 1)
					costStr = creditTV.getText().toString().trim();

				if(costStr != null && !costStr.equals(""))
					amount = GlobalConfig.stringToFloat(costStr);

				// Without an account id nothing is saved and the form keeps its contents.
				if(selectedAccId != -1){
                    if(editTransId == null){
                        // New entries start as CLEARED only when the DEFAULT_IS_CLEARED preference
                        // is on.
                        int statusVal = NOT_CLEARED;
                        if(GlobalConfig.settings.getBoolean("DEFAULT_IS_CLEARED", false))
                            statusVal = CLEARED;
                        mDbHelper.addNewTransaction(checkNoStr, amount, selectedAccId, payeeStr, selectedDate, isIncome, statusVal, selectedCatId);
                    }else{
                        // The update passes no status, and setting editTransId back to null
                        // returns Enter to insert mode.
                        mDbHelper.updateTransaction(editTransId, checkNoStr, amount, selectedAccId, payeeStr, selectedDate, isIncome, selectedCatId);
                        editTransId = null;
                    }
					
					// After a save the form returns to its defaults (empty fields, today's date,
					// uncategorized), and then the list reloads.
					numberET.setText("");
					debitTV.setText("");
					creditTV.setText("");
					payeeTV.setText("");

					selectedDate = GlobalConfig.getCurrentDate();
					dateTV.setText(getDateString(selectedDate));

                    selectedCatId = -1;
                    categoryTV.setText(getString(R.string.uncategorized));
                    categoryTV.setCompoundDrawables(setImageColor(0, "#515151"), null, null, null);

					new showListAsync().execute("");
				}
			}
		});
		
		new showListAsync().execute("");

        // Help shows on every launch until its don't-show-again button stores the flag.
        if(!GlobalConfig.settings.getBoolean("DONT_SHOW_HELP_AGAIN", false))
            showHelpDialog();
	}
	
	/**
	 * Parses a "yyyyMMdd" string into a calendar date and returns the weekday name plus the day
	 * digits. For "20240315", March 15 2024 is a Friday with DAY_OF_WEEK 6, so the result is
	 * weekStr[5] followed by " 15". A shorter or non-numeric string throws from substring or
	 * parseInt.
	 */
	private String getDateString(String date){
		Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(date.substring(0,4)), Integer.parseInt(date.substring(4,6)) - 1,
                Integer.parseInt(date.substring(6)));
        return weekStr[c.get(Calendar.DAY_OF_WEEK) - 1] + " "+date.substring(6);
	}
	
	/**
	 * Copies the first column of each payee row into an array sized from the cursor count. Returns
	 * null rather than an empty array when the cursor is null or empty, and closes the cursor on
	 * both paths.
	 */
	private String[] fetchPayees(){
		String[] arr;

		Cursor cursor = mDbHelper.fetchPayees();
		if(cursor != null && cursor.getCount() > 0){
			arr = new String[cursor.getCount()];
		    int i=0;
		    while(cursor.moveToNext()) {
		      arr[i]=cursor.getString(0);
		      i++;
		    }
		    cursor.close();
		    return arr;
		}
		if(cursor != null) cursor.close();

		return null;
	}
	
	/**
	 * Reads rows whose second column is 0 (expense) or 1 (income) and whose first column is that
	 * group's sum, then returns income minus expense. A missing group counts as 0, so with only an
	 * income row of 200 the result is 200; if a group appeared twice, the later row would win.
	 */
	private float fetchLedgerBalance(int accId, String month){
		float expenseSum = 0, incomeSum = 0;
		Cursor cur = mDbHelper.fetchLedgerBalance(accId, month, true);
		if(cur != null && cur.getCount() > 0){
			while(cur.moveToNext()){
				if(cur.getInt(1) == 0){
					expenseSum = cur.getFloat(0);
				}else if(cur.getInt(1) == 1){
					incomeSum = cur.getFloat(0);
				}
			}
		}
		if(cur != null) cur.close();
		return incomeSum - expenseSum;
	}
	
	/**
	 * Passes lastMon plus "31" as the date argument; as a string, "20240231" compares at or after
	 * every February date, so short months need no special handling. Only the first column of the
	 * last row is kept, and 0 is returned when the cursor is empty.
	 */
	private float fetchFromToTransferBalance(int accId, boolean isFrom, String lastMon){
		float sum = 0f;
		
		Cursor cur = mDbHelper.fetchSumFromToTransfer(accId, isFrom, lastMon+"31", null,false);
		if(cur != null && cur.getCount() > 0){
			while(cur.moveToNext()){
				sum = cur.getFloat(0);
			}
		}
		if(cur != null) cur.close();
		
		return sum;
	}
	
	/**
	 * Loads the selected month's entries for the account, from day "01" to day "31", into the
	 * given list. Entries without a category name get the uncategorized label, grey colour, icon 0
	 * and id -1, matching the form's defaults so that editing one restores the uncategorized
	 * state. Each entry is marked as not a transfer.
	 */
	private void fetchAllRecordsByAccount(ArrayList<ExpenseDataHolder> expArrList){
		Cursor cursor = mDbHelper.fetchMonthlyRecordsByAcc(selectedAccId, selectedMonth+"01", selectedMonth+"31");

		if(null != cursor && cursor.getCount() > 0){
			while(cursor.moveToNext()){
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

                String catName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
                if(catName != null && !catName.equals("")) {
                    data.setExpCatName(catName);
                    data.setExpCatcolor(cursor.getString(cursor.getColumnIndexOrThrow("category_color")));
                    data.setExpCatIconId(cursor.getInt(cursor.getColumnIndexOrThrow("category_icon_id")));
                    data.setExpCatId(cursor.getInt(cursor.getColumnIndexOrThrow("exp_cat_id")));
                }else{
                    data.setExpCatName(getString(R.string.uncategorized));
                    data.setExpCatcolor("#515151");
                    data.setExpCatIconId(0);
                    data.setExpCatId(-1);
                }

				data.setExpIsTransfer(false);
				expArrList.add(data);
			}
		}

		if(cursor != null) cursor.close();
	}
	
	/**
	 * Loads the month's transfers that involve the account, reusing holder fields: the income slot
	 * stores trans_from_id and the account slot stores trans_to_id. When the source is this
	 * account the payee reads as a transfer to the destination account, otherwise as a transfer
	 * from the source; getListRow and the edit path read the same two slots.
	 */
	private void fetchTransferRecord(ArrayList<ExpenseDataHolder> expArrList){
		Cursor cursor = mDbHelper.fetchTransferRecordByDate(selectedMonth+"01", selectedMonth+"31", selectedAccId);
        if (null != cursor && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
				ExpenseDataHolder data = new ExpenseDataHolder();
				data.setExpId(cursor.getString(cursor.getColumnIndexOrThrow("trans_id")));
				data.setExpDate(cursor.getString(cursor.getColumnIndexOrThrow("trans_date")));
				data.setExpIsIncome(cursor.getInt(cursor.getColumnIndexOrThrow("trans_from_id")));
				data.setExpAccId(cursor.getInt(cursor.getColumnIndexOrThrow("trans_to_id")));
				data.setExpAmount(cursor.getFloat(cursor.getColumnIndexOrThrow("trans_amount")));
				data.setExpIsStatus(cursor.getInt(cursor.getColumnIndexOrThrow("trans_is_status")));
				data.setExpNote(cursor.getString(cursor.getColumnIndexOrThrow("trans_note")));
				
				String payee;
				if(data.getExpIsIncome() == selectedAccId){
					payee = getResources().getString(R.string.trans_to)+" "+getAccountName(data.getExpAccId());
				}else{
					payee = getResources().getString(R.string.trans_from)+" "+getAccountName(data.getExpIsIncome());
				}
				data.setExpPayee(payee);
				data.setExpIsTransfer(true);
				expArrList.add(data);
				
            }
        }
        if(cursor != null) cursor.close();
	}
	
	/**
	 * Looks up an account's name and returns an empty string when the id has no row.
	 */
	private String getAccountName(int id){
		String val = "";
		Cursor c = mDbHelper.getAccountNameById(id+"");
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			val = c.getString(c.getColumnIndexOrThrow("acc_name"));
		}
		if(c != null) c.close();
		
		return val;
	}
	
	/**
	 * Draws the opening row, one row per entry and a total row, advancing cummAmount as it goes.
	 * It assumes cummAmount holds the opening balance on entry, since it only adds and subtracts.
	 * The debit and credit totals start from the opening balance's side, so the total row shows
	 * that balance plus the month's non-void movements.
	 */
	private void getListRow(){
		float totalDebit = 0f, totalCredit = 0f;
		boolean isBelowMinLimitBal = false;
		
		String str = getResources().getString(R.string.month_start_balance);
		
		// Credit card accounts (ACC_IS_CREDIT_CARD equal to 1) only change the opening row's
		// label.
		if(getIntent().getIntExtra("ACC_IS_CREDIT_CARD", 0) == 1){
			str = getResources().getString(R.string.credit_opening_balance);
		}
		
		if(cummAmount < getIntent().getFloatExtra("ACC_MIN_BAL", 0f)){
			isBelowMinLimitBal = true;
		}
		
		// A positive opening balance is shown as a credit and seeds totalCredit; zero or a
		// negative balance goes to debit as its absolute value, while the balance column keeps the
		// sign. With -50, the debit cell shows 50 and the balance shows -50.
		if(monthStartingBalance > 0){
			totalCredit = monthStartingBalance;
			rowLay.addView(createTableRow("", "", str, "", 
					GlobalConfig.getThousandComma(monthStartingBalance), 
					GlobalConfig.getThousandComma(monthStartingBalance), 
					NOT_CLEARED, null, false, isBelowMinLimitBal, null, 0));
		}else{
			totalDebit = Math.abs(monthStartingBalance);
			rowLay.addView(createTableRow("", "", str, 
					GlobalConfig.getThousandComma(Math.abs(monthStartingBalance)), 
					"", 
					GlobalConfig.getThousandComma(monthStartingBalance), 
					NOT_CLEARED, null, false, isBelowMinLimitBal, null, 0));
		}
		
		// Example: an opening balance of 100, then a 30 debit and a 20 credit, gives balances of
		// 70 and then 90, and totals of 30 debit and 120 credit, because the opening 100 seeded
		// the credit side.
		for (int i = 0; i < expArrList.size(); i++) {
			String debitAmtStr = "", creditAmtStr = "", checkNo = "";
			// The highlight flag is recomputed for each row so that an earlier dip doesn't colour
			// later rows.
			isBelowMinLimitBal = false;
			String payeeStr = getPayeeWithNote(expArrList.get(i).getExpPayee(), expArrList.get(i).getExpCatName(), expArrList.get(i).getExpNote());
			
			// A transfer out of this account (its from id equals the account) is a debit and a
			// transfer in is a credit; for ordinary entries the income flag decides. Void rows
			// still print their amount but leave the balance and the totals unchanged.
			if(expArrList.get(i).isExpIsTransfer()){
				if(expArrList.get(i).getExpIsIncome() == selectedAccId){
					if(expArrList.get(i).getExpIsStatus() != VOID){
						cummAmount = cummAmount - expArrList.get(i).getExpAmount();
						totalDebit = totalDebit + expArrList.get(i).getExpAmount();
					}
					debitAmtStr = GlobalConfig.getThousandComma(expArrList.get(i).getExpAmount());
				}else{
					if(expArrList.get(i).getExpIsStatus() != VOID){
						cummAmount = cummAmount + expArrList.get(i).getExpAmount();
						totalCredit = totalCredit + expArrList.get(i).getExpAmount();
					}
					creditAmtStr = GlobalConfig.getThousandComma(expArrList.get(i).getExpAmount());
				}
			}else{
				checkNo = expArrList.get(i).getExpCheckNo();
				if(expArrList.get(i).getExpIsIncome() == 1){
					if(expArrList.get(i).getExpIsStatus() != VOID){
						cummAmount = cummAmount + expArrList.get(i).getExpAmount();
						totalCredit = totalCredit + expArrList.get(i).getExpAmount();
					}
					creditAmtStr = GlobalConfig.getThousandComma(expArrList.get(i).getExpAmount());
				}else{
					if(expArrList.get(i).getExpIsStatus() != VOID){
						cummAmount = cummAmount - expArrList.get(i).getExpAmount();
						totalDebit = totalDebit + expArrList.get(i).getExpAmount();
					}
					debitAmtStr = GlobalConfig.getThousandComma(expArrList.get(i).getExpAmount());
				}
			}
			//to set alert on balance below min bal
			if(cummAmount < getIntent().getFloatExtra("ACC_MIN_BAL", 0f)){
				// The balance is compared against ACC_MIN_BAL, which defaults to 0, so without
				// that extra any negative balance is highlighted.
				isBelowMinLimitBal = true;
			}

			rowLay.addView(createTableRow(checkNo, 
					getDateString(expArrList.get(i).getExpDate()) , 
					payeeStr, debitAmtStr, creditAmtStr, 
                    GlobalConfig.getThousandComma(cummAmount), expArrList.get(i).getExpIsStatus(), expArrList.get(i),
                    false, isBelowMinLimitBal, expArrList.get(i).getExpCatcolor(), expArrList.get(i).getExpCatIconId()));
		}
		
		//to set alert on balance below min bal
		if(cummAmount < getIntent().getFloatExtra("ACC_MIN_BAL", 0f)){
			// The total row keeps the last row's flag and re-checks the closing balance.
			isBelowMinLimitBal = true;
		}
		
		// isTotalRow true gives the grey total styling, and null data makes the row ignore taps.
		rowLay.addView(createTableRow("", "", getString(R.string.total), 
				GlobalConfig.getThousandComma(totalDebit), 
				GlobalConfig.getThousandComma(totalCredit),
				GlobalConfig.getThousandComma(cummAmount), 
				NOT_CLEARED, null, true, isBelowMinLimitBal, null, 0));
	}
	
	/**
	 * Builds the HTML shown in the payee cell: the payee, then the category name and the note,
	 * each on its own line in small grey italics. A null category, or a null or empty note, is
	 * left out. The text is joined as it is and later parsed by Html.fromHtml.
	 */
	private String getPayeeWithNote(String payee, String catName, String note){
		String str = payee;

		if(catName != null){
			str = str+ "<br/>"+"<small><font color=\"#848A91\"><i>"+catName+"</i></font></small>";
		}

		if(note != null && !note.equals(""))
			str = str+ "<br/>"+"<small><font color=\"#848A91\"><i>"+note+"</i></font></small>";
		
		return str;
	}
	
	/**
	 * Dates are "yyyyMMdd", so string order is date order. Collections.sort is stable, so entries
	 * on the same day keep their fetch order, with ordinary entries ahead of transfers because
	 * doInBackground loads them first.
	 */
	private void sortListByDate(ArrayList<ExpenseDataHolder> expArrList){
        Collections.sort(expArrList, new Comparator<ExpenseDataHolder>() {
            @Override
            public int compare(ExpenseDataHolder data1, ExpenseDataHolder data2) {
                return data1.getExpDate().compareTo(data2.getExpDate());
            }
        });
	}
	
	/**
	 * Clears the table and adds the header row, which is styled through the total-row path. With
	 * an empty list only the header is drawn, so no opening or total row appears.
	 */
	private void showView(){
		if(rowLay != null) rowLay.removeAllViews();
		rowLay.addView(createTableRow(getResources().getString(R.string.check_no), 
				getResources().getString(R.string.date), 
				getResources().getString(R.string.desc_payee),  
				getResources().getString(R.string.debit), 
				getResources().getString(R.string.credit), 
				getResources().getString(R.string.balance), 
                NOT_CLEARED,
                null,
				true,
				false,
                null, 0));
		if(expArrList != null && expArrList.size() > 0) 
			getListRow();
	}

	/**
	 * The negative button stores DONT_SHOW_HELP_AGAIN, which onCreate checks; OK just closes the
	 * dialog.
	 */
	private void showHelpDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.ledger_help));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(R.string.dont_show_again,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
						SharedPreferences.Editor edit = GlobalConfig.settings.edit();
                        edit.putBoolean("DONT_SHOW_HELP_AGAIN", true);
						edit.commit();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if(mAdView != null)
            mAdView.resume();
		// Reopens the database only if onDestroy nulled the helper; an existing helper is left as
		// it is.
		if (mDbHelper == null) {
			mDbHelper = new LedgerDB(this);
			mDbHelper.open();
		}
	}
	  
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data); 
        // Reloads only when the transfer editor returns RESULT_OK with IS_UPDATE_TRANSFER set; any
        // other result leaves the table unchanged.
        switch(requestCode) { 
            case (IS_UPDATE_TRANSFER_REQUEST) : { 
                if (resultCode == Activity.RESULT_OK) { 
                	if(data.getBooleanExtra("IS_UPDATE_TRANSFER", false)){
                		new showListAsync().execute("");
                	}
                } 
                break; 
            } 
        } 
    }
  
    @Override
   public void onDestroy() {
       if(mAdView != null)
           mAdView.destroy();
       super.onDestroy();
		// The helper is closed and nulled so that onResume or a new onCreate opens a fresh one.
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
    }
	
	/**
	 * Long-press menu. Index 0 toggles void, 1 edits the note, 2 edits the entry and 3 asks to
	 * delete it. The first label switches to unvoid for void rows, and unvoiding sets NOT_CLEARED,
	 * so a row that was cleared before being voided comes back uncleared.
	 */
	private void showDialogForLedgerRowOption(final ExpenseDataHolder data){
		String[] optionArr = {getResources().getString(R.string.trans_void), getResources().getString(R.string.note), getResources().getString(R.string.edit), getResources().getString(R.string.delete)};
		if(data.getExpIsStatus() == VOID)
			optionArr[0] = getResources().getString(R.string.trans_unvoid);
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(data.getExpPayee());
		builder1.setCancelable(true).setItems(optionArr, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Transfers and ordinary entries are updated through separate helper methods,
					// chosen here by isExpIsTransfer.
					if(data.isExpIsTransfer()){
						if(data.getExpIsStatus() == VOID)
							mDbHelper.updateTransferStatus(data.getExpId(), NOT_CLEARED);
						else
							mDbHelper.updateTransferStatus(data.getExpId(), VOID);
					}else{
						if(data.getExpIsStatus() == VOID)
							mDbHelper.updateExpesneStatus(data.getExpId(), NOT_CLEARED);
						else
							mDbHelper.updateExpesneStatus(data.getExpId(), VOID);
					}
					new showListAsync().execute("");
                    break;

				case 1:
					showDialogForNote(data);
                    break;

				case 2:
					//edit details
					Intent intent = new Intent();
                    // Transfers are edited in AccountTransfer, with the from and to ids and names
                    // taken from the reused holder slots; the result comes back through
                    // onActivityResult.
                    intent.putExtra("IS_UPDATE", true);
					if(data.isExpIsTransfer()){
						intent.setClass(LedgerViewActivity.this, AccountTransfer.class);
		                intent.putExtra("TRANS_ID", data.getExpId());
		                intent.putExtra("TRANS_AMOUNT", data.getExpAmount());
		                intent.putExtra("TRANS_FROM_ACC_ID", data.getExpIsIncome());
		                intent.putExtra("TRANS_TO_ACC_ID", data.getExpAccId());
		                intent.putExtra("TRANS_FROM_ACC_NAME", getAccountName(data.getExpIsIncome()));
		                intent.putExtra("TRANS_TO_ACC_NAME", getAccountName(data.getExpAccId()));
		                intent.putExtra("TRANS_DATE", data.getExpDate());

                        startActivityForResult(intent, IS_UPDATE_TRANSFER_REQUEST);
					}else{
						// Ordinary entries are loaded into the form instead, and setting
						// editTransId makes the next Enter update this entry. The amount is
						// written by float-to-string conversion, so 12.5 becomes "12.5".
						numberET.setText(data.getExpCheckNo());

						isIncome = data.getExpIsIncome();
						if(isIncome == 1){
							creditTV.setText(""+data.getExpAmount());
							debitTV.setText("");
						}else{
							creditTV.setText("");
							debitTV.setText(""+data.getExpAmount());
						}
						
						payeeTV.setText(data.getExpPayee());
						selectedDate = data.getExpDate();
						dateTV.setText(getDateString(selectedDate));
						
						editTransId = data.getExpId();

                        selectedCatId = data.getExpCatId();
                        categoryTV.setText(data.getExpCatName());
                        categoryTV.setCompoundDrawables(setImageColor(data.getExpCatIconId(), data.getExpCatcolor()), null, null, null);
					}
                    break;

				case 3:
					//show delete dialog
					showDialogForDel(data.getExpId(), data.getExpPayee(), data.isExpIsTransfer());
					break;
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		             dialog.dismiss();
		         }
		     }).show();
	}
	
	/**
	 * After confirmation, deletes by id through the transfer or the transaction helper method and
	 * then reloads; cancel does nothing.
	 */
	private void showDialogForDel(final String id, String payeeName, final boolean isTransfer){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_confirmation) +" "+payeeName);
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int whichButton) {
                	if(isTransfer)
                		mDbHelper.deleteTransfer(id);
                	else
                		mDbHelper.deleteTransaction(id);
                	new showListAsync().execute("");
                }
            });
		        
		builder.setNegativeButton(android.R.string.cancel,
		   new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog,
		                     int whichButton) {
		            	 	dialog.cancel();
		             }
		   });
		        
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Edits a note in a dialog prefilled with the current one. OK saves the trimmed text; an empty
	 * note is stored as it is and is then hidden by getPayeeWithNote.
	 */
	private void showDialogForNote(final ExpenseDataHolder data){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
 
        alertDialog.setTitle(data.getExpPayee());

        final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        if(data.getExpNote() != null)
        	input.setText(data.getExpNote());
        alertDialog.setView(input);
        alertDialog.setIcon(R.drawable.ic_action_edit);
 
        // On pressing OK button
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                String noteStr = input.getText().toString().trim();
                
                if(data.isExpIsTransfer())
                	mDbHelper.updateTransferNote(data.getExpId(), noteStr);
                else
                	mDbHelper.updateExpesneNote(data.getExpId(), noteStr);
                
                new showListAsync().execute("");
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        }
        });
 
        alertDialog.show();
	}
	
	/**
	 * Moves cal by monthOffset and rewrites selectedMonth and the month heading. Calendar.add
	 * clamps the day (January 31 plus one month gives the last day of February), but only year and
	 * month are read, so the clamp doesn't affect the result. The local dateTV here is the month
	 * heading, not the form's date field.
	 */
	private void getMonth(int monthOffset){
		 cal.add (Calendar.MONTH, monthOffset);
		 selectedMonth = cal.get(Calendar.YEAR)
				 			+ GlobalConfig.getDoubleDigitValue((cal.get(Calendar.MONTH) + 1));
		 TextView dateTV = findViewById(R.id.month);
		 dateTV.setText( monthStr[cal.get(Calendar.MONTH)] + ", "  + cal.get(Calendar.YEAR ));
	}
		
	/**
	 * The picker opens on today's date, not on selectedDate; the chosen date comes back through
	 * ondate.
	 */
	private void showDatePicker(){
        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        /**
         * Set Call back to capture selected date
         */
        date.setCallBack(ondate);
        date.show(getSupportFragmentManager(), "Date Picker");
	}

	/**
	 * Form fields assigned in onCreate and read by the handlers and the dialog callbacks.
	 */
	TextView dateTV, debitTV, creditTV, categoryTV;
	EditText numberET;
	AutoCompleteTextView payeeTV;

	@Override
	public void onDataPass(String data) {
		if(data != null && data.length() > 0){
			if(debitTV != null && isIncome == 0){
				creditTV.setText("");
				if(data.equals("0")){
					debitTV.setText("");
				}else{
					debitTV.setText(data);
				}
			}else if(creditTV != null && isIncome == 1){
				debitTV.setText("");
				if(data.equals("0")){
					creditTV.setText("");
				}else{
					creditTV.setText(data);
				}
			}
		}
	}
	
	/**
	 * Builds "yyyyMMdd" from the picked date; monthOfYear is zero-based, so March (2) becomes "03"
	 * after adding one.
	 */
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            switch (DATE_DIALOG_ID) {
            case DATE_DIALOG_ID:
            	selectedDate = year + GlobalConfig.getDoubleDigitValue((monthOfYear + 1)) 
							+ GlobalConfig.getDoubleDigitValue(dayOfMonth);
            	dateTV.setText(getDateString(selectedDate));
            }

        }
    };


	/**
	 * This task rebuilds the whole ledger. onPreExecute clears the list on the UI thread, the
	 * background step queries and sorts into the task's own list and computes the opening
	 * balance, and onPostExecute hands both over and redraws. So a tap, or a later task, never
	 * meets a list or a balance that a worker is still filling.
	 */
	class showListAsync extends AsyncTask<String, String, String> {
		/**
		 * Filled off the main thread and handed to expArrList only in onPostExecute.
		 */
		ArrayList<ExpenseDataHolder> list = new ArrayList<>();
		/**
		 * Computed in the background and copied into cummAmount and monthStartingBalance
		 * afterwards.
		 */
		float openingBalance;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the query. The table keeps its old rows until
			// onPostExecute redraws it.
			if(expArrList != null) expArrList.clear();
			cummAmount = 0;
				
		}

		@Override
		protected String doInBackground(String... aurl) {
			try{
				// Ordinary entries are fetched before transfers, and sorting by date keeps that
				// order within a day.
				fetchAllRecordsByAccount(list);
                fetchTransferRecord(list);
                sortListByDate(list);
				
				String previousMon;
				String mon = selectedMonth;
				
				// The day is set to the 1st first, so stepping back one month never rolls over on
				// today's day 29-31: going from "202403" gives February, not March.
				Calendar c = Calendar.getInstance();
			    c.set(Calendar.DAY_OF_MONTH, 1);
			    c.set(Calendar.YEAR, Integer.parseInt(mon.substring(0,4)));
			    c.set(Calendar.MONTH, Integer.parseInt(mon.substring(4)) - 1);
			    c.add(Calendar.MONTH, -1);
			    // previousMon is the month before in "yyyyMM" form, so "202401" gives "202312".
			    previousMon = c.get(Calendar.YEAR)+GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1);
			    			    
			    // The opening balance is the ledger balance for the account and month, plus the
			    // ACC_BAL extra, plus the transfers summed with isFrom false, minus those summed
			    // with isFrom true, both through the end of previousMon. Example: ledger 300,
			    // ACC_BAL 1000, 50 in and 20 out give 1330.
			    openingBalance = fetchLedgerBalance(selectedAccId, mon) 
			    		+ getIntent().getFloatExtra("ACC_BAL", 0f) 
			    		+ fetchFromToTransferBalance(selectedAccId, false, previousMon) 
			    		- fetchFromToTransferBalance(selectedAccId, true, previousMon);
			    
			}catch(Exception e){
				// On any exception the stack trace is printed and onPostExecute still runs with
				// whatever the list and the balance held at that point.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(String unused) {
			// Runs on the UI thread. The new list and opening balance replace the old ones, and
			// cummAmount is reset before showView because getListRow builds on it.
			expArrList = list;
			cummAmount = openingBalance;
			monthStartingBalance = cummAmount;
			showView();	
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The shared save/cancel menu is reused: cancel is hidden and save becomes a rotate
        // action.
        getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
        menu.findItem(R.id.cancelBtn).setVisible(false);
        menu.findItem(R.id.saveBtn).setIcon(R.drawable.ic_action_screen_rotation_light);
        menu.findItem(R.id.saveBtn).setTitle(R.string.rotate);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Flips the stored orientation and applies it at once. The case has no break, so
            // control continues into default and the result comes from the superclass.
            case R.id.saveBtn:
                SharedPreferences.Editor edit = GlobalConfig.settings.edit();

                if(GlobalConfig.settings.getBoolean("IS_ORIENTATION_LANDSCAPE", false)){
                    edit.putBoolean("IS_ORIENTATION_LANDSCAPE", false);
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else{
                    edit.putBoolean("IS_ORIENTATION_LANDSCAPE", true);
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                edit.commit();

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void getCatData(int catId, String catName, String catColor, int catIconId, int isincome) {
        selectedCatId = catId;
        if(catName != null)
            categoryTV.setText(catName);
        if(catColor != null)
            categoryTV.setCompoundDrawables(setImageColor(catIconId, catColor), null, null, null);
    }

    /**
     * Returns 7% of the portrait width in pixels; in landscape it takes heightPixels so the size
     * matches the portrait width. With 1080 px, 1080*7/100 is 75 after integer division, and
     * multiplying first keeps small results from truncating to 0.
     */
    private int getWidth(){
        DisplayMetrics metrics = GlobalConfig.getScreenWidthHeightInPixel(this);
        int orientation = getResources().getConfiguration().orientation;
        int width = metrics.widthPixels;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            width = metrics.heightPixels;
        }
        width = width * 7/100; //7% of the portrait screen width
        return width;
    }

    /**
     * Loads the drawable named "caticon" plus the icon id and mutates it so the colour filter
     * stays on this copy. It then sizes the drawable to a getWidth square and tints it with
     * MULTIPLY. catColor must be a colour string Color.parseColor accepts, such as "#515151", or
     * the call throws.
     */
    private Drawable setImageColor(int catIconId, String catColor){
        Drawable img = ResourcesCompat.getDrawable(getResources(),
                getResources().getIdentifier("caticon" + catIconId , "drawable", getPackageName()), null).mutate();
        img.setBounds(0, 0, getWidth(), getWidth());
        img.setColorFilter(new PorterDuffColorFilter(Color.parseColor(catColor), PorterDuff.Mode.MULTIPLY));
        return img;
    }

    /**
     * status is the row's NOT_CLEARED, CLEARED or VOID. balanceColor marks the
     * below-minimum highlight. The columns are weighted 10/15/30/15/15/15 and sum to 1.
     */
    private TableRow createTableRow(String number, String date, String payee, String debit, String credit, String balance, int status,
                                    final ExpenseDataHolder data, boolean isTotalRow, boolean balanceColor, String imgColor, int imgId) {

        final TableRow tbLayout = new TableRow(this);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1f);
        tbLayout.setLayoutParams(params);

        tbLayout.setBackgroundColor(Color.parseColor("#E5E5E5"));

        tbLayout.addView(createTableRowCell(number, 0.10f, isTotalRow, status, false, null, 0, false));//Number

        tbLayout.addView(createTableRowCell(date, 0.15f, isTotalRow, status, false, null, 0, false));//Date

        tbLayout.addView(createTableRowCell(payee, 0.30f, isTotalRow, status, false, imgColor, imgId, true));//Desc & Payee

        tbLayout.addView(createTableRowCell(debit, 0.15f, isTotalRow, status, false, null, 0, false));//Debit

        tbLayout.addView(createTableRowCell(credit, 0.15f, isTotalRow, status, false, null, 0, false));//Credit

        tbLayout.addView(createTableRowCell(balance, 0.15f, isTotalRow, status, balanceColor, null, 0, false));//Balance

        // The holder rides on the row as its tag. Rows built with null data (header, opening and
        // total) ignore taps and long presses.
        tbLayout.setTag(data);
        tbLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap toggles cleared and not cleared for non-void rows, updating the holder and
                // the database, and then redraws from the in-memory list without a new query.
                // cummAmount must go back to monthStartingBalance first, otherwise getListRow
                // would add the month onto the previous closing balance.
                ExpenseDataHolder data = (ExpenseDataHolder)tbLayout.getTag();
                if(data != null && data.getExpIsStatus() != VOID){
                    if(data.getExpIsStatus() == NOT_CLEARED){
                        data.setExpIsStatus(CLEARED);
                        if(data.isExpIsTransfer())
                            mDbHelper.updateTransferStatus(data.getExpId(), CLEARED);
                        else
                            mDbHelper.updateExpesneStatus(data.getExpId(), CLEARED);
                    }else{
                        data.setExpIsStatus(NOT_CLEARED);
                        if(data.isExpIsTransfer())
                            mDbHelper.updateTransferStatus(data.getExpId(), NOT_CLEARED);
                        else
                            mDbHelper.updateExpesneStatus(data.getExpId(), NOT_CLEARED);
                    }
                    cummAmount = monthStartingBalance;
                    showView();
                }
            }
        });
        tbLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ExpenseDataHolder data = (ExpenseDataHolder)tbLayout.getTag();
                if(data != null)
                    showDialogForLedgerRowOption(data);
                return true;
            }
        });

        return tbLayout;
    }

    private TextView createTableRowCell(String text, float weight, boolean isTotalRow,
                                        int status, boolean balanceColor, String imgColor, int imgId, boolean isPayee) {

        TextView tv = new TextView(this);
        // A width of 0 with a weight lets the weight alone set the cell's share of the row.
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(0,
                TableRow.LayoutParams.FILL_PARENT, weight);
        params1.setMargins(1, 1, 1, 1);

        tv.setLayoutParams(params1);
        // Only the payee cell is parsed as HTML, which carries the category and note lines.
        if(isPayee)
            tv.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        else
            tv.setText(text);

        // An icon is added only when a colour is given and the icon id isn't 0, so uncategorized
        // rows, which use icon 0, show none.
        if(isPayee && imgColor != null && imgId != 0){

            Drawable img = ResourcesCompat.getDrawable(getResources(),
                    getResources().getIdentifier("caticon" + imgId , "drawable", getPackageName()), null).mutate();
            int width = getWidth();
            img.setBounds(0, 0, width, width);
            img.setColorFilter(new PorterDuffColorFilter(Color.parseColor(imgColor), PorterDuff.Mode.MULTIPLY));
            tv.setCompoundDrawables(img, null, null, null);
        }

        tv.setPadding(5, 10, 5, 10);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        tv.setTextColor(Color.BLACK);

        // Header and total rows are grey. Other rows are green when cleared, white with
        // strike-through when void and white otherwise. The yellow below-minimum highlight
        // overrides the background unless the status is VOID.
        if(isTotalRow){
            tv.setBackgroundColor(Color.parseColor("#E5E5E5"));
            if(balanceColor && status != VOID)
                tv.setBackgroundColor(Color.parseColor("#F9D95E"));
        }else{
            if(status == CLEARED){
                tv.setPaintFlags(tv.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                tv.setBackgroundColor(Color.parseColor("#C1FABF"));
            }else{
                if(status == VOID){
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else{
                    tv.setPaintFlags(tv.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    tv.setBackgroundColor(Color.WHITE);
                }
            }
            if(balanceColor && status != VOID)
                tv.setBackgroundColor(Color.parseColor("#F9D95E"));
        }
        return tv;
    }

    @Override
    public void onPause() {
        // Pauses the ad view; onResume resumes it and onDestroy destroys it.
        if(mAdView != null)
            mAdView.pause();
        super.onPause();
    }
}
