/*
 * Puts SettingsFragment into the content view through the platform fragment manager, and finishes
 * on the up button. A picked ringtone is saved as NotificationSound (the URI string) and
 * NotificationName (its title), and that title becomes the sound preference's summary. Permission
 * results are passed on to the fragment unchanged.
 */
package com.apps.balli.acheckbook_ledger;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts SettingsFragment and takes the two results it asks its activity for: the ringtone picker
 * (request code 5) and the storage permission of a backup or restore.
 */
public class SettingsActivity extends AppCompatActivity {

	/**
	 * Compared against the request code in onActivityResult.
	 */
	private static final int RINGTONE_REQUEST = 5;
	SettingsFragment settingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.settings));
		settingsFragment = new SettingsFragment();
		// Replaces the content view directly; the activity sets no layout of its own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data is read. A pick without a URI leaves the stored sound as it
		// was.
		if (requestCode == RINGTONE_REQUEST && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				// The ringtone's title is looked up from the URI, so the stored name and the
				// summary show what the user picked.
				String name = RingtoneManager.getRingtone(this, uri).getTitle(this);
				SharedPreferences.Editor edit = GlobalConfig.settings.edit();
				edit.putString("NotificationSound", uri.toString());
				edit.putString("NotificationName", name);
				edit.commit();
				// Relies on settingsFragment having been assigned in onCreate.
				settingsFragment.notifySoundPref.setSummary(name);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results delivered to this activity are handed to the fragment, which runs the storage
		// checks for backup and restore.
		settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
