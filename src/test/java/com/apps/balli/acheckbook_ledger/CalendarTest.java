/*
 * Robolectric tests of CalendarActivity, which is opened from the calendar button on an account
 * row of the main screen. calendarOfHome seeds Home with last-month payments, a deposit, a void
 * entry and a transfer, plus one entry next month, then opens the calendar. Each test pages to a
 * month with prevBtn or nextBtn and finds day cells by their yyyyMMdd tag. The tests check per-day
 * totals, the list shown for a tapped day, month paging and the weekday order set by the
 * firstDayOfWeek preference.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends TestSupport {

    /**
     * Returns the yyyyMM key of the month offset months from now. Calendar.add carries into YEAR,
     * so an offset of -1 in a January gives December of the year before.
     */
    private static String month(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        return c.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1);
    }

    /** Last month: day 1 a payment and a deposit, day 2 a payment, a void one and a transfer. */
    private CalendarActivity calendarOfHome() {
        LedgerDB db = db();
        // The returned row id is cast to int because the transaction and transfer calls take the
        // account id as an int.
        int home = (int) db.addNewAccount("Home", 0, 1, 0, 0);
        int card = (int) db.addNewAccount("Card", 0, 2, 0, 0);
        String last = month(-1);
        db.addNewTransaction("", 30, home, "Market", last + "01", 0, 0, -1);
        // The sixth argument is 1 only for this Employer entry, the deposit that the day-1 cell
        // shows as its second total.
        db.addNewTransaction("", 100, home, "Employer", last + "01", 1, 0, -1);
        db.addNewTransaction("", 15, home, "Bakery", last + "02", 0, 0, -1);
        db.addNewTransaction("", 99, home, "Mistake", last + "02", 0, LedgerViewActivity.VOID, -1);
        // This entry falls in the month after the current one, which the paging test reaches with
        // two nextBtn clicks.
        db.addNewTransaction("", 7, home, "Later", month(1) + "01", 0, 0, -1);
        db.insertTransfer(40, home, card, last + "02", 0);

        MainActivity main = start(MainActivity.class, new Intent());
        // The account name's TextView sits two levels below the row view that holds calBtn, hence
        // the two getParent calls.
        View row = (View) findText(main.findViewById(R.id.rowLay), "Home").getParent().getParent();
        click(row.findViewById(R.id.calBtn));
        CalendarActivity calendar = next(main, CalendarActivity.class);
        assertEquals("Home", calendar.getSupportActionBar().getTitle());
        return calendar;
    }

    private static String cell(CalendarActivity calendar, String date) {
        return ((TextView) calendar.findViewById(R.id.calGrid).findViewWithTag(date)).getText().toString();
    }

    @Test
    public void monthShowsEachDaysTotalsAndPagesByMonth() {
        CalendarActivity calendar = calendarOfHome();
        String[] months = calendar.getResources().getStringArray(R.array.monthStr);
        click(calendar.findViewById(R.id.prevBtn));
        assertEquals(months[Integer.parseInt(month(-1).substring(4)) - 1] + ", " + month(-1).substring(0, 4),
                ((TextView) calendar.findViewById(R.id.month)).getText().toString());
        // A day cell shows its number, then the payment total, then the deposit total, one per
        // line. Day 2 shows only 15, so neither the void 99 nor the 40 transfer adds to it. Day 3
        // has no entries and shows just its number.
        assertEquals("1\n" + money(30) + "\n" + money(100), cell(calendar, month(-1) + "01"));
        assertEquals("2\n" + money(15), cell(calendar, month(-1) + "02"));
        assertEquals("3", cell(calendar, month(-1) + "03"));

        // From last month, two forward pages reach next month.
        click(calendar.findViewById(R.id.nextBtn));
        click(calendar.findViewById(R.id.nextBtn));
        assertEquals("1", cell(calendar, month(1) + "01"));
    }

    @Test
    public void tappedDayListsItsTransactionsAndTransfers() {
        CalendarActivity calendar = calendarOfHome();
        click(calendar.findViewById(R.id.prevBtn));
        click(calendar.findViewById(R.id.calGrid).findViewWithTag(month(-1) + "02"));
        List<String> rows = texts(calendar.findViewById(R.id.rowLay));
        // Entry 0 is not one of the day's entries. Entries 1 to 3 are Bakery, the void Mistake and
        // the transfer, and day 1's Market must not appear.
        assertEquals(4, rows.size());
        assertEquals("Bakery\nUncategorized\nDebit " + money(15), rows.get(1));
        assertTrue(rows.get(2).startsWith("Mistake"));
        assertTrue(rows.get(2).endsWith("(Void)"));
        // A transfer is listed as "To" plus the other account's name and shows as a debit on Home.
        assertEquals("To Card\nDebit " + money(40), rows.get(3));
        assertFalse(rows.toString().contains("Market"));
    }

    @Test
    public void weeksStartOnTheChosenFirstDay() {
        // firstDayOfWeek 1 puts Monday in the first column. commit() writes the value before the
        // activity is started.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.PREF, Context.MODE_PRIVATE).edit()
                .putInt("firstDayOfWeek", 1).commit();
        CalendarActivity calendar = calendarOfHome();
        TableLayout grid = calendar.findViewById(R.id.calGrid);
        assertEquals("Mon", ((TextView) ((TableRow) grid.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Sun", ((TextView) ((TableRow) grid.getChildAt(0)).getChildAt(6)).getText().toString());

        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday, so (d + 5) % 7 maps Monday (2) to column 0 and Sunday (1)
        // to column 6.
        int column = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        View dayOne = grid.findViewWithTag(GlobalConfig.getCurrentMonth() + "01");
        // Day 1 must sit in grid child 1, the first week row after the weekday header row 0.
        assertEquals(column, ((TableRow) grid.getChildAt(1)).indexOfChild(dayOne));
    }
}
