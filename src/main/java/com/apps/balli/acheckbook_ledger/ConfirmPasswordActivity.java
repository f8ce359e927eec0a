package com.apps.balli.acheckbook_ledger;

import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Asks on PasswordActivity's keypad for the passcode again. When it matches the extra PASSCODE it
 * is stored with IS_PASSWORD_SETUP; otherwise PasswordActivity starts over with PASSCODE_MISMATCH.
 */
public class ConfirmPasswordActivity extends PasswordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.titleTV)).setText(getString(R.string.confirm_passcode));
	}

	@Override
	protected void onNewPasscode(String passcode) {
		if (passcode.equals(getIntent().getStringExtra("PASSCODE"))) {
			Editor edit = GlobalConfig.settings.edit();
			edit.putString("PASSCODE", passcode);
			edit.putBoolean("IS_PASSWORD_SETUP", true);
			edit.commit();
		} else {
			Intent intent = new Intent(this, PasswordActivity.class);
			intent.putExtra("PASSCODE_MISMATCH", true);
			startActivity(intent);
		}
		finish();
	}
}
