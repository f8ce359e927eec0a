/*
 * Records a transfer of money from one ledger account to another, or edits an existing transfer
 * when the IS_UPDATE extra is true. onCreate takes the source account, date and amount from intent
 * extras. A background task then loads every account from LedgerDB into parallel id and name
 * arrays that fill the destination spinner. The amount is edited in CalcDialogFragment, seeded
 * through the shared GlobalConfig.costVal and returned through onDataPass, and the date comes back
 * from DatePickerFragment through ondate. Saving checks both accounts and the amount, then inserts
 * or updates the transfer and closes the screen.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class AccountTransfer extends AppCompatActivity  implements CalcDialogFragment.OnDataPass{
	
	private static final int DATE_DIALOG_ID = 0;
	TextView			dateTV,weekTV,monthTV;
	TextView			currSymbolTV,amountTV;
	Spinner 	    	accountSpinner;
	int 	        	mYear,mMonth,mDay;
	/**
	 * -1 means no account is chosen yet; saving does nothing while either id is still -1.
	 */
	int					fromAccId=-1,toAccId=-1;
	String[]			weekFullStr;
	/**
	 * accIdList and accNameList are parallel arrays indexed by spinner position, so accIdList[i]
	 * is the id of the account named accNameList[i]; both stay null when the account query returns
	 * no rows.
	 */
	int[]				accIdList;
	String[]			accNameList;
	/**
	 * selectedDate is an eight-character year, month, day string, which setDate slices at fixed
	 * offsets.
	 */
	String				selectedDate,selectedFromAccName,selectedToAccName;
	LedgerDB 			mDbHelper;	
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDbHelper = new LedgerDB(this);
		mDbHelper.open();
		// The preferences are assigned to the shared GlobalConfig.settings here because saving a
		// new transfer later reads DEFAULT_IS_CLEARED from it.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		
        weekFullStr = getResources().getStringArray(R.array.weekStr);
        
        final Calendar c=Calendar.getInstance();
    	mYear=c.get(Calendar.YEAR);
    	mMonth=c.get(Calendar.MONTH);
    	mDay=c.get(Calendar.DAY_OF_MONTH);
    	
    	dateTV=(TextView)findViewById(R.id.dateTV);
	    weekTV = (TextView)findViewById(R.id.weekTV);
	    monthTV = (TextView)findViewById(R.id.monthTV);
	    // The current date is the default; in edit mode it is replaced below by the TRANS_DATE
	    // extra.
	    selectedDate = GlobalConfig.getCurrentDate();
	    setDate(selectedDate);
	    
        RelativeLayout dateLay = (RelativeLayout) findViewById(R.id.dateLay);
		dateLay.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        			showDatePicker();
        	}
        });
        
        currSymbolTV = (TextView) findViewById(R.id.currSymbolTV);
        amountTV = (TextView) findViewById(R.id.amountTV);
        RelativeLayout amountLay = (RelativeLayout) findViewById(R.id.amountLay);
        amountLay.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Whatever the field shows is put into GlobalConfig.costVal before the calculator
        		// opens, with a blank field becoming "0"; the calculator's result comes back
        		// through onDataPass.
        		String val = amountTV.getText().toString().trim();
        		if(val == null || val.equals("")){
        			GlobalConfig.costVal = "0";
        		}
        		else{
        			GlobalConfig.costVal = val;
        		}
        		DialogFragment dialog = CalcDialogFragment.newInstance(false, false);
            	dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
        	} 
		});

		TextView fromAccTV = (TextView) findViewById(R.id.trans_from_tv);
		// In edit mode the amount, date and both accounts come from the extras; in both modes the
		// source account is only displayed, while the destination is picked from the spinner.
		if (getIntent().getBooleanExtra("IS_UPDATE", false)) {
			getSupportActionBar().setTitle(getString(R.string.edit_transfer));

			float amount = getIntent().getFloatExtra("TRANS_AMOUNT", 0);
			GlobalConfig.costVal = GlobalConfig.floatToString(amount);

			selectedDate = getIntent().getStringExtra("TRANS_DATE");
			setDate(selectedDate);

			fromAccId = getIntent().getIntExtra("TRANS_FROM_ACC_ID", -1);
			selectedFromAccName = getIntent().getStringExtra("TRANS_FROM_ACC_NAME");
			fromAccTV.setText(selectedFromAccName);

			toAccId = getIntent().getIntExtra("TRANS_TO_ACC_ID", -1);
			selectedToAccName = getIntent().getStringExtra("TRANS_TO_ACC_NAME");
		}
		else{
			GlobalConfig.costVal = "0";
			getSupportActionBar().setTitle(getResources().getString(R.string.add_transfer));
			fromAccId = getIntent().getIntExtra("TRANS_FROM_ACC_ID", -1);
			selectedFromAccName = getIntent().getStringExtra("TRANS_FROM_ACC_NAME");
			fromAccTV.setText(selectedFromAccName);
		}

        // costVal was set in whichever branch ran above, so the amount field starts either at "0"
        // or at the stored transfer amount.
        currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
		amountTV.setText(GlobalConfig.costVal);
        
        accountSpinner = (Spinner) findViewById(R.id.accSpinner);
		// Accounts load off the main thread, so the spinner stays empty and toAccId keeps its
		// initial value until onPostExecute runs.
		new runAccountAsync().execute("");
	}
	
	/**
	 * Runs fetchAccountsName in the background, then on the main thread builds the spinner adapter
	 * from accNameList and tracks the selection into toAccId and selectedToAccName.
	 */
	class runAccountAsync extends AsyncTask<String, String, String> {
		
		 protected void onPreExecute() {
            super.onPreExecute();
		} 

		/**
		 * Any exception is only printed, which can leave the arrays null; onPostExecute then
		 * leaves the spinner without an adapter.
		 */
		protected String doInBackground(String... aurl) {
			
			try {
				fetchAccountsName();
            } 
            catch (Exception e) {
                e.printStackTrace();
            } 
            return null;
         }

         protected void onProgressUpdate(String... progress) {}

         protected void onPostExecute(String unused) {
				
				if (accNameList != null) {
				    ArrayAdapter<String> invTypeAdapter = new ArrayAdapter<String>(
	                AccountTransfer.this, android.R.layout.simple_spinner_item,accNameList);
	            	invTypeAdapter
	         	    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            	accountSpinner.setAdapter(invTypeAdapter);
	            	accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// The adapter is built from accNameList, so a spinner position indexes
						// both arrays directly.
						toAccId = accIdList[pos];
						selectedToAccName = accNameList[pos];
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
	            });
	            	// Reselects the destination account by name, which in edit mode restores the
	            	// account from TRANS_TO_ACC_NAME.
	            	accountSpinner.setSelection(invTypeAdapter.getPosition(selectedToAccName));
	            }
			 }
	    }
	
	/**
	 * Copies the acc_id and acc_name columns of every account row into newly sized arrays, in
	 * cursor order, and always closes the cursor.
	 */
	private void fetchAccountsName(){
		
		Cursor cur = mDbHelper.fetchAccounts();
		// An empty or null cursor leaves any existing arrays untouched.
		if(cur!=null && cur.getCount() > 0){
			accIdList = new int[cur.getCount()];
			accNameList = new String[cur.getCount()];
			int i=0;
			while (cur.moveToNext()) {

				accIdList[i] = cur.getInt(cur.getColumnIndexOrThrow("acc_id"));
				accNameList[i] = cur.getString(cur.getColumnIndexOrThrow("acc_name"));
				i++;
			}
		}
		if (cur != null) {
			cur.close();
		}
	}
	
	private void setDate(String date){
		
  	    Calendar c=Calendar.getInstance();
  	  	// Calendar months are zero-based, so the two month digits at offsets 4-6 are reduced by
  	  	// one; the year is the first four characters and the day is everything after offset 6.
  	  	c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6))-1,Integer.parseInt(date.substring(6)));
  	  	
  	    dateTV.setText(date.substring(6));
  	    // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes a seven-entry
  	    // weekStr array that starts with Sunday.
  	    weekTV.setText(weekFullStr[c.get(Calendar.DAY_OF_WEEK)-1]);
  	    monthTV.setText(GlobalConfig.getFormattedMonth(this, date.substring(0, 6), true));
  	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.save_cancel_menu, menu);
    	return true;
	}
    
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
            finish();
            break;
        case R.id.saveBtn:
        	float amount = 0;
        	String costStr = amountTV.getText().toString().trim();
    		// A blank field leaves amount at 0, which then fails the greater-than-zero check
    		// below.
    		if(costStr != null && !costStr.equals("")){
    			amount = GlobalConfig.stringToFloat(costStr);
    		}
    		
    		// If either account id is still -1, the save closes nothing and shows no message.
    		if(fromAccId != -1 && toAccId != -1){
    			
    			if(amount > 0){

					//check from and to accounts are not same!
					if(fromAccId == toAccId){

						Toast.makeText(this, getString(R.string.both_acc_not_same),
								Toast.LENGTH_SHORT).show();
						break;
					}

					if (getIntent().getBooleanExtra("IS_UPDATE", false)) {
						// The transfer is found by the TRANS_ID string extra, and the caller is
						// told about the update through a RESULT_OK intent carrying
						// IS_UPDATE_TRANSFER.
						mDbHelper.updateTransfer(getIntent().getStringExtra("TRANS_ID"), amount, fromAccId, toAccId, selectedDate);
						Intent intent = new Intent();
						intent.putExtra("IS_UPDATE_TRANSFER", true);
						setResult(RESULT_OK, intent);
					}
					else {
						int statusVal=LedgerViewActivity.NOT_CLEARED;
						// New transfers are stored as CLEARED when the DEFAULT_IS_CLEARED
						// preference is true, and NOT_CLEARED otherwise.
						if(GlobalConfig.settings.getBoolean("DEFAULT_IS_CLEARED", false))
							statusVal=LedgerViewActivity.CLEARED;
						mDbHelper.insertTransfer(amount, fromAccId, toAccId, selectedDate, statusVal);
					}
           	    	finish();
    			}
    			else{
    				amountTV.setError(getString(R.string.missing_input));
    			}
    		}
        	break;
        	
        case R.id.cancelBtn:
        	finish();
        	break;
        }
        // Every handled case falls through to the superclass and returns its result.
        return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onResume(){
		
		super.onResume();
		// Recreates the database helper only when onDestroy has cleared it.
		if(mDbHelper == null){
			mDbHelper = new LedgerDB(this);
			mDbHelper.open();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDbHelper != null){
			mDbHelper.close();
			mDbHelper = null;
		}
		
	}
	
	private void showDatePicker() {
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
	 * Receives the date from DatePickerFragment and rebuilds selectedDate in the same
	 * eight-character form that setDate parses.
	 */
	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			
			switch(DATE_DIALOG_ID){
			case DATE_DIALOG_ID:
				mYear=year;
				mMonth=monthOfYear;
			    mDay=dayOfMonth;
			        
			    // monthOfYear is zero-based, so one is added; month and day are padded so
			    // setDate's fixed offsets line up.
			    selectedDate = mYear+GlobalConfig.getDoubleDigitValue(mMonth+1)+GlobalConfig.getDoubleDigitValue(mDay);
			    setDate(selectedDate);
		    	break;
			}
		}
	};
	
	@Override
	public void onDataPass(String data) {

		// Ignores an empty calculator result and does nothing if the views are not yet bound.
		if(data!=null && data.length() > 0 && amountTV!=null && currSymbolTV!=null){
			
			currSymbolTV.setText(GlobalConfig.getCurrencySymbol());
			amountTV.setText(data);
		}
	}
}
