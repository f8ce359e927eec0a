package com.apps.balli.acheckbook_ledger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher. With a passcode set it hands over to PasswordActivity, which comes back with the
 * extra SUCCESS; otherwise it shows the three tabs (accounts, categories, report) and sets the
 * daily reminder alarm. The tabs' fragments pass it the total of the open accounts, or null.
 */
public class MainActivity extends AppCompatActivity implements OnDataPass {

	Button[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalConfig.settings = getSharedPreferences(GlobalConfig.PREF, MODE_PRIVATE);

		if (GlobalConfig.settings.getBoolean("IS_PASSWORD_SETUP", false)
				&& !GlobalConfig.settings.getString("PASSCODE", "").equals("")
				&& !getIntent().getBooleanExtra("SUCCESS", false)) {
			Intent intent = new Intent(this, PasswordActivity.class);
			intent.putExtra("FROM_HOME", true);
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.main);
		GlobalConfig.setReminderAlarm(this);

		tabs = new Button[]{(Button) findViewById(R.id.accTab), (Button) findViewById(R.id.catTab), (Button) findViewById(R.id.reportTab)};
		for (int i = 0; i < tabs.length; i++) {
			final int tab = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}
		if (savedInstanceState == null) {
			showTab(0);
		}
	}

	/**
	 * Shows the fragment of the tab; the tab shown is the one that can't be pressed.
	 */
	private void showTab(int tab) {
		Fragment fragment;
		if (tab == 1) {
			fragment = new CategoryListFragment();
		} else if (tab == 2) {
			fragment = new ReportFragment();
		} else {
			fragment = new AccountFragment();
		}
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setEnabled(i != tab);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.tabContent, fragment).commit();
	}

	@Override
	public void OnDataPass(String date) {
		getSupportActionBar().setSubtitle(date);
	}
}
