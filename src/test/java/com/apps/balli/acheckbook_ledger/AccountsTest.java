/*
 * Robolectric tests of the accounts tab shown by MainActivity and of the AddAccountPopup screen,
 * run against the LedgerDB that db() returns. Each test writes accounts, transactions and
 * transfers straight into the database, starts MainActivity, and works the screens with the shared
 * helpers: menu, click, clickItem, clickButton, calculate and next. It then checks both the views
 * drawn and the rows stored.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends TestSupport {

    /**
     * The view two levels above the text showing the name. The row's option button, check box and
     * amount are looked up from it.
     */
    private static View row(MainActivity main, String name) {
        return (View) findText(main.findViewById(R.id.rowLay), name).getParent().getParent();
    }

    /** The account names in the order the list draws them. */
    private static List<String> names(MainActivity main) {
        // Keeps only texts made of one capital followed by lower-case letters, such as the seeded
        // names, so amounts and labels are left out.
        List<String> names = new ArrayList<>();
        for (String text : texts(main.findViewById(R.id.rowLay))) {
            if (text.matches("[A-Z][a-z]+")) {
                names.add(text);
            }
        }
        return names;
    }

    /**
     * Returns the cursor positioned on the matching row, or null when no account has the name.
     */
    private static Cursor account(String name) {
        Cursor c = db().fetchAccounts();
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndexOrThrow("acc_name")).equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The add-account screen opens from the menu item whose id is cancelBtn.
     */
    private AddAccountPopup addAccountScreen(MainActivity main) {
        menu(main, R.id.cancelBtn);
        return next(main, AddAccountPopup.class);
    }

    /** The action bar's items show the title of what they do beside their icon, on a narrow screen too. */
    @Test
    public void actionBarItemsShowTheirTitles() {
        MainActivity main = start(MainActivity.class, new Intent());
        TextView add = findText(main.getWindow().getDecorView(), main.getString(R.string.add_account));
        assertTrue(add != null && add.isShown());
    }

    @Test
    public void addsAnAccountWithItsBalances() {
        MainActivity main = start(MainActivity.class, new Intent());
        AddAccountPopup add = addAccountScreen(main);
        ((TextView) add.findViewById(R.id.name)).setText("Checking");
        click(add.findViewById(R.id.amountOpeningLay));
        calculate(add, "2", "5", "0");
        click(add.findViewById(R.id.amountLimitLay));
        calculate(add, "5", "0");
        menu(add, R.id.saveBtn);
        assertTrue(add.isFinishing());
        Cursor c = account("Checking");
        assertEquals(250f, c.getFloat(c.getColumnIndexOrThrow("acc_initial")), 0f);
        assertEquals(50f, c.getFloat(c.getColumnIndexOrThrow("acc_min_limit")), 0f);
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("acc_is_credit")));
    }

    @Test
    public void creditAccountStoresItsOpeningBalanceNegated() {
        MainActivity main = start(MainActivity.class, new Intent());
        AddAccountPopup add = addAccountScreen(main);
        ((TextView) add.findViewById(R.id.name)).setText("Visa");
        click(add.findViewById(R.id.isCreditChk));
        assertEquals(add.getString(R.string.credit_opening_balance), ((TextView) add.findViewById(R.id.openingTV)).getText().toString());
        assertEquals(add.getString(R.string.credit_min_balance), ((TextView) add.findViewById(R.id.minTV)).getText().toString());
        ((TextView) add.findViewById(R.id.amountOpeningTV)).setText("500");
        ((TextView) add.findViewById(R.id.amountLimitTV)).setText("1000");
        menu(add, R.id.saveBtn);
        Cursor c = account("Visa");
        assertEquals(-500f, c.getFloat(c.getColumnIndexOrThrow("acc_initial")), 0f);
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("acc_is_credit")));
    }

    @Test
    public void emptyNameIsRefused() {
        MainActivity main = start(MainActivity.class, new Intent());
        AddAccountPopup add = addAccountScreen(main);
        ((TextView) add.findViewById(R.id.name)).setText("  ");
        menu(add, R.id.saveBtn);
        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.missing_input), ((TextView) add.findViewById(R.id.name)).getError());
        assertEquals(0, db().fetchAccounts().getCount());
    }

    @Test
    public void editChangesTheAccount() {
        db().addNewAccount("Checking", 100, 1, 0, 0);
        MainActivity main = start(MainActivity.class, new Intent());
        click(row(main, "Checking").findViewById(R.id.accountOptionBtn));
        clickItem(0);
        AddAccountPopup edit = next(main, AddAccountPopup.class);
        assertEquals("100", ((TextView) edit.findViewById(R.id.amountOpeningTV)).getText().toString());
        ((TextView) edit.findViewById(R.id.name)).setText("Main");
        ((TextView) edit.findViewById(R.id.amountOpeningTV)).setText("120");
        menu(edit, R.id.saveBtn);
        assertNull(account("Checking"));
        assertEquals(120f, account("Main").getFloat(2), 0f);
        assertEquals(1, db().fetchAccounts().getCount());
    }

    @Test
    public void listShowsBalancesAndTheTotalOfOpenAccounts() {
        LedgerDB db = db();
        int home = (int) db.addNewAccount("Home", 100, 1, 0, 0);
        int card = (int) db.addNewAccount("Card", 0, 2, 0, 0);
        db.addNewTransaction("", 50, home, "Pay", "20200101", 1, 0, -1);
        db.addNewTransaction("", 30, home, "Shop", "20200102", 0, 0, -1);
        db.addNewTransaction("", 999, home, "Void", "20200103", 0, LedgerViewActivity.VOID, -1);
        db.insertTransfer(40, home, card, "20200104", 0);
        MainActivity main = start(MainActivity.class, new Intent());

        TextView homeBalance = row(main, "Home").findViewById(R.id.amount);
        TextView cardBalance = row(main, "Card").findViewById(R.id.amount);
        assertEquals(money(80), homeBalance.getText().toString());
        assertEquals(money(40), cardBalance.getText().toString());
        assertEquals(Color.parseColor("#007F00"), homeBalance.getCurrentTextColor());
        assertEquals(money(120), main.getSupportActionBar().getSubtitle());

        // Spending 100 from Card brings it to 40 - 100 = -60, which is drawn in red once the list
        // is rebuilt.
        db.addNewTransaction("", 100, card, "Shop", "20200105", 0, 0, -1);
        main = start(MainActivity.class, new Intent());
        assertEquals(Color.RED, ((TextView) row(main, "Card").findViewById(R.id.amount)).getCurrentTextColor());
    }

    @Test
    public void untickingClosesAnAccount() {
        db().addNewAccount("Home", 100, 1, 0, 0);
        db().addNewAccount("Card", 20, 2, 0, 0);
        db().addNewAccount("Cash", 5, 3, 0, 0);
        MainActivity main = start(MainActivity.class, new Intent());
        click(row(main, "Home").findViewById(R.id.checkBtn));

        assertEquals(List.of("Card", "Cash", "Home"), names(main));
        TextView name = row(main, "Home").findViewById(R.id.accName);
        assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertFalse(((CheckBox) row(main, "Home").findViewById(R.id.checkBtn)).isChecked());
        assertEquals(money(25), main.getSupportActionBar().getSubtitle());
        assertEquals(1, account("Home").getInt(account("Home").getColumnIndexOrThrow("acc_is_closed")));
    }

    @Test
    public void creditAccountWithALimitShowsItsLimitBar() {
        db().addNewAccount("Visa", -300, 1, 1, 1000);
        MainActivity main = start(MainActivity.class, new Intent());
        View row = row(main, "Visa");
        assertEquals(View.VISIBLE, row.findViewById(R.id.creditLimitLay).getVisibility());
        assertEquals(money(700), ((TextView) row.findViewById(R.id.spentTV)).getText().toString());
        assertEquals(money(1000), ((TextView) row.findViewById(R.id.limitTV)).getText().toString());
        assertEquals(30, ((SeekBar) row.findViewById(R.id.seek)).getProgress());
    }

    @Test
    public void movePositionSwapsTwoAccounts() {
        db().addNewAccount("Home", 0, 1, 0, 0);
        db().addNewAccount("Card", 0, 2, 0, 0);
        db().addNewAccount("Cash", 0, 3, 0, 0);
        MainActivity main = start(MainActivity.class, new Intent());
        click(row(main, "Home").findViewById(R.id.accountOptionBtn));
        clickItem(1);
        dialog().getListView().setItemChecked(1, true);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Cash", "Card", "Home"), names(main));
    }

    @Test
    public void deleteRemovesTheAccountWithItsRows() {
        LedgerDB db = db();
        int home = (int) db.addNewAccount("Home", 0, 1, 0, 0);
        int card = (int) db.addNewAccount("Card", 0, 2, 0, 0);
        db.addNewTransaction("", 5, home, "Shop", "20200101", 0, 0, -1);
        db.insertTransfer(40, card, home, "20200104", 0);
        MainActivity main = start(MainActivity.class, new Intent());
        click(row(main, "Home").findViewById(R.id.accountOptionBtn));
        clickItem(2);
        clickButton(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("Card"), names(main));
        assertEquals(0, db.fetchMonthlyRecordsByAcc(home, "0", "99999999").getCount());
        assertEquals(0, db.fetchTransferRecordByDate("0", "99999999", card).getCount());
        assertEquals(money(0), main.getSupportActionBar().getSubtitle());
    }
}
