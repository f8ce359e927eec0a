/*
 * Checks scheduled transactions. Schedules are added through the add screen or straight through
 * LedgerDB, and the tests cover which occurrences are already posted as transactions, which date
 * comes next, how the list shows and edits a schedule, how deletion works, and when input is
 * refused. Weekly and nth-weekday rules are checked against dates walked day by day with Calendar
 * from the real current time. The field account must point at the schedule's account before
 * posted() or nextDate() is called: posted() lists the exp_date of every posted row, and
 * nextDate() reads r_exp_date of the first schedule.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends TestSupport {

    /**
     * account is set by addSchedule() or directly by a test. listIntent keeps the list's intent so
     * the list can be reopened later to show the saved schedule.
     */
    private int account;
    private Intent listIntent;

    /**
     * Formats a date as yyyyMMdd, adding 1 to the zero-based month and zero-padding month and day.
     * Month index 0 and day 9 give the year followed by "0109".
     */
    private static String date(Calendar c) {
        return c.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1)
                + GlobalConfig.getDoubleDigitValue(c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A negative count gives a future day, so daysAgo(-1) is tomorrow.
     */
    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c;
    }

    private List<String> posted() {
        List<String> dates = new ArrayList<>();
        // The range "0" to "99999999" covers every yyyyMMdd date, so all of the account's posted
        // rows are returned, in whatever order the cursor gives them.
        Cursor c = db().fetchMonthlyRecordsByAcc(account, "0", "99999999");
        while (c.moveToNext()) {
            dates.add(c.getString(c.getColumnIndexOrThrow("exp_date")));
        }
        return dates;
    }

    private String nextDate() {
        Cursor c = db().fetchScheduleTrans(account);
        // Fails unless the account has a schedule. Only the first one is read.
        assertTrue(c.moveToFirst());
        return c.getString(c.getColumnIndexOrThrow("r_exp_date"));
    }

    /** Opens the schedules of Home from its row, then the add screen from the list's menu. */
    private AddScheduleTransaction addSchedule() {
        // The account is created before MainActivity starts so that its row, with its schedule
        // button, is already listed.
        account = (int) db().addNewAccount("Home", 0, 1, 0, 0);
        MainActivity main = start(MainActivity.class, new Intent());
        // The schedule button is a sibling of the name, two parents up from the "Home" text.
        View row = (View) findText(main.findViewById(R.id.rowLay), "Home").getParent().getParent();
        click(row.findViewById(R.id.scheduleBtn));
        ScheduleTransList list = next(main, ScheduleTransList.class);
        listIntent = list.getIntent();
        // A new account has no schedules, so the list's first text is the empty-list message.
        assertEquals(list.getString(R.string.no_schedule_info), texts(list.findViewById(R.id.rowLay)).get(0));
        menu(list, R.id.saveBtn);
        return next(list, AddScheduleTransaction.class);
    }

    /**
     * Amount and payee are typed directly, and the start date goes through the date dialog. The
     * cycle is a spinner position: 1 is weekly and 2 is monthly in the tests below. idle() lets
     * the spinner's selection listener run.
     */
    private static void fill(AddScheduleTransaction add, String amount, String payee, Calendar start, int cycle) {
        ((TextView) add.findViewById(R.id.amountTV)).setText(amount);
        ((TextView) add.findViewById(R.id.payeeTV)).setText(payee);
        click(add.findViewById(R.id.dateLay));
        pickDate(add, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        ((Spinner) add.findViewById(R.id.repeatSpinner)).setSelection(cycle);
        idle();
    }

    @Test
    public void monthlyScheduleFromThreeMonthsBackIsPostedListedEditedAndDeleted() {
        AddScheduleTransaction add = addSchedule();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, -3);
        click(add.findViewById(R.id.amountLay));
        // Enters 25 through the calculator opened from the amount field; that amount is read back
        // so fill() keeps it.
        calculate(add, "2", "5");
        fill(add, ((TextView) add.findViewById(R.id.amountTV)).getText().toString(), "Rent", start, 2);
        menu(add, R.id.saveBtn);
        assertTrue(add.isFinishing());

        List<String> expected = new ArrayList<>();
        // Starting from the first of the month three months back, the four firsts up to this
        // month's are all today or earlier, so all four are posted. After the loop, start is next
        // month's first, the expected next date.
        for (int i = 0; i < 4; i++) {
            expected.add(date(start));
            start.add(Calendar.MONTH, 1);
        }
        assertEquals(expected, posted());
        assertEquals(date(start), nextDate());

        ScheduleTransList list = start(ScheduleTransList.class, listIntent);
        List<String> shown = texts(list.findViewById(R.id.rowLay));
        // The list's first text is the next date, formatted by GlobalConfig.getFormattedMonth.
        assertEquals(GlobalConfig.getFormattedMonth(list, date(start), true), shown.get(0));
        assertTrue(shown.contains(list.getString(R.string.monthly)));
        assertTrue(shown.contains(money(25)));

        // The row is found by the "01" shown for the schedule's day, and tapping it opens the edit
        // screen.
        click((View) findText(list.findViewById(R.id.rowLay), "01").getParent().getParent());
        AddScheduleTransaction edit = next(list, AddScheduleTransaction.class);
        ((TextView) edit.findViewById(R.id.payeeTV)).setText("Lease");
        menu(edit, R.id.saveBtn);
        Cursor c = db().fetchScheduleTrans(account);
        c.moveToFirst();
        assertEquals("Lease", c.getString(c.getColumnIndexOrThrow("r_exp_payee_name")));
        // Renaming the payee changes only the schedule; the count stays at four, so saving an edit
        // posts no further occurrences.
        assertEquals(4, posted().size());

        edit = start(AddScheduleTransaction.class, shadowIntentOfEdit(list));
        menu(edit, R.id.cancelBtn);
        // The cancel item on the edit screen asks for confirmation, and the positive button
        // deletes the schedule.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, db().fetchScheduleTrans(account).getCount());
    }

    /**
     * Reopens the list from its own intent, taps the schedule row, and returns the intent that tap
     * would start, without starting the activity.
     */
    private static Intent shadowIntentOfEdit(ScheduleTransList list) {
        list = start(ScheduleTransList.class, list.getIntent());
        click((View) findText(list.findViewById(R.id.rowLay), "01").getParent().getParent());
        return org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void weeklyScheduleOnTwoWeekdaysPostsTheirDates() {
        AddScheduleTransaction add = addSchedule();
        Calendar start = daysAgo(20);
        fill(add, "10", "Gym", start, 1);
        // The weekday toggles have ids weekday0 (Sunday) to weekday6. Today's toggle starts
        // selected, so this click clears it and leaves Monday (weekday1) and Thursday (weekday4)
        // as the only days.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        click(add.findViewById(add.getResources().getIdentifier("weekday" + today, "id", add.getPackageName())));
        click(add.findViewById(R.id.weekday1));
        click(add.findViewById(R.id.weekday4));
        click(add.findViewById(R.id.catLay));
        View chooser = fragmentDialog(add, "ChooseCatDialog").getWindow().getDecorView();
        // The deposit tab of the category chooser lists income categories; choosing Salary saves
        // the schedule as a credit (r_exp_is_credit 1).
        click(chooser.findViewById(R.id.depositTV));
        click(findText(chooser, "Salary"));
        assertEquals("Salary", ((TextView) add.findViewById(R.id.categoryTV)).getText().toString());
        menu(add, R.id.saveBtn);
        Cursor saved = db().fetchScheduleTrans(account);
        saved.moveToFirst();
        assertEquals("Salary", saved.getString(saved.getColumnIndexOrThrow("category_name")));
        assertEquals(1, saved.getInt(saved.getColumnIndexOrThrow("r_exp_is_credit")));

        List<String> expected = new ArrayList<>();
        Calendar day = (Calendar) start.clone();
        String next = null;
        // Walks forward day by day from the start. Each Monday or Thursday not after now was
        // posted, and the first one after now is the next date. day keeps the time of day at which
        // start was made, which is just before now, so a Monday or Thursday falling today counts
        // as posted.
        while (next == null) {
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            if (weekday == Calendar.MONDAY || weekday == Calendar.THURSDAY) {
                if (day.after(Calendar.getInstance())) {
                    next = date(day);
                } else {
                    expected.add(date(day));
                }
            }
            day.add(Calendar.DATE, 1);
        }
        List<String> dates = posted();
        java.util.Collections.sort(dates);
        // Sorted because posted() gives no guaranteed order.
        assertEquals(expected, dates);
        assertEquals(next, nextDate());
    }

    /** The weekly flags "0,1,..." with the given Calendar weekdays set. */
    private static String weekdays(int... days) {
        // Calendar weekdays 1 to 7 map to indexes 0 to 6, and the brackets and spaces are
        // stripped. weekdays(Calendar.MONDAY) gives "0,1,0,0,0,0,0".
        int[] flags = new int[7];
        for (int day : days) {
            flags[day - 1] = 1;
        }
        return java.util.Arrays.toString(flags).replaceAll("[\\[\\] ]", "");
    }

    @Test
    public void weeklyNextDateIsTheNearestSelectedWeekday() {
        // from three days ago on that weekday, which fell due, and on tomorrow's, which has not
        account = (int) db().addNewAccount("Home", 0, 1, 0, 0);
        db().weeklyBatchInsertion(10, account, "Gym", date(daysAgo(3)), 0, 1, 1,
                weekdays(daysAgo(3).get(Calendar.DAY_OF_WEEK), daysAgo(-1).get(Calendar.DAY_OF_WEEK)), -1, -1);
        // Only the start day is already due, so it alone is posted, and tomorrow is next.
        assertEquals(List.of(date(daysAgo(3))), posted());
        assertEquals(date(daysAgo(-1)), nextDate());

        // from a Wednesday still to come, on Sundays and Thursdays: the Thursday comes first
        Calendar wednesday = daysAgo(-1);
        // Moves to the first Wednesday from tomorrow on, so the start is always in the future.
        while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
            wednesday.add(Calendar.DATE, 1);
        }
        // The second schedule uses a new account, so posted() and nextDate() now read Club only.
        account = (int) db().addNewAccount("Club", 0, 2, 0, 0);
        db().weeklyBatchInsertion(10, account, "Pool", date(wednesday), 0, 1, 1, weekdays(Calendar.SUNDAY, Calendar.THURSDAY), -1, -1);
        wednesday.add(Calendar.DATE, 1);
        // Thursday, the day after the start, comes before Sunday. Because the start is in the
        // future, nothing is posted.
        assertEquals(date(wednesday), nextDate());
        assertEquals(0, posted().size());
    }

    @Test
    public void nthAndLastWeekdayOfTheMonth() {
        account = (int) db().addNewAccount("Home", 0, 1, 0, 0);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, -2);
        // the 2nd Tuesday of each month
        db().batchInsertion(5, account, "Club", date(start), 0, 2, 1, "1,2", 1, 2, -1, -1);
        // the last Friday of each month
        db().batchInsertion(7, account, "Pay", date(start), 1, 2, 1, "4,5", 4, 5, -1, -1);

        List<String> expected = new ArrayList<>();
        Calendar month = (Calendar) start.clone();
        // Covers the three months from the start through the current one. c begins on each first
        // with the current time of day, so a date equal to today counts as due.
        for (int i = 0; i < 3; i++) {
            Calendar c = (Calendar) month.clone();
            int tuesdays = 0;
            String lastFriday = null;
            while (c.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                // Because of short-circuit evaluation, the counter rises only on Tuesdays, and the
                // second Tuesday is expected only if it is not in the future.
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && ++tuesdays == 2 && !c.after(Calendar.getInstance())) {
                    expected.add(date(c));
                }
                if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    // A later Friday still to come resets the value to null, so a month whose last
                    // Friday has not come yet adds nothing.
                    lastFriday = c.after(Calendar.getInstance()) ? null : date(c);
                }
                c.add(Calendar.DATE, 1);
            }
            if (lastFriday != null) {
                expected.add(lastFriday);
            }
            month.add(Calendar.MONTH, 1);
        }
        List<String> dates = posted();
        java.util.Collections.sort(dates);
        // Both lists are sorted because the two schedules' dates interleave.
        java.util.Collections.sort(expected);
        assertEquals(expected, dates);
    }

    @Test
    public void scheduleThatFellDueIsPostedAtTheNextStart() {
        account = (int) db().addNewAccount("Home", 0, 1, 0, 0);
        LedgerDB db = db();
        // The schedule is created three days ahead so nothing is posted on insertion, then moved
        // to two days ago. Any posting therefore has to happen when the app starts.
        db.batchInsertion(9, account, "Phone", date(daysAgo(-3)), 0, 0, 7, null, 0, 0, -1, -1);
        Cursor c = db.fetchScheduleTrans(account);
        c.moveToFirst();
        db.updateScheduleTrans(c.getString(0), 9, account, "Phone", date(daysAgo(2)), "", 0, -1, null, 0, 7, -1);
        // Marks the coming start as not the first one.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstTime", false).commit();

        start(MainActivity.class, new Intent());
        assertEquals(List.of(date(daysAgo(2))), posted());
        // The occurrence from two days ago is posted, and the next date is 7 days later: -2 + 7 =
        // 5 days ahead, matching the 7 passed above.
        assertEquals(date(daysAgo(-5)), nextDate());
    }

    @Test
    public void weeklyWithoutWeekdayZeroAmountOrEmptyPayeeSavesNothing() {
        AddScheduleTransaction add = addSchedule();
        fill(add, "10", "Gym", daysAgo(1), 1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Clearing today's preselected toggle leaves a weekly schedule with no weekday.
        click(add.findViewById(add.getResources().getIdentifier("weekday" + today, "id", add.getPackageName())));
        menu(add, R.id.saveBtn);
        assertEquals(add.getString(R.string.must_select_weekday), ShadowToast.getTextOfLatestToast());

        ((TextView) add.findViewById(R.id.amountTV)).setText("0");
        menu(add, R.id.saveBtn);
        assertEquals(add.getString(R.string.missing_input), ((TextView) add.findViewById(R.id.amountTV)).getError());

        ((TextView) add.findViewById(R.id.amountTV)).setText("10");
        ((TextView) add.findViewById(R.id.payeeTV)).setText("");
        menu(add, R.id.saveBtn);
        assertEquals(add.getString(R.string.missing_input), ((TextView) add.findViewById(R.id.payeeTV)).getError());

        assertFalse(add.isFinishing());
        assertEquals(0, db().fetchScheduleTrans(account).getCount());
        assertEquals(0, posted().size());
    }
}
