/*
 * Four-digit keypad screen that runs in one of two modes, chosen by the FROM_HOME intent extra. In
 * unlock mode the entry is compared with the stored PASSCODE, and a match opens MainActivity with
 * SUCCESS set. In setup mode the four digits are handed to ConfirmPasswordActivity. The fields
 * counter and passcode hold the typing state: setValue advances them and the back key steps them
 * back. Unlock mode also offers recovery through the security question, and a reset after seven
 * taps in a row on the blank key.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PasswordActivity  extends Activity implements OnClickListener {
	
	/**
	 * One-based index of the next digit box to fill; 5 means all four boxes are filled.
	 */
	int counter = 1;
	EditText passET1, passET2, passET3, passET4;
	
	String passcode = "", confirmPasscode = "";
	TextView tap7TimeTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_setup);

		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		
		TextView titleTV = (TextView) findViewById(R.id.titleTV);
		if(getIntent().getBooleanExtra("FROM_HOME", false)){
			// The forgot-passcode link is shown only when both SEC_Q and SEC_A are non-empty.
			titleTV.setText(getString(R.string.enter_your_passcode));
			
			// Check security Q & A for forget Passcode
			if(!GlobalConfig.settings.getString("SEC_Q", "").equals("")
					&& !GlobalConfig.settings.getString("SEC_A", "").equals("")){
				// Setup the forget passcode Label
				TextView forget_passcodeTV = (TextView) findViewById(R.id.forgetPassTV);
				forget_passcodeTV.setVisibility(View.VISIBLE);
				
				forget_passcodeTV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						forgetPasscodeDialog();
					}
				});
			}
		}
		
		// When the launching intent sets PASSCODE_MISMATCH to true, the mismatch label is visible
		// from the start.
		if(getIntent().getBooleanExtra("PASSCODE_MISMATCH", false)){
			TextView mismatchTV = (TextView) findViewById(R.id.mismatchTV);
			mismatchTV.setVisibility(View.VISIBLE);
		}
				
		passET1 = (EditText) findViewById(R.id.pass1);
		passET2 = (EditText) findViewById(R.id.pass2);
		passET3 = (EditText) findViewById(R.id.pass3);
		passET4 = (EditText) findViewById(R.id.pass4);
		
		Button btn1 = (Button) findViewById(R.id.btn1);
		Button btn2 = (Button) findViewById(R.id.btn2);
		Button btn3 = (Button) findViewById(R.id.btn3);
		Button btn4 = (Button) findViewById(R.id.btn4);
		Button btn5 = (Button) findViewById(R.id.btn5);
		Button btn6 = (Button) findViewById(R.id.btn6);
		Button btn7 = (Button) findViewById(R.id.btn7);
		Button btn8 = (Button) findViewById(R.id.btn8);
		Button btn9 = (Button) findViewById(R.id.btn9);
		Button btn0 = (Button) findViewById(R.id.btn0);
		Button btnNone = (Button) findViewById(R.id.btnNone);
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		btn0.setOnClickListener(this);
		btnNone.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		tap7TimeTV = (TextView) findViewById(R.id.tap_7_TimesTV);
		tap7TimeTV.setOnClickListener(this);
		
		// The seven-taps hint appears only in unlock mode, and only until it has been dismissed
		// once; the preference defaults to true.
		if(getIntent().getBooleanExtra("FROM_HOME", false)){
			if(GlobalConfig.settings.getBoolean("Show_7_time_msg", true)){
				tap7TimeTV.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setValue(int val)
	{
		// Each digit goes into the box picked by counter. Once counter is 5 no case matches and
		// the guard below fails, so extra taps are ignored.
		switch (counter) {
		case 1:
			passET1.setText(val+"");
			break;
			
		case 2:
			passET2.setText(val+"");
			break;

		case 3:
			passET3.setText(val+"");
			break;
			
		case 4:
			passET4.setText(val+"");
			break;
		}
		
		// Example: tapping 1, 2, 3 and 4 moves counter from 1 to 5 and builds passcode "1234".
		if(counter<5){
			counter++;
			passcode += val;
			
			if(counter==5)
			{	
				// In unlock mode the entry is compared with the stored PASSCODE; the default ""
				// can never equal a four-digit entry.
				if(getIntent().getBooleanExtra("FROM_HOME", false))
				{
					// comparing user entered Passcode with Current Passcode
					if(passcode.equals(GlobalConfig.settings.getString("PASSCODE", "")))
					{
						Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
		    			intent.putExtra("SUCCESS", true);
		    			startActivity(intent);
		    			finish();
					}
					else{
						TextView mismatchTV = (TextView) findViewById(R.id.mismatchTV);
	                    mismatchTV.setText(getString(R.string.wrong_passcode));
	                    mismatchTV.setVisibility(View.VISIBLE);
	                    // The boxes and state are cleared for another try, while the
	                    // wrong-passcode label stays visible.
	                    resetAll();
					}
				}
				else
				{
					onNewPasscode(passcode);
				}
			}
		}		
	}

	/**
	 * Setup mode: the four digits just entered go to ConfirmPasswordActivity.
	 */
	protected void onNewPasscode(String passcode) {
		Intent intent = new Intent(PasswordActivity.this, ConfirmPasswordActivity.class);
		intent.putExtra("PASSCODE", passcode);
		startActivity(intent);
		// Finishing removes this screen, so going back from the confirm screen does not return to
		// it.
		finish();
	}
	
	/**
	 * Counts taps on the blank key in a row; every other keypad key, including back, sets it to 0.
	 */
	private int noneCounter = 0;
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Hiding the hint saves Show_7_time_msg as false, so later launches keep it hidden.
		case R.id.tap_7_TimesTV:
			tap7TimeTV.setVisibility(View.GONE);
			Editor edit = GlobalConfig.settings.edit();
			edit.putBoolean("Show_7_time_msg", false);
			edit.commit();
			break;
			
		case R.id.btn1:
			noneCounter = 0;
			setValue(1);
			break;
			
		case R.id.btn2:
			noneCounter = 0;
			setValue(2);
			break;
			
		case R.id.btn3:
			noneCounter = 0;
			setValue(3);
			break;
			
		case R.id.btn4:
			noneCounter = 0;
			setValue(4);
			break;
			
		case R.id.btn5:
			noneCounter = 0;
			setValue(5);
			break;
			
		case R.id.btn6:
			noneCounter = 0;
			setValue(6);
			break;
			
		case R.id.btn7:
			noneCounter = 0;
			setValue(7);
			break;
			
		case R.id.btn8:
			noneCounter = 0;
			setValue(8);
			break;
			
		case R.id.btn9:
			noneCounter = 0;
			setValue(9);
			break;
			
		case R.id.btnNone:
			noneCounter++;
			unlockScrrenByTapping_7Time();
			break;
			
		case R.id.btn0:
			noneCounter = 0;
			setValue(0);
			break;
			
		// Back clears the last filled box (counter - 1) and drops the last digit. Example: after
		// two digits counter is 3, so passET2 is cleared, counter becomes 2 and "12" becomes "1".
		// At counter 1 it does nothing.
		case R.id.btnBack:
			noneCounter = 0;
			switch (counter) {
			case 2:
				passET1.setText("");
				break;

			case 3:
				passET2.setText("");
				break;
				
			case 4:
				passET3.setText("");
				break;
				
			case 5:
				passET4.setText("");
				break;
			}
			
			if(counter>1){
				counter--;
				if(passcode.length()>0){
					passcode = passcode.substring(0, passcode.length()-1);
				}	
			}
			break;

		}
	}
	
	private void forgetPasscodeDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 
		// The stored question is shown as the dialog text, and the user types an answer below it.
		alert.setMessage(GlobalConfig.settings.getString("SEC_Q", ""));
		
		// Set an EditText view to get user input 
	    final EditText input = new EditText(this);
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
	            LinearLayout.LayoutParams.FILL_PARENT);
	    input.setLayoutParams(lp);
	    alert.setView(input);
	    
		alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String ansStr = input.getText().toString().trim();
			// The typed answer is trimmed, as the answer was when saved in PasscodeScreen, and
			// then compared exactly, including letter case.
			if(ansStr.equals(GlobalConfig.settings.getString("SEC_A", "")))
			{
				// Success and open the main screen
				Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
    			intent.putExtra("SUCCESS", true);
				startActivity(intent);
				finish();	
			}
			else{
				// On a wrong answer nothing is opened and the field is emptied.
				input.setText("");	// reset the EditText
			}
		  }
		});
		
		alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
		 
		alert.show();
	}
	
	/**
	 * Puts the keypad back to its starting state: boxes empty, no digits, counter 1.
	 */
	private void resetAll(){
		passET1.setText("");
		passET2.setText("");
		passET3.setText("");
		passET4.setText("");
		
		passcode = "";
		counter = 1;
	}
	
	private void unlockScrrenByTapping_7Time(){
		
		// The reset works only in unlock mode; in setup mode the taps are still counted but have
		// no effect.
		if(noneCounter>=7 && getIntent().getBooleanExtra("FROM_HOME", false))
		{
			Editor edit = GlobalConfig.settings.edit();
			// The passcode and the setup flag are cleared only when a PASSCODE key exists; either
			// way MainActivity then opens as unlocked.
			if(GlobalConfig.settings.contains("PASSCODE")){
				edit.remove("PASSCODE");
				edit.putBoolean("IS_PASSWORD_SETUP", false);
			}
			edit.commit();
			
			Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
			intent.putExtra("SUCCESS", true);
			startActivity(intent);
			finish();
		}
	}
}
