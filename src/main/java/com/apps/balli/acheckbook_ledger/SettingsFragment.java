/*
 * Builds a preferences screen in code on top of the SharedPreferences file "myPref", which it
 * installs in GlobalConfig.settings on create, and writes each choice there with commit as soon as
 * it is made. Rows for password, font size, first day of week, closed accounts, default cleared
 * state, notifications, currency and backup count open dialogs, pickers or activities, and the
 * dialog callbacks both save the value and refresh the row's summary. Backup and restore run in a
 * fixed sequence: a storage check, a runtime permission request whose code is the FileAction
 * ordinal, folder creation in createFoldersInSD, then an AsyncTask that copies the database file
 * with copyDBFile. The fragment's LedgerDB helper is closed before each copy and opened again
 * after it, and the backup task reads the backupDir that folder creation sets, so those steps must
 * run in that order.
 */
package com.apps.balli.acheckbook_ledger;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;

/***
 * This class provides a Setting screen for in the application.
 * It includes various preference for customization such as change in 
 * default currency, changing the first day of week,
 * creating password, notifications & taking backup and restoring the database.
 *
 */

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Rows kept as fields so dialog callbacks, the time handler and onResume can rewrite their
	 * summaries or enable state after the screen is built.
	 */
	Preference notifySoundPref, notifyTimePref, passwordPref, fontSizePref;
	Preference dayOfWeekPref;
	/**
	 * Symbols in the same order as the currency_option list in showDialogForCurrencyList; a chosen
	 * position indexes both arrays.
	 */
	String []currencysymbolArr;
	String [] weekFullStr;
	String []numberOfBackupArr;
	/**
	 * Backups folder set by createFoldersInSD and read when SDBackupDBSync builds its output path;
	 * it stays null until createFoldersInSD reaches that step.
	 */
	File backupDir;
	/**
	 * Saved reminder time read in onCreate, 9:00 when nothing is stored, and used only for the
	 * time row's first summary.
	 */
	int mHour, mMinute;
	/**
	 * Database helper opened in onCreate; the backup and restore tasks close it before copying the
	 * file and open it again afterwards, and onDestroy closes and clears it.
	 */
	LedgerDB mDbHelper;
	Preference keepNoOfBackupPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Replaces the shared settings object before anything below reads it, since
		// createPreferenceHierarchy and every listener go through GlobalConfig.settings.
		GlobalConfig.settings = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
		mDbHelper = new LedgerDB(getActivity());
		mDbHelper.open();
		// Available currency Symbols
		currencysymbolArr = getResources().getStringArray(R.array.currency_symbol_arr);
		weekFullStr = getResources().getStringArray(R.array.weekStr);
		numberOfBackupArr = getResources().getStringArray(R.array.numberOfBackupToKeep);
		mHour = GlobalConfig.settings.getInt("NotifyHour", 9);
		mMinute = GlobalConfig.settings.getInt("NotifyMinute", 0);
		// Built only after the arrays and the time are loaded, because the row summaries read
		// them.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	@SuppressWarnings("deprecation")
	private PreferenceScreen createPreferenceHierarchy() {

		// Root
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(getActivity());

		{// Inline preferences	
			// GENERAL CATEGORY  			
			PreferenceCategory generalCat = new PreferenceCategory(getActivity());
			generalCat.setTitle(getString(R.string.gen_settings));
			root.addPreference(generalCat);

			// PASSWORD preference
			passwordPref = new Preference(getActivity());
			passwordPref.setKey("kPassPref");
			passwordPref.setTitle(getResources().getString(R.string.password_setup));

			generalCat.addPreference(passwordPref);

			// The summary follows the stored flag at build time; onResume repeats this check so it
			// stays current each time the screen comes back, such as after PasscodeScreen.
			if (GlobalConfig.settings.getBoolean("IS_PASSWORD_SETUP", false)) {
				passwordPref.setSummary(getResources().getString(R.string.on));
			} else {
				passwordPref.setSummary(getResources().getString(R.string.off));
			}
			passwordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), PasscodeScreen.class);
					startActivity(intent);
					return true;
				}
			});

			// FONT SIZE preference
			int fontSizeVal = GlobalConfig.getFontSize();
			fontSizePref = new Preference(getActivity());
			fontSizePref.setKey("kfontSizePref");
			fontSizePref.setTitle(getResources().getString(R.string.font_size));
			fontSizePref.setSummary(fontSizeVal + "");

			generalCat.addPreference(fontSizePref);

			fontSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialogForFontSize();
					return true;
				}
			});

			// FIRST DAY OF WEEK preference
			dayOfWeekPref = new Preference(getActivity());
			dayOfWeekPref.setKey("kDayOfWeekPref");
			dayOfWeekPref.setTitle(getString(R.string.first_day_of_week));
			// The stored value is a position in weekFullStr, 0 when unset, as written by
			// showDialogForDayOfWeek.
			dayOfWeekPref.setSummary(weekFullStr[GlobalConfig.settings.getInt("firstDayOfWeek", 0)]);

			generalCat.addPreference(dayOfWeekPref);

			dayOfWeekPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialogForDayOfWeek();
					return true;
				}
			});

			// The box starts from HIDE_CLOSED_ACCOUNT, false when the key was never written.
			CheckBoxPreference containerPref = new CheckBoxPreference(getActivity());
			containerPref.setKey("kClosedAcc");
			containerPref.setTitle(getString(R.string.hide_closed_accounts));

			generalCat.addPreference(containerPref);

			if (GlobalConfig.settings.getBoolean("HIDE_CLOSED_ACCOUNT", false)) {
				containerPref.setChecked(true);
			} else {
				containerPref.setChecked(false);
			}

			// newValue is the box's proposed state; it is parsed from its string form and saved
			// under HIDE_CLOSED_ACCOUNT, and returning true lets the box take that state.
			containerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences.Editor editor = GlobalConfig.settings.edit();
					editor.putBoolean("HIDE_CLOSED_ACCOUNT", Boolean.parseBoolean(newValue.toString()));
					editor.commit();
					return true;
				}
			});

			CheckBoxPreference clearPref = new CheckBoxPreference(getActivity());
			clearPref.setKey("kDefaultClrPref");
			clearPref.setTitle(getString(R.string.cleared));
			clearPref.setSummary(getString(R.string.while_add_trans));
			root.addPreference(clearPref);

			if (GlobalConfig.settings.getBoolean("DEFAULT_IS_CLEARED", false)) {
				clearPref.setChecked(true);
			} else {
				clearPref.setChecked(false);
			}

			// Same pattern as the closed-accounts box, saved under DEFAULT_IS_CLEARED.
			clearPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences.Editor editor = GlobalConfig.settings.edit();
					editor.putBoolean("DEFAULT_IS_CLEARED", Boolean.parseBoolean(newValue.toString()));
					editor.commit();
					return true;
				}
			});

			// Notification
			PreferenceCategory notificationCat = new PreferenceCategory(getActivity());
			notificationCat.setTitle(getString(R.string.notification));
			root.addPreference(notificationCat);

			// On/off of notification
			CheckBoxPreference onOffPref = new CheckBoxPreference(getActivity());
			onOffPref.setKey("kNoti");
			onOffPref.setTitle(getString(R.string.show_notification));
			// Notifications count as on when the key was never written.
			onOffPref.setChecked(GlobalConfig.settings.getBoolean("IS_Notification_ON", true));
			notificationCat.addPreference(onOffPref);

			// This listener uses notifySoundPref and notifyTimePref, which are created further
			// down; it only runs on a click, after the whole hierarchy exists, so both are set by
			// then.
			onOffPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences.Editor editor = GlobalConfig.settings.edit();
					editor.putBoolean("IS_Notification_ON", Boolean.parseBoolean(newValue.toString()));
					editor.commit();

					if (Boolean.parseBoolean(newValue.toString())) {
						notifySoundPref.setEnabled(true);
						notifyTimePref.setEnabled(true);
					} else {
						notifySoundPref.setEnabled(false);
						notifyTimePref.setEnabled(false);
					}

					return true;
				}
			});

			// Notification time preference
			notifyTimePref = new Preference(getActivity());
			notifyTimePref.setKey("knotifySound");
			notifyTimePref.setTitle(getString(R.string.notify_time));
			// Shows the saved time as hour:minute, 9:00 when nothing was stored.
			notifyTimePref.setSummary(GlobalConfig.getDoubleDigitValue(mHour) + ":" + GlobalConfig.getDoubleDigitValue(mMinute));
			notificationCat.addPreference(notifyTimePref);
			notifyTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showTimePicker();
					return true;
				}
			});

			// notification sound preference
			notifySoundPref = new Preference(getActivity());
			notifySoundPref.setKey("knotifySound");
			notifySoundPref.setTitle(getString(R.string.notify_sound));
			// The summary is the stored sound name, empty when none was saved.
			notifySoundPref.setSummary(GlobalConfig.settings.getString("NotificationName", ""));
			notificationCat.addPreference(notifySoundPref);
			// Like the change listener above, the time and sound rows open usable only while
			// notifications are on.
			notifyTimePref.setEnabled(onOffPref.isChecked());
			notifySoundPref.setEnabled(onOffPref.isChecked());

			notifySoundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// An empty stored URI means no sound was chosen, so the picker opens on the
					// system's default notification sound.
					String strUri = GlobalConfig.settings.getString("NotificationSound", "");
					Uri ringtoneUri;
					if (!strUri.equals("")) {
						// Use the sound to alert the user
						ringtoneUri = Uri.parse(strUri);
					} else {
						// Use the default ringtone.
						ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
					Intent alarmSound = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					alarmSound.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
					alarmSound.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notify_sound));
					alarmSound.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
					// Started on the activity with request code 5, so the picked sound comes back
					// to the activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(alarmSound, 5);
					return true;
				}
			});

			//CURRENCY SUMMARY CATEGORY  
			PreferenceCategory currencySummaryCat = new PreferenceCategory(getActivity());
			currencySummaryCat.setTitle(getResources().getString(R.string.currency));
			root.addPreference(currencySummaryCat);

			// Uses the currency of the device's default locale, as the amounts' formatter does, so
			// a locale without a country gives the unknown currency instead of failing. This is the
			// value shown when no manual currency is chosen.
			final Currency defCurrency  =  NumberFormat.getCurrencyInstance().getCurrency();

			// Default currency Preference
			CheckBoxPreference defaultCurrPref = new CheckBoxPreference(getActivity());
			defaultCurrPref.setKey("kDefaultCurrency");
			defaultCurrPref.setTitle(getResources().getString(R.string.use_phone_currency));
			defaultCurrPref.setSummary(getResources().getString(R.string.use_phone_default_currency) + " " + defCurrency.getCurrencyCode());

			currencySummaryCat.addPreference(defaultCurrPref);
			// CurrencyIndex -1 means no manual currency: the box is checked and the manual row
			// below is disabled; any other value is a position in the currency list.
			if (GlobalConfig.settings.getInt("CurrencyIndex", -1) == -1) {
				defaultCurrPref.setChecked(true);
			} else {
				defaultCurrPref.setChecked(false);
			}

			// Set currency Preference
			final Preference currencyPref = new Preference(getActivity());
			currencyPref.setKey("kCurrency");
			currencyPref.setTitle(getResources().getString(R.string.set_currency_manually));
			currencyPref.setSummary(getResources().getString(R.string.set_currency_manually_summary));
			currencySummaryCat.addPreference(currencyPref);
			if (GlobalConfig.settings.getInt("CurrencyIndex", -1) == -1) {
				currencyPref.setEnabled(false);
			} else {
				currencyPref.setEnabled(true);
			}

			// BACKUP RESTORE CATEGORY   

			PreferenceCategory backupRestoreCat = new PreferenceCategory(getActivity());
			backupRestoreCat.setTitle(getString(R.string.backup_restore));
			root.addPreference(backupRestoreCat);	

			Preference backupPref = new Preference(getActivity());
			backupPref.setKey("kbackup");
			backupPref.setTitle(getString(R.string.backup_db));
			backupRestoreCat.addPreference(backupPref);	    

			backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Storage is checked before permissions, so an unmounted card gives a message
					// without a permission prompt.
					if (!GlobalConfig.isExternalStorageReady()) {
						Toast.makeText(getActivity(), getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
					} else {
						performWithPermissions(FileAction.BACKUP);
					}
					return true;
				}
			});

			Preference restorePref = new Preference(getActivity());
			restorePref.setKey("kbackup");
			restorePref.setTitle(getString(R.string.restore_db));
			backupRestoreCat.addPreference(restorePref);

			restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!GlobalConfig.isExternalStorageReady()) {
						Toast.makeText(getActivity(), getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
					} else {
						performWithPermissions(FileAction.RESTORE);
					}					
					return true;
				}
			});

			// -1 from getNumberOfBackupVal means unlimited; any other value is shown as the count
			// to keep.
			int val = GlobalConfig.getNumberOfBackupVal();

			keepNoOfBackupPref = new Preference(getActivity());
			keepNoOfBackupPref.setKey("kNoOfBackup");
			keepNoOfBackupPref.setTitle(getString(R.string.keep_no_of_backup));
			if (val == -1) {
				keepNoOfBackupPref.setSummary(getString(R.string.unlimited));
			} else {
				keepNoOfBackupPref.setSummary(getString(R.string.keep_no_of_backup_summary)+" : "+val);
			}
			backupRestoreCat.addPreference(keepNoOfBackupPref);
			keepNoOfBackupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialogForNumberOfBackup();
					return true;
				}
			});

			// Checking the box resets CurrencyIndex to -1 and clears the custom symbol; unchecking
			// only enables the manual row, so the stored index stays -1 until a currency is picked
			// there.
			defaultCurrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (Boolean.parseBoolean(newValue.toString())) {
						SharedPreferences.Editor editor = GlobalConfig.settings.edit();
						editor.putInt("CurrencyIndex", -1);
						editor.putString("CustomCurrencySymbol", "");
						editor.commit();
					}

					currencyPref.setEnabled(!Boolean.parseBoolean(newValue.toString()));
					return true;
				}
			});

			currencyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

				@Override
				public boolean onPreferenceClick(Preference preference) {			
					showDialogForCurrencyList();
					return true;
				}
			});
		}
		return root;
	}

	// ############################################# Custom Dialog ################################################
	/**
	 * Creates a dialog of a List to select a currency.
	 */
	private void showDialogForCurrencyList() {
		// Positions in this list index currencysymbolArr too, so the two arrays must stay the same
		// length and order.
		final String[] currencyCodeArr = getResources().getStringArray(R.array.currency_option);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The stored index preselects a row, and -1 preselects none. With a null listener, tapping
		// a row only marks it, and nothing is saved until OK.
		builder.setSingleChoiceItems(currencyCodeArr, GlobalConfig.settings.getInt("CurrencyIndex", -1), null)
		.setCancelable(true)	
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int id) { 

				// Example: picking the fourth row gives 3, which saves CurrencyIndex 3 and
				// currencysymbolArr[3] as the custom symbol; OK with no row marked gives a
				// negative position and changes nothing.
				int val = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				// Nothing selected
				if (val < 0) {
					return;
				}
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				editor.putInt("CurrencyIndex", val);
				editor.putString("CustomCurrencySymbol", currencysymbolArr[val]);
				editor.commit();
			} 
		})

		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
			} 
		});		


		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Lists weekFullStr; a tap saves the tapped position as firstDayOfWeek and shows that day in
	 * the row at once, so tapping the second entry saves 1.
	 */
	private void showDialogForDayOfWeek() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setCancelable(true)
		.setItems(weekFullStr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dayOfWeekPref.setSummary(weekFullStr[id]);
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				editor.putInt("firstDayOfWeek", id);
				editor.commit();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
				dialog.dismiss();
			} 
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Saves the tapped position under NumberOfBackupToKeep, then reads it back through
	 * GlobalConfig.getNumberOfBackupVal to build the summary, where -1 shows as unlimited, the
	 * same mapping used when the screen is built.
	 */
	private void showDialogForNumberOfBackup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setItems(numberOfBackupArr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				editor.putInt("NumberOfBackupToKeep", id);
				editor.commit();

				int numberOfFile = GlobalConfig.getNumberOfBackupVal();
				if (numberOfFile == -1) {
					keepNoOfBackupPref.setSummary(getString(R.string.unlimited));
				} else {
					keepNoOfBackupPref.setSummary(getString(R.string.keep_no_of_backup_summary)+" : "+numberOfFile);
				}

			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
				dialog.dismiss();
			} 
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Saves the position of the tapped size, not the size itself: tapping "18" stores 3 and shows
	 * 18, so the order of this array fixes what each stored FONT_SIZE value means.
	 */
	private void showDialogForFontSize() {
		final String[] arr = new String[]{"12","14","16","18","20","24","28","32"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setItems(arr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences.Editor editor = GlobalConfig.settings.edit();
				editor.putInt("FONT_SIZE", id);
				editor.commit();
				fontSizePref.setSummary(""+arr[id]);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
				dialog.dismiss();
			} 
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	protected void moveToCursor() {
	}

	@Override
	public void onResume() {
		super.onResume();	
		if (GlobalConfig.settings.getBoolean("IS_PASSWORD_SETUP", false)) {
			passwordPref.setSummary(getResources().getString(R.string.on));
		} else {
			passwordPref.setSummary(getResources().getString(R.string.off));
		}
	}

	// Handler to get Notification time from Timepicker Fragment
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Receives the picked time from TimePickerFragment as Hour and Minute in the message
			// data. These locals shadow the fields, so mHour and mMinute keep their onCreate
			// values.
			Bundle time = msg.getData();
			int mHour = time.getInt("Hour");
			int mMinute = time.getInt("Minute");
			notifyTimePref.setSummary(GlobalConfig.getDoubleDigitValue(mHour) + ":" + GlobalConfig.getDoubleDigitValue(mMinute));
			// Save notify time settings
			SharedPreferences.Editor editor = GlobalConfig.settings.edit();
			editor.putInt("NotifyHour", mHour);
			editor.putInt("NotifyMinute", mMinute);
			editor.commit();
			// Runs after the commit, so the settings already hold the new time when
			// setReminderAlarm is called.
			GlobalConfig.setReminderAlarm(getActivity());
		}
	};

	private void showTimePicker(){
		Bundle b = new Bundle();
		// The picker opens on the current clock time, not on the saved reminder time.
		b.putInt("Hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		b.putInt("Minute", Calendar.getInstance().get(Calendar.MINUTE));
		// The picker gets this fragment's handler and reports the chosen time through it; it is
		// added without a container, under the tag time_picker.
		TimePickerFragment tp = new TimePickerFragment(mHandler);
		tp.setArguments(b);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(tp, "time_picker");
		ft.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared to null so a backup or restore task finishing after this builds a new helper
		// instead of reusing the closed one.
		if(mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	private void showRestoreListDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.restore_db));
		// Same folder createFoldersInSD makes; performAction shows this list only after that call
		// succeeds.
		final File backupFolder = new File(Environment.getExternalStorageDirectory()+File.separator+"CheckbookLedger"+File.separator+"Backups");
		final File []files = backupFolder.listFiles();

		// Names keep the order of files, so a tapped row id picks files[id] below.
		String[] backupFiles = getAllBackupFiles(files);

		// With no files the dialog shows a message instead of a list, and only Cancel remains.
		if (backupFiles.length > 0) {
			builder.setCancelable(true)
			.setItems(backupFiles, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The full path, not the shown name, goes to the confirmation dialog.
					showRestoreConfirmDialog(files[id].getPath());

					dialog.dismiss();
				}
			});
		} else {
			builder.setMessage(getString(R.string.no_backup_files));
		}

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	private String[] getAllBackupFiles(File []files) {
		String backupFileArr[] = new String[files.length];
		for (int i=0;i<files.length;i++) {
			backupFileArr[i] = files[i].getName();
		}
		return backupFileArr;
	}

	private void showRestoreConfirmDialog(final String fileName)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.restore_db_info);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The copy starts only after the user agrees, since it overwrites the current
				// database file.
				new SDRestoreDBSync(getActivity()).execute(new String[]{fileName});
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	private String getFileTitle() {
		// Turns the date, in the user's chosen format, into a name without separators: each /, -,
		// ., space and comma becomes _, then each __ becomes _. For the pattern MMM d, yyyy the
		// comma and space give MMM_d__yyyy, then MMM_d_yyyy. The hour and minute, read separately
		// from the clock, follow with two digits each, giving _09_05 at 9:05.
		String fileName = GlobalConfig.getSelectedDateFormat(getActivity(), GlobalConfig.getCurrentDate());
		if (fileName.contains("/")) {
			fileName = fileName.replaceAll("/", "_");
		}
		if (fileName.contains("-")) {
			fileName = fileName.replaceAll("-", "_");
		}
		if (fileName.contains(".")) {
			// The dot is escaped because replaceAll takes a regular expression, where a bare dot
			// matches any character.
			fileName = fileName.replaceAll("\\.", "_");
		}
		if (fileName.contains(" ")) {
			fileName = fileName.replaceAll(" ", "_");
		}
		if (fileName.contains(",")) {
			fileName = fileName.replaceAll(",", "_");
		}
		if (fileName.contains("__")) {
			fileName = fileName.replaceAll("__", "_");
		}
		return fileName+"_"+getHour()+"_"+getMin();
	}
	/**
	 * Zero-pads the 24-hour hour, so 7 becomes 07 and 14 stays 14.
	 */
	private String getHour() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String text = ""+hour;
		if (hour< 10) {
			text = "0"+hour;
		}
		return text;
	}
	/**
	 * Same padding for the minute, so 5 becomes 05.
	 */
	private String getMin() {
		int min = Calendar.getInstance().get(Calendar.MINUTE);
		String text = ""+min;
		if (min < 10) {
			text = "0"+min;
		}
		return text;
	}

	/**
	 * Copies the file byte for byte. Returns true only when every step completes; any exception is
	 * printed and gives false, and the streams it opened are closed.
	 */
	private boolean copyDBFile(String inFileName, String outFileName) throws IOException{
		boolean result = false;
		FileInputStream fis = null;
		OutputStream output = null;
		try{
			File dbFile = new File(inFileName);
			fis = new FileInputStream(dbFile);

			output = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, which ends the loop; each pass writes only the bytes
			// just read, up to 1024.
			while ((length = fis.read(buffer)) > 0){
				output.write(buffer, 0, length);
			}
			// Close the streams
			output.flush();
			output.close();
			fis.close();
			result = true;
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
		finally
		{
			// Closing a file stream a second time has no effect, so these matter when an exception
			// skipped the closes above; an IOException raised here leaves the method, which is why
			// it declares it.
			if (output != null) output.close();
			if (fis != null) fis.close();
		}
		return result;
	}

	/**
	 * Links each file action to the storage permission it needs and to the request code used for
	 * it, which is the ordinal: BACKUP is 0 and RESTORE is 1. Reordering the constants changes the
	 * codes.
	 */
	private enum FileAction {

		BACKUP(Manifest.permission.WRITE_EXTERNAL_STORAGE),
		RESTORE(Manifest.permission.READ_EXTERNAL_STORAGE);

		private final String[] permissions;
		/**
		 * Cached once, since values() returns a new array on each call.
		 */
		private static final FileAction[] values = FileAction.values();

		FileAction(String... permissions) {
			this.permissions = permissions;
		}

		public int getCode() {
			return ordinal();
		}

		public String[] getPermissions() {
			return permissions;
		}

		/**
		 * Turns a permission request code back into its action; any code other than 0 or 1 throws.
		 */
		public static FileAction fromCode(int code) {
			if (code < 0 || code >= values.length) {
				throw new IllegalArgumentException("Invalid FileAction code: " + code);
			}
			return values[code];
		}
	}


	/**
	 * Copies the app's LedgerDB.db into the Backups folder off the UI thread, with a progress
	 * dialog shown meanwhile.
	 */
	private class SDBackupDBSync extends AsyncTask<String, String, Boolean>
	{
		private ProgressDialog p;
		boolean isBackupCompleted = false;
		Context context;
		// backupDir is set by createFoldersInSD, which performAction calls before it creates this
		// task. The name is made here, on the UI thread, since the screen may be gone by the time
		// the copy runs.
		String outFileName = backupDir+File.separator+getFileTitle()+"_LedgerDB.db";

		public SDBackupDBSync(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {				
			super.onPreExecute();

			p=ProgressDialog.show(context, context.getResources().getString(R.string.loading)+"...", "", true);
			p.setCancelable(true);

			// The fragment's connection is closed before the copy starts, so it is not open while
			// the file is read.
			if (mDbHelper != null) {
				mDbHelper.close();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String inFileName = context.getDatabasePath("LedgerDB.db").toString();
			try {
				// getDatabasePath gives the app's private database file. The copy result goes into
				// isBackupCompleted, while the task's own result is always true, so onPostExecute
				// reads the field.
				isBackupCompleted = copyDBFile(inFileName, outFileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// A screen destroyed meanwhile, on rotation say, took its progress dialog and its
			// database helper with it.
			if (p != null && p.isShowing() && isAdded()) {
				p.dismiss();
				p = null;
			}
			// Called once the copy has finished, whether or not it worked.
			GlobalConfig.keepNoOfBackupFiles();
			if (mDbHelper == null) {
				mDbHelper = new LedgerDB(context);
			}
			// Reopens the database whether or not the copy succeeded, so the fragment is usable
			// again after a failure.
			if (isAdded()) mDbHelper.open();
			if (isBackupCompleted) {
				Toast.makeText(context, "Backup Database Completed. \n File saved in: CheckbookLedger > Backups", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Unable to backup database. Retry", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Copies a chosen backup over the app's LedgerDB.db off the UI thread; params[0] is the full
	 * path of the backup file.
	 */
	private class SDRestoreDBSync extends AsyncTask<String, String, Boolean>
	{
		private ProgressDialog p;
		boolean isRestoreCompleted = false;
		Context context;

		public SDRestoreDBSync(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {				
			super.onPreExecute();

			p=ProgressDialog.show(context, context.getResources().getString(R.string.loading)+"...", "", true);
			p.setCancelable(true);

			if (mDbHelper != null) {
				mDbHelper.close();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String inFileName = params[0];
			// Source and target are the reverse of the backup task.
			String outFileName = context.getDatabasePath("LedgerDB.db").toString();
			try {
				// As in the backup task, the outcome lives in isRestoreCompleted and the returned
				// value is always true.
				isRestoreCompleted = copyDBFile(inFileName, outFileName);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// A screen destroyed meanwhile, on rotation say, took its progress dialog and its
			// database helper with it.
			if (p != null && p.isShowing() && isAdded()) {
				p.dismiss();
				p = null;
			}
			if (mDbHelper == null) {
				mDbHelper = new LedgerDB(context);
			}
			// The helper is opened only after the database file has been replaced.
			if (isAdded()) mDbHelper.open();
			if (isRestoreCompleted) {
				Toast.makeText(context, "Restore Database Completed.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Unable to restore database. Retry", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int actionCode, String[] permissions, int[] grantResults) {
		// Request codes come from FileAction.getCode, so fromCode recovers the action the request
		// was made for.
		FileAction action = FileAction.fromCode(actionCode);

		// Every requested permission must be granted. An empty result array, from an interrupted
		// request, counts as not granted.
		boolean granted = grantResults.length > 0;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				granted = false;
				break;
			}
		}

		if (granted) {
			// With every permission granted, the action goes ahead just as if it had been allowed
			// from the start.
			performAction(action);
		}else {
			switch (action) {
			case BACKUP:
				Toast.makeText(getActivity(),
						"Can't backup database: write access denied. Please grant storage permissions to use this functionality.",
						Toast.LENGTH_LONG
						).show();
				break;
			case RESTORE:
				Toast.makeText(getActivity(),
						"Can't restore database: read access denied. Please grant storage permissions to use this functionality.",
						Toast.LENGTH_LONG
						).show();
				break;
			}
		}
	}

	/**
	 * Folders come first: createFoldersInSD sets backupDir, which the backup task reads when it is
	 * created, and the restore list reads the Backups folder.
	 */
	private void performAction(FileAction action) {
		boolean success = createFoldersInSD();
		if (success) {
			switch (action) {
			case BACKUP:
				new SDBackupDBSync(getActivity()).execute(new String[]{""});
				break;
			case RESTORE:
				showRestoreListDialog();
				break;
			}
		}else {
			Toast.makeText(getActivity(), "Unable to create directory. Retry", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Runs the action at once if all its permissions are held; otherwise it asks for them, first
	 * showing an explanation when Android reports that any of them needs one. Cancel on that
	 * explanation drops the action, and a granted request continues in onRequestPermissionsResult.
	 */
	private void performWithPermissions(final FileAction action) {

		if (hasPermissionsForAction(action)) {
			// We already have permission, so handle as normal
			performAction(action);
		} else {
			// Do we need to show a explanation?
			if (shouldDisplayRationaleForAction(action)) {
				// Show an dialog explaining why we need the permission 
				new AlertDialog.Builder(getActivity())
				.setMessage("This app requires storage access to backup and restore database.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissionsForAction(action);
					}
				})
				.setNegativeButton("Cancel", null)
				.create()
				.show();
			}
			else {
				// request the permission.
				requestPermissionsForAction(action);
			}
		}
	}

	/**
	 * True only when each permission of the action is granted; any denied one gives false.
	 */
	private boolean hasPermissionsForAction(FileAction action) {
		for (String permission : action.getPermissions()) {
			int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
			if (permissionCheck == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	private boolean shouldDisplayRationaleForAction(FileAction action) {
		boolean shouldDisplay = false;

		for (String permission : action.getPermissions()) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
				shouldDisplay = true;
				break;
			}
		}

		return shouldDisplay;
	}

	/**
	 * Asks through the activity, with the action's ordinal as the request code.
	 */
	private void requestPermissionsForAction(FileAction action) {
		ActivityCompat.requestPermissions(
				getActivity(),
				action.getPermissions(),
				action.getCode());
	}

	/**
	 * Makes CheckbookLedger, then Export and Backups inside it, and sets backupDir. Success
	 * depends on the app folder and Backups existing or being made; a failed Export folder is
	 * ignored, and any exception gives false. When storage is not ready nothing is made and it
	 * returns true; both click handlers check readiness before reaching here.
	 */
	private boolean createFoldersInSD() {
		boolean success = true;
		if (GlobalConfig.isExternalStorageReady()) {
			try {
				File appDir = new File(Environment.getExternalStorageDirectory()+File.separator+"CheckbookLedger");
				if(!appDir.exists()) {
					success = appDir.mkdirs();
				}

				if (success) {
					File exportDir = new File(Environment.getExternalStorageDirectory()+File.separator+"CheckbookLedger"+File.separator+"Export");
					if(!exportDir.exists())
					{
						exportDir.mkdir();
					}

					backupDir = new File(Environment.getExternalStorageDirectory()+File.separator+"CheckbookLedger"+File.separator+"Backups");
					if(!backupDir.exists())
					{
						success = backupDir.mkdir();
					}

				}
			} catch (Exception e) {
				success = false;
			}
		}
		return success;
	}
}
