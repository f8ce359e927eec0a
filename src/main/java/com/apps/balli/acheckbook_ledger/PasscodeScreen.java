/*
 * Lets the user turn a passcode lock on or off and store a security question and answer, all kept
 * in the "myPref" shared preferences through GlobalConfig.settings. Ticking the checkbox enables
 * the question fields and opens PasswordActivity to set up a passcode. Unticking it removes the
 * stored PASSCODE. onResume runs after onCreate and on every return from PasswordActivity. It
 * resets the checkbox, the field enabling and IS_PASSWORD_SETUP from whether a non-empty PASSCODE
 * exists, so the screen shows whether setup really finished.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class PasscodeScreen extends Activity{
	
	EditText security_Q_ET, security_A_ET;
	Button saveBtn, cancelBtn;
	CheckBox passcodeChk;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passcode_screen);

		// Assigns the shared static preferences handle that the listeners and onResume read.
		GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
		
		passcodeChk	= (CheckBox) findViewById(R.id.passcodeCheckBtn);
		security_Q_ET = (EditText) findViewById(R.id.security_Q_ET);
		security_A_ET = (EditText) findViewById(R.id.security_A_ET);
		saveBtn		= (Button) findViewById(R.id.saveBtn);
		cancelBtn	= (Button) findViewById(R.id.cancelBtn);


		// Only the question is restored; the answer field always starts empty.
		if(GlobalConfig.settings.contains("SEC_Q"))
		{
			security_Q_ET.setText(GlobalConfig.settings.getString("SEC_Q", ""));
		}
		// This uses the layout's default checkbox state; onResume runs next and sets the real
		// state.
		if(passcodeChk.isChecked()){
			enable_disable_securityLay(true);
		}
		else{
			enable_disable_securityLay(false);
		}

				
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String quesStr = security_Q_ET.getText().toString().trim();
				String ansStr = security_A_ET.getText().toString().trim();
				
				// The question is checked first, so if both fields are empty only the question
				// field shows an error.
				if(quesStr==null || quesStr.equals("")){
					security_Q_ET.setError(getString(R.string.missing_input));
				}else if(ansStr==null || ansStr.equals("")){
					security_A_ET.setError(getString(R.string.missing_input));
				}
				else{
					Editor edit = GlobalConfig.settings.edit();
	                edit.putString("SEC_Q", quesStr);
	                edit.putString("SEC_A", ansStr);
	                edit.commit();
	                
	                finish();
				}
			}
		});
		
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears any saved question and answer and empties both fields, but leaves
				// the screen open.
				Editor edit = GlobalConfig.settings.edit();
				if(GlobalConfig.settings.contains("SEC_Q"))
				{
					edit.remove("SEC_Q");
				}
				if(GlobalConfig.settings.contains("SEC_A"))
				{
					edit.remove("SEC_A");
				}
				edit.commit();
				
				security_Q_ET.setText("");
                security_A_ET.setText("");
			}
		});
		
		passcodeChk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editor edit = GlobalConfig.settings.edit();
				// The flag follows the checkbox at once, even before a passcode exists; onResume
				// corrects it on return from PasswordActivity.
				edit.putBoolean("IS_PASSWORD_SETUP", ((CheckBox) v).isChecked());
				if(((CheckBox) v).isChecked()){
					enable_disable_securityLay(true);
					startActivity(new Intent(PasscodeScreen.this, PasswordActivity.class));
				}
				else{
					enable_disable_securityLay(false);
					// Unticking removes only the passcode; SEC_Q and SEC_A stay stored.
					if(GlobalConfig.settings.contains("PASSCODE"))
					{
						edit.remove("PASSCODE");
					}
				}
				edit.commit();
			}
		});
				
	}
	
	void enable_disable_securityLay(boolean val){
		security_Q_ET.setEnabled(val);
		security_A_ET.setEnabled(val);
		saveBtn.setEnabled(val);
		cancelBtn.setEnabled(val);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A PASSCODE key holding an empty string counts as no passcode.
		if(GlobalConfig.settings.contains("PASSCODE") && !GlobalConfig.settings.getString("PASSCODE", "").equals("")){
			passcodeChk.setChecked(true);
			enable_disable_securityLay(true);
			
			Editor edit = GlobalConfig.settings.edit();
			edit.putBoolean("IS_PASSWORD_SETUP", true);
			edit.commit();
		}else{
			passcodeChk.setChecked(false);
			enable_disable_securityLay(false);
			
			Editor edit = GlobalConfig.settings.edit();
			edit.putBoolean("IS_PASSWORD_SETUP", false);
			edit.commit();
		}
	}
}
