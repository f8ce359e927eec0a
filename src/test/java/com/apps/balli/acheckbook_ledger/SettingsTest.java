/*
 * Checks the settings screen through its preference listeners, which are called directly. It
 * covers font size and manual currency as seen in a ledger, hiding closed accounts, the cleared
 * default for new entries and transfers, backup and restore with a limit on kept files, the
 * storage permission flow, a backup and a time picker that outlive a recreation, a locale without
 * a country, and the ringtone picker. Before each test, external storage is mounted and
 * GlobalConfig.ROOT points at it; backups() reads the backups folder beneath it.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {

    /**
     * Set by settings() to the MainActivity the settings screen was opened from.
     */
    private MainActivity main;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The backups() helper reads the "CheckbookLedger/Backups" folder under this same storage
        // directory.
        GlobalConfig.ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private SettingsActivity settings() {
        main = start(MainActivity.class, new Intent());
        menu(main, R.id.saveBtn);
        return next(main, SettingsActivity.class);
    }

    /**
     * Searches depth first for a preference whose title matches the string resource, descending
     * into nested groups; returns null if none matches.
     */
    private static Preference pref(PreferenceGroup group, int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (title.equals(p.getTitle())) {
                return p;
            }
            if (p instanceof PreferenceGroup && pref((PreferenceGroup) p, titleRes) != null) {
                return pref((PreferenceGroup) p, titleRes);
            }
        }
        return null;
    }

    /**
     * Fails with a NullPointerException if the preference is missing or has no click listener.
     */
    private static void tap(SettingsActivity settings, int titleRes) {
        Preference p = pref(settings.settingsFragment.getPreferenceScreen(), titleRes);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    private static void tick(SettingsActivity settings, int titleRes, boolean checked) {
        CheckBoxPreference p = (CheckBoxPreference) pref(settings.settingsFragment.getPreferenceScreen(), titleRes);
        // As the framework does, the new checked state is kept only when the change listener
        // accepts it.
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, checked)) {
            p.setChecked(checked);
        }
        idle();
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * listFiles() returns null when the folder does not exist yet, which the permission test
     * relies on.
     */
    private static File[] backups() {
        return new File(Environment.getExternalStorageDirectory(), "CheckbookLedger/Backups").listFiles();
    }

    @Test
    public void fontSizeAndCurrencyShowInTheLedger() {
        int account = (int) db().addNewAccount("Checking", 100, 1, 0, 0);
        db().addNewTransaction("", 25, account, "Market", GlobalConfig.getCurrentMonth() + "01", 0, 0, -1);
        SettingsActivity settings = settings();
        tap(settings, R.string.font_size);
        // Font-size item 3 is expected to give the ledger's number field an 18 px text size.
        clickItem(3);
        tick(settings, R.string.use_phone_currency, false);
        tap(settings, R.string.set_currency_manually);
        // With the phone's currency turned off, manual list position 1 is the currency the ledger
        // is expected to show as "€25.00".
        dialog().getListView().setItemChecked(1, true);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        settings.finish();

        LedgerViewActivity ledger = openLedger("Checking");
        assertEquals(18f, ((TextView) ledger.findViewById(R.id.numberET)).getTextSize(), 0f);
        assertTrue(texts(ledger.findViewById(R.id.rowLay)).contains("€25.00"));
    }

    @Test
    public void hiddenClosedAccountsAndClearedByDefault() {
        LedgerDB db = db();
        int open = (int) db.addNewAccount("Open", 0, 1, 0, 0);
        int closed = (int) db.addNewAccount("Closed", 0, 2, 0, 0);
        // The account is marked closed in the database before settings are changed, so hiding it
        // is the only reason it disappears from the main list.
        db.setAccountClosedOrNot(closed, 1);
        SettingsActivity settings = settings();
        tick(settings, R.string.hide_closed_accounts, true);
        tick(settings, R.string.cleared, true);
        settings.finish();

        MainActivity main = start(MainActivity.class, new Intent());
        List<String> rows = texts(main.findViewById(R.id.rowLay));
        assertTrue(rows.contains("Open"));
        assertFalse(rows.contains("Closed"));

        LedgerViewActivity ledger = openLedger("Open");
        ((TextView) ledger.findViewById(R.id.debitTV)).setText("5");
        click(ledger.findViewById(R.id.enterBtn));
        Cursor row = db.fetchMonthlyRecordsByAcc(open, "0", "99999999");
        row.moveToFirst();
        // With cleared-by-default on, an entry made in the ledger is stored with the CLEARED
        // status, and so is a transfer from the same account.
        assertEquals(LedgerViewActivity.CLEARED, row.getInt(row.getColumnIndexOrThrow("exp_is_status")));

        Intent transfer = new Intent(ledger, AccountTransfer.class).putExtra("TRANS_FROM_ACC_ID", open).putExtra("TRANS_FROM_ACC_NAME", "Open");
        AccountTransfer screen = start(AccountTransfer.class, transfer);
        ((TextView) screen.findViewById(R.id.amountTV)).setText("9");
        screen.accountSpinner.setSelection(1);
        idle();
        menu(screen, R.id.saveBtn);
        Cursor t = db.fetchTransferRecordByDate("0", "99999999", open);
        t.moveToFirst();
        assertEquals(LedgerViewActivity.CLEARED, t.getInt(t.getColumnIndexOrThrow("trans_is_status")));
    }

    @Test
    public void restoreBringsBackAnAccountDeletedSinceTheBackup() {
        grantStorage();
        int account = (int) db().addNewAccount("Kept", 10, 1, 0, 0);
        SettingsActivity settings = settings();
        tap(settings, R.string.backup_db);
        assertEquals(1, backups().length);

        db().deleteAccount(account);
        assertEquals(0, db().fetchAccounts().getCount());
        tap(settings, R.string.restore_db);
        // Restores the first backup listed and confirms. The account deleted after the backup must
        // come back.
        clickItem(0);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Cursor accounts = db().fetchAccounts();
        assertTrue(accounts.moveToFirst());
        assertEquals("Kept", accounts.getString(accounts.getColumnIndexOrThrow("acc_name")));
    }

    @Test
    public void backupKeepsTheChosenNumberOfFiles() {
        grantStorage();
        File folder = new File(Environment.getExternalStorageDirectory(), "CheckbookLedger/Backups");
        folder.mkdirs();
        // Makes four old backups with modification times of 1, 2, 3 and 4 million ms, so old0 is
        // the oldest and old3 the newest.
        for (int i = 0; i < 4; i++) {
            File old = new File(folder, "old" + i + "_LedgerDB.db");
            assertTrue(old.getAbsoluteFile().exists() || writeEmpty(old));
            old.setLastModified(1_000_000L * (i + 1));
        }
        SettingsActivity settings = settings();
        tap(settings, R.string.keep_no_of_backup);
        // Item 1 of the keep list sets the limit to 3.
        clickItem(1);
        assertEquals(3, GlobalConfig.getNumberOfBackupVal());
        tap(settings, R.string.backup_db);

        File[] kept = backups();
        // After the new backup, three files remain: the new one plus old3 and old2, the two
        // newest. old1 and old0 are removed.
        assertEquals(3, kept.length);
        List<String> names = java.util.Arrays.asList(folder.list());
        assertTrue(names.contains("old3_LedgerDB.db"));
        assertTrue(names.contains("old2_LedgerDB.db"));
        assertFalse(names.contains("old1_LedgerDB.db"));
    }

    private static boolean writeEmpty(File file) {
        try {
            return file.createNewFile();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void permissionIsAskedThenExplainedAfterADenialAndTheGrantGoesOnToTheBackup() {
        SettingsActivity settings = settings();
        tap(settings, R.string.backup_db);
        // Without permission, the first tap shows no dialog and only requests
        // WRITE_EXTERNAL_STORAGE; the backups folder is not even created.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(null, backups());

        // Once the rationale flag is set, a tap shows an explanation first, and its positive
        // button sends the request again.
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        tap(settings, R.string.backup_db);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        request = shadowOf(settings).getLastRequestedPermission();

        grantStorage();
        // Delivering the granted result goes on to run the backup without another tap.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, backups().length);
    }

    @Test
    public void backupThatEndsAfterARotationIsStillReported() {
        grantStorage();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The backup's tasks are held across recreate() and run afterwards. The file must still be
        // written and the completion toast still shown, even though the activity that started the
        // backup is gone.
        List<Runnable> held = holdAsyncTasks();
        tap(controller.get(), R.string.backup_db);
        controller.recreate();
        runHeld(held);
        assertEquals(1, backups().length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup Database Completed."));
    }

    @Test
    public void timePickerKeptOverARotationStillSetsTheReminderTime() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(controller.get(), R.string.notify_time);
        controller.recreate();
        idle();
        // The dialog fragment tagged "time_picker" survives recreation and is looked up on the new
        // activity.
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("time_picker")).getDialog();
        picker.updateTime(7, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, GlobalConfig.settings.getInt("NotifyHour", -1));
        // The stored hour is 7, and the summary pads it to "07:30".
        assertEquals("07:30", pref(controller.get().settingsFragment.getPreferenceScreen(), R.string.notify_time).getSummary());
    }

    @Test
    @Config(qualifiers = "en")
    public void aLocaleWithoutACountryOpensTheSettingsAndTheAccountScreen() {
        // The "en" qualifier gives a default locale with an empty country. The test passes as long
        // as the settings screen and AddAccountPopup start without throwing.
        assertEquals("", java.util.Locale.getDefault().getCountry());
        assertNotNull(pref(settings().settingsFragment.getPreferenceScreen(), R.string.use_phone_currency));
        start(AddAccountPopup.class, new Intent());
    }

    @Test
    public void pickedRingtoneIsStored() {
        SettingsActivity settings = settings();
        tap(settings, R.string.notify_sound);
        // Tapping the sound preference starts the system ringtone picker for a result.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/12");
        // Registers a one-second media entry for the URI so that loading it under Robolectric
        // finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), GlobalConfig.settings.getString("NotificationSound", ""));
        // The picked URI and a display name are both stored, and that name becomes the
        // preference's summary.
        String name = GlobalConfig.settings.getString("NotificationName", null);
        assertNotNull(name);
        assertEquals(name, pref(settings.settingsFragment.getPreferenceScreen(), R.string.notify_sound).getSummary());
    }
}
