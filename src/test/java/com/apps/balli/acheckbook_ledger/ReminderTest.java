/*
 * Checks the daily reminder end to end under Robolectric. Starting MainActivity, changing the time
 * in the settings picker, or a boot broadcast each leave exactly one repeating alarm aimed at
 * ReminderService at the stored or default hour and minute. Running that service directly posts a
 * notification for a due schedule, and posts none once notifications are switched off. The tests
 * share the app's preferences file, read through prefs(), and the database that runService() fills
 * through db().
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.apps.balli.acheckbook_ledger.reminder.ReminderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends TestSupport {

    /**
     * Opens the same preferences file the app reads its reminder hour and minute from, so values
     * written here before a start decide where the alarm is set.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.PREF, Context.MODE_PRIVATE);
    }

    /** The one daily alarm, which must start ReminderService; returns its hour and minute. */
    private static String alarm() {
        // Fails the test unless exactly one alarm is scheduled, so a new time must replace the old
        // alarm rather than add a second one.
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(manager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(ReminderService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour and minute come from the default time zone and are not zero-padded, so 7:30 reads
        // "7:30"; a minute of 5 would read "7:5".
        return at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
    }

    @Test
    public void startSetsTheAlarmAndANewTimeMovesIt() {
        // commit() writes synchronously, so the stored 7:30 is already visible when MainActivity
        // sets the alarm during its start.
        prefs().edit().putInt("NotifyHour", 7).putInt("NotifyMinute", 30).commit();
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals("7:30", alarm());

        menu(main, R.id.saveBtn);
        SettingsActivity settings = next(main, SettingsActivity.class);
        // Calls the preference's click listener directly, and the pending fragment transaction is
        // then executed so the dialog fragment tagged "time_picker" can be found on the next line.
        settings.settingsFragment.notifyTimePref.getOnPreferenceClickListener().onPreferenceClick(settings.settingsFragment.notifyTimePref);
        settings.getFragmentManager().executePendingTransactions();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("time_picker")).getDialog();
        picker.updateTime(21, 15);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets queued main-looper work finish so the rescheduled alarm and the new summary are
        // both in place before they are read.
        idle();
        assertEquals("21:15", alarm());
        assertEquals("21:15", settings.settingsFragment.notifyTimePref.getSummary());
    }

    @Test
    public void bootSetsTheAlarmAgain() {
        // No activity is started and no time is stored, so the only alarm can come from the boot
        // receiver, at the GlobalConfig defaults.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(GlobalConfig.DEFAULT_NOTIFY_HOUR + ":" + GlobalConfig.DEFAULT_NOTIFY_MIN, alarm());
    }

    /**
     * Both schedules fall due tomorrow as a yyyyMMdd date and differ only in amount, payee and the
     * eleventh argument, 1 for Rent and 3 for Phone. The test below expects only Rent to produce a
     * notification.
     */
    private static List<Notification> runService() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        String due = tomorrow.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(tomorrow.get(Calendar.MONTH) + 1)
                + GlobalConfig.getDoubleDigitValue(tomorrow.get(Calendar.DAY_OF_MONTH));
        LedgerDB db = db();
        int account = (int) db.addNewAccount("Home", 0, 1, 0, 0);
        db.batchInsertion(25, account, "Rent", due, 0, 2, 1, null, 0, 0, 1, -1);
        db.batchInsertion(9, account, "Phone", due, 0, 2, 1, null, 0, 0, 3, -1);
        // handleIntent() runs the service's work synchronously on the test thread, so the
        // notifications exist when this method returns.
        Robolectric.buildIntentService(ReminderService.class, new Intent()).handleIntent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void serviceNotifiesTheScheduleWhoseReminderFallsToday() {
        List<Notification> notifications = runService();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Builds the expected text as the month name from R.array.monthStr (indexed by the
        // zero-based month), a two-digit day, a dash and the year.
        String date = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.monthStr)[tomorrow.get(Calendar.MONTH)]
                + " " + GlobalConfig.getDoubleDigitValue(tomorrow.get(Calendar.DAY_OF_MONTH)) + "-" + tomorrow.get(Calendar.YEAR);
        assertEquals("Rent", shadowOf(notification).getContentTitle());
        assertEquals(money(25) + " due on " + date, shadowOf(notification).getContentText());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceNotifiesNothingWhenNotificationsAreOff() {
        MainActivity main = start(MainActivity.class, new Intent());
        menu(main, R.id.saveBtn);
        SettingsActivity settings = next(main, SettingsActivity.class);
        android.preference.Preference onOff = settings.settingsFragment.findPreference("kNoti");
        // Calls the change listener directly and never sets the checkbox's checked state. Both
        // asserts therefore depend on what the listener itself does: it disables the time
        // preference and stops the service from notifying, even though Rent would otherwise be
        // due.
        onOff.getOnPreferenceChangeListener().onPreferenceChange(onOff, false);
        assertEquals(false, settings.settingsFragment.notifyTimePref.isEnabled());
        assertEquals(0, runService().size());
    }
}
