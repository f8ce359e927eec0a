/*
 * Robolectric tests of LedgerViewActivity's table: entering rows, carrying balances between
 * months, credit accounts, tap and long-press actions, and the orientation and help settings.
 * enter fills the number and payee, feeds the debit or credit digits to the calculator one key at
 * a time, then presses enter. row and rowCount read the rowLay table, where row 0 is never an
 * entry, row 1 carries the opening balance and a totals row follows the entries. longPress picks
 * menu options by index, and results are checked both on screen and through LedgerDB cursors.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LedgerTest extends TestSupport {

    /**
     * The yyyyMM key of the current month, fixed when the class loads.
     */
    private static final String MONTH = GlobalConfig.getCurrentMonth();

    private static String lastMonth() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        // Builds the yyyyMM key one month back from day 1 of the current month.
        return c.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1);
    }

    /** Row `index` of the ledger table: number, date, payee, debit, credit, balance. */
    private static List<String> row(LedgerViewActivity ledger, int index) {
        return texts(((TableLayout) ledger.findViewById(R.id.rowLay)).getChildAt(index));
    }

    private static int rowCount(LedgerViewActivity ledger) {
        return ((TableLayout) ledger.findViewById(R.id.rowLay)).getChildCount();
    }

    private static void enter(LedgerViewActivity ledger, String number, String payee, String debit, String credit) {
        ((EditText) ledger.findViewById(R.id.numberET)).setText(number);
        ((TextView) ledger.findViewById(R.id.payeeTV)).setText(payee);
        if (debit != null) {
            click(ledger.findViewById(R.id.debitTV));
            // split("") yields one key per character, so "30" presses 3 then 0, and no Equals key
            // is sent.
            calculate(ledger, debit.split(""));
        }
        if (credit != null) {
            click(ledger.findViewById(R.id.creditTV));
            calculate(ledger, credit.split(""));
        }
        click(ledger.findViewById(R.id.enterBtn));
    }

    private static void longPress(LedgerViewActivity ledger, int index, int option) {
        ((TableLayout) ledger.findViewById(R.id.rowLay)).getChildAt(index).performLongClick();
        // idle() lets the long-press menu appear before an item is chosen by its position.
        idle();
        clickItem(option);
    }

    @Test
    public void enteredRowsCarryARunningBalanceAndTotals() {
        // The last argument, 40, is the threshold that low balances are highlighted against, as
        // the colour checks below show.
        db().addNewAccount("Home", 100, 1, 0, 40);
        LedgerViewActivity ledger = openLedger("Home");
        enter(ledger, "101", "Market", "30", null);
        // Pressing enter clears the input fields for the next row.
        assertEquals("", ((TextView) ledger.findViewById(R.id.debitTV)).getText().toString());
        assertEquals("", ((TextView) ledger.findViewById(R.id.payeeTV)).getText().toString());
        enter(ledger, "", "Employer", null, "50");
        enter(ledger, "102", "Rent", "90", null);

        // Six rows: row 0, the opening balance, the three entries and the totals.
        assertEquals(6, rowCount(ledger));
        assertEquals(money(100), row(ledger, 1).get(5));
        List<String> market = row(ledger, 2);
        assertEquals("101", market.get(0));
        assertTrue(market.get(2).startsWith("Market"));
        // The running balance goes 100 − 30 = 70, then + 50 = 120, then − 90 = 30.
        assertEquals(List.of(money(30), "", money(70)), market.subList(3, 6));
        assertEquals(money(120), row(ledger, 3).get(5));
        assertEquals(money(30), row(ledger, 4).get(5));
        // Totals row: debits 30 + 90 = 120, credits 100 opening + 50 = 150, and the final balance
        // 30.
        assertEquals(List.of(money(120), money(150), money(30)), row(ledger, 5).subList(3, 6));

        // the balance under the minimum of 40 is highlighted, the others are not
        TableRow rent = (TableRow) ((TableLayout) ledger.findViewById(R.id.rowLay)).getChildAt(4);
        TableRow market2 = (TableRow) ((TableLayout) ledger.findViewById(R.id.rowLay)).getChildAt(2);
        // Only the Rent row's balance of 30 is under 40, so only it gets the yellow background.
        assertEquals(Color.parseColor("#F9D95E"), ((ColorDrawable) rent.getChildAt(5).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) market2.getChildAt(5).getBackground()).getColor());
    }

    @Test
    public void monthsCarryTheOpeningBalanceWithoutVoidRows() {
        LedgerDB db = db();
        int home = (int) db.addNewAccount("Home", 100, 1, 0, 0);
        int card = (int) db.addNewAccount("Card", 0, 2, 0, 0);
        db.addNewTransaction("", 20, home, "Old", lastMonth() + "10", 0, 0, -1);
        db.addNewTransaction("", 500, home, "Voided", lastMonth() + "11", 1, LedgerViewActivity.VOID, -1);
        db.insertTransfer(15, card, home, lastMonth() + "28", 0);
        db.addNewTransaction("", 5, home, "New", MONTH + "01", 0, 0, -1);
        LedgerViewActivity ledger = openLedger("Home");
        // This month opens at 95: 100 − 20 + 15, with the void 500 deposit ignored. The new 5
        // entry then gives 90.
        assertEquals(money(95), row(ledger, 1).get(5));
        assertEquals(money(90), row(ledger, 2).get(5));

        click(ledger.findViewById(R.id.prevBtn));
        assertEquals(money(100), row(ledger, 1).get(5));
        assertEquals(money(80), row(ledger, 2).get(5));
        // The void row shows the balance unchanged at 80.
        assertEquals(money(80), row(ledger, 3).get(5));
        assertTrue(row(ledger, 4).get(2).startsWith("From Card"));
        assertEquals(money(95), row(ledger, 4).get(5));

        click(ledger.findViewById(R.id.nextBtn));
        click(ledger.findViewById(R.id.nextBtn));
        // Next month has no entries, so only row 0 remains.
        assertEquals(1, rowCount(ledger));
    }

    @Test
    public void creditAccountOpensWithItsDue() {
        // The fourth argument, 1, is what marks this as a credit account. Its opening row is
        // labelled credit_opening_balance and shows 300 as a debit, and the 20 charge takes the
        // balance to −320.
        db().addNewAccount("Visa", -300, 1, 1, 1000);
        LedgerViewActivity ledger = openLedger("Visa");
        enter(ledger, "", "Shop", "20", null);
        assertEquals(ledger.getString(R.string.credit_opening_balance), row(ledger, 1).get(2));
        assertEquals(money(300), row(ledger, 1).get(3));
        assertEquals(money(-320), row(ledger, 2).get(5));
    }

    @Test
    public void tapClearsAndLongPressVoidsNotesEditsAndDeletes() {
        db().addNewAccount("Home", 100, 1, 0, 0);
        LedgerViewActivity ledger = openLedger("Home");
        enter(ledger, "", "Market", "30", null);
        int id = ledger.selectedAccId;

        // Tapping an entry stores its status as CLEARED.
        click(((TableLayout) ledger.findViewById(R.id.rowLay)).getChildAt(2));
        Cursor c = db().fetchMonthlyRecordsByAcc(id, "0", "99999999");
        c.moveToFirst();
        assertEquals(LedgerViewActivity.CLEARED, c.getInt(c.getColumnIndexOrThrow("exp_is_status")));

        // Option 0 toggles void: the first press leaves the balance at 100, and the second
        // restores 70.
        longPress(ledger, 2, 0);
        assertEquals(money(100), row(ledger, 2).get(5));
        longPress(ledger, 2, 0);
        assertEquals(money(70), row(ledger, 2).get(5));

        // Option 1 adds a note, which then shows in the payee cell.
        longPress(ledger, 2, 1);
        findEditText(dialog()).setText("weekly shop");
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(row(ledger, 2).get(2).contains("weekly shop"));

        // Option 2 loads the row into the input fields. Saving replaces the row instead of adding
        // one, so there are still 4 rows and the balance is 100 − 35 = 65.
        longPress(ledger, 2, 2);
        assertEquals("30.0", ((TextView) ledger.findViewById(R.id.debitTV)).getText().toString());
        ((TextView) ledger.findViewById(R.id.debitTV)).setText("35");
        click(ledger.findViewById(R.id.enterBtn));
        assertEquals(4, rowCount(ledger));
        assertEquals(money(65), row(ledger, 2).get(5));

        // Option 3 deletes after confirmation, leaving only row 0 on screen and no stored rows.
        longPress(ledger, 2, 3);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rowCount(ledger));
        assertEquals(0, db().fetchMonthlyRecordsByAcc(id, "0", "99999999").getCount());
    }

    @Test
    public void rotateItemTogglesTheSavedOrientationAndHelpCanBeSilenced() {
        db().addNewAccount("Home", 100, 1, 0, 0);
        LedgerViewActivity ledger = openLedger("Home");
        // Opening the ledger shows the help dialog. Its negative button stops it from showing
        // again, which the dialog count below checks on a second opening.
        AlertDialog help = dialog();
        assertEquals(ledger.getString(R.string.ledger_help), org.robolectric.Shadows.shadowOf(help).getMessage().toString());
        clickButton(AlertDialog.BUTTON_NEGATIVE);

        // Each saveBtn press toggles the orientation and stores the choice in
        // IS_ORIENTATION_LANDSCAPE.
        menu(ledger, R.id.saveBtn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ledger.getRequestedOrientation());
        assertTrue(GlobalConfig.settings.getBoolean("IS_ORIENTATION_LANDSCAPE", false));
        menu(ledger, R.id.saveBtn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ledger.getRequestedOrientation());

        int shown = ShadowDialog.getShownDialogs().size();
        openLedger("Home");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // The getter's default is true here, so a false result proves that false was actually
        // stored.
        assertFalse(GlobalConfig.settings.getBoolean("IS_ORIENTATION_LANDSCAPE", true));
    }
}
