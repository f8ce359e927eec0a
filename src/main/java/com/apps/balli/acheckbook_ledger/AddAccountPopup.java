/*
 * Creates a ledger account or, when the ACC_UPDATE extra is true, edits one whose current values
 * arrive as intent extras. Both the opening balance and the minimum balance are entered through
 * the same CalcDialogFragment, so isClickOpenBal records which field opened it and onDataPass
 * writes the result into that field. The credit checkbox swaps the balance labels and, on save,
 * flips the sign of the opening balance stored through LedgerDB. A new account takes its order
 * number from the ACCOUNT_ORDER_NO preference, which is moved forward after each insert.
 */
package com.apps.balli.acheckbook_ledger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AddAccountPopup extends AppCompatActivity implements CalcDialogFragment.OnDataPass{
	
	EditText			nameEditText;
	TextView			currSymbolOpeningTV,amountOpeningTV,currSymbolLimitTV,amountLimitTV;
	CheckBox			isCreditChk;
	/**
	 * This flag is true when the opening-balance field opened the calculator and false when the
	 * limit field did; onDataPass reads it to choose the target field.
	 */
	boolean				isClickOpenBal=true;
	LedgerDB 			mDbHelper;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
        // The shared calculator seed is reset so that no value left over from another screen is
        // carried in.
        GlobalConfig.costVal = "0";
        mDbHelper = new LedgerDB(this);
		mDbHelper.open();
		
		nameEditText = (EditText) findViewById(R.id.name);

		final TextView amountLimitSummaryTV = (TextView) findViewById(R.id.amountLimitSummaryTV);
        currSymbolOpeningTV = (TextView) findViewById(R.id.currSymbolOpeningTV);
		currSymbolOpeningTV.setText(GlobalConfig.getCurrencySymbol());
        amountOpeningTV = (TextView) findViewById(R.id.amountOpeningTV);
        RelativeLayout amountOpeningLay = (RelativeLayout) findViewById(R.id.amountOpeningLay);
        amountOpeningLay.setBackgroundResource(0);
		amountOpeningLay.setBackgroundResource(R.drawable.button_bg);
        amountOpeningLay.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        			// The field's text seeds the calculator through GlobalConfig.costVal, with a
        			// blank field becoming "0"; both amount fields use this same pattern.
        			String val = amountOpeningTV.getText().toString().trim();
        			if(val == null || val.equals("")){
        				GlobalConfig.costVal = "0";
        			}
        			else{
        				GlobalConfig.costVal = val;
        			}
        			isClickOpenBal=true;
        			DialogFragment dialog = CalcDialogFragment.newInstance(true, false);
                	dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
        	} 
		});
        
        currSymbolLimitTV = (TextView) findViewById(R.id.currSymbolLimitTV);
        currSymbolLimitTV.setText(GlobalConfig.getCurrencySymbol());
        amountLimitTV = (TextView) findViewById(R.id.amountLimitTV);
        RelativeLayout amountLimitLay = (RelativeLayout) findViewById(R.id.amountLimitLay);
        amountLimitLay.setBackgroundResource(0);
        amountLimitLay.setBackgroundResource(R.drawable.button_bg);
        amountLimitLay.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        			String val = amountLimitTV.getText().toString().trim();
        			if(val == null || val.equals("")){
        				GlobalConfig.costVal = "0";
        			}
        			else{
        				GlobalConfig.costVal = val;
        			}
        			
        			isClickOpenBal=false;
        			DialogFragment dialog = CalcDialogFragment.newInstance(true, false);
                	dialog.show(getSupportFragmentManager(), "CalcDialogFragment");
        	} 
		});
        
        isCreditChk = (CheckBox) findViewById(R.id.isCreditChk);
		// The box is checked before its listener is attached, so this setChecked call does not
		// relabel the views; the edit branch below sets the credit labels itself.
		if(getIntent().getIntExtra("ACC_IS_CREDIT", 0) == 1) {
			isCreditChk.setChecked(true);
		}
        
        isCreditChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	 @Override
	         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		 
	    		 // The labels are looked up on each toggle because they are not kept as fields.
	    		 TextView currTV = (TextView) findViewById(R.id.currTV);
	    		 TextView openingTV = (TextView) findViewById(R.id.openingTV);
		 		 TextView minTV = (TextView) findViewById(R.id.minTV);
	    		 
	    		 if(isChecked){
	    			 currTV.setText(getString(R.string.credit_current_balance));
	    			 openingTV.setText(getString(R.string.credit_opening_balance));
	    			 minTV.setText(getString(R.string.credit_min_balance));
	    			 amountLimitSummaryTV.setText(getString(R.string.acc_credit_min_bal_summry));
	    		 }
	    		 else{
	    			 currTV.setText(getString(R.string.current_balance));
	    			 openingTV.setText(getString(R.string.opening_balance));
	    			 minTV.setText(getString(R.string.min_balance));
	    			 amountLimitSummaryTV.setText(getString(R.string.acc_min_bal_summry));
	    		 }
	         }
		  });

        if (getIntent().getBooleanExtra("ACC_UPDATE", false)) {
        	getSupportActionBar().setTitle(getString(R.string.edit_acc));
			nameEditText.setText(getIntent().getStringExtra("ACC_NAME"));

			final TextView amountCurrentTV = (TextView) findViewById(R.id.amountCurrentTV);
			// The current balance is display-only, formatted with thousands separators and never
			// read back on save.
			amountCurrentTV.setText(GlobalConfig.getThousandComma(getIntent().getFloatExtra("ACC_CURRENT_BAL", 0)));

			amountLimitTV.setText(GlobalConfig.floatToStringInitBal(getIntent().getFloatExtra("ACC_MIN_BAL", 0)));
			if(getIntent().getIntExtra("ACC_IS_CREDIT", 0)==1){
				TextView currTV = (TextView) findViewById(R.id.currTV);
				TextView openingTV = (TextView) findViewById(R.id.openingTV);
				TextView minTV = (TextView) findViewById(R.id.minTV);
				currTV.setText(getString(R.string.credit_current_balance));
				openingTV.setText(getString(R.string.credit_opening_balance));
				minTV.setText(getString(R.string.credit_min_balance));
				amountLimitSummaryTV.setText(getString(R.string.acc_credit_min_bal_summry));
				// Credit opening balances are stored negated, so the sign is flipped back for
				// display. For example, a stored ACC_BAL of -500 shows as 500.
				amountOpeningTV.setText(GlobalConfig.floatToStringInitBal(-getIntent().getFloatExtra("ACC_BAL", 0)));
			}
			else {

				amountOpeningTV.setText(GlobalConfig.floatToStringInitBal(getIntent().getFloatExtra("ACC_BAL", 0)));
				amountLimitSummaryTV.setText(getString(R.string.acc_min_bal_summry));
			}
        }
        else{
        	getSupportActionBar().setTitle(getString(R.string.add_account));

			final TextView amountCurrentTV = (TextView) findViewById(R.id.amountCurrentTV);
			amountCurrentTV.setText(GlobalConfig.getThousandComma(0));
        	amountOpeningTV.setText("0");
        	amountLimitTV.setText("0");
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

				int isCreditAcc;
            	String openingAmtStr = amountOpeningTV.getText().toString().trim();
				String limitAmtStr = amountLimitTV.getText().toString().trim();
		        String accountNameStr = nameEditText.getText().toString().trim();
		        
	        	// The account name is the only required field; a blank name puts an error on the
	        	// name field and keeps the screen open.
	        	if(accountNameStr!= null && !accountNameStr.equals("")){
	        		
	        		// Blank amounts are saved as zero instead of being rejected.
	        		if(openingAmtStr==null || openingAmtStr.equals("")){
	        			openingAmtStr = "0";
	        		}
					if(limitAmtStr== null || limitAmtStr.equals("")){
	        			limitAmtStr = "0";
	        		}
					isCreditAcc=0;
					float amt = GlobalConfig.stringToFloat(openingAmtStr);
					if(isCreditChk.isChecked()){
						isCreditAcc=1;
						// For a credit account the entered opening balance is stored as a negative
						// number; for example, entering 500 saves -500. The limit amount keeps its
						// sign.
						amt = -amt;
					}
	        		if (getIntent().getBooleanExtra("ACC_UPDATE", false)) {
	        			// The update path uses the ACC_ID extra, and -1 is passed if that extra is
	        			// absent.
	        			mDbHelper.updateAccount(getIntent().getIntExtra("ACC_ID", -1), accountNameStr, amt,
								isCreditAcc, GlobalConfig.stringToFloat(limitAmtStr));
	        		}
	        		else {

	        			//add account
						int accOrder = GlobalConfig.settings.getInt("ACCOUNT_ORDER_NO", 0)+1;
						// The new account's order is the stored preference plus one, and the
						// preference is then saved as that order. For example, a stored 0 gives
						// this account order 1 and leaves the preference at 1, so the next account
						// gets 2.
						mDbHelper.addNewAccount(accountNameStr,amt,accOrder,isCreditAcc,
								GlobalConfig.stringToFloat(limitAmtStr));
						//Set Pref data
						SharedPreferences.Editor edit = GlobalConfig.settings.edit();
						edit.putInt("ACCOUNT_ORDER_NO", accOrder);
						// commit writes the preference synchronously before finish closes the
						// screen.
						edit.commit();
	        		}
           	    	finish();
	        	}
	        	else{
	        		nameEditText.setError(getString(R.string.missing_input));
	        	}
        	break;
            
        case R.id.cancelBtn:
        	finish();
        	break;
        }
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDataPass(String data) {

		// An empty result is ignored. Otherwise isClickOpenBal decides whether the opening field
		// or the limit field receives the value, and the currency symbol beside that field is
		// refreshed.
		if(data!=null && data.length() > 0){
			
			if(isClickOpenBal && amountOpeningTV!=null && currSymbolOpeningTV!=null){
				
				currSymbolOpeningTV.setText(GlobalConfig.getCurrencySymbol());
				amountOpeningTV.setText(data);
			}
			else if(!isClickOpenBal && amountLimitTV!=null && currSymbolLimitTV !=null){
				
				currSymbolLimitTV.setText(GlobalConfig.getCurrencySymbol());
				amountLimitTV.setText(data);
			}
		}
	}
}
