/*
 * Robolectric tests that drive the on-screen calculator and date picker on the ledger and
 * add-account screens. Each test asserts first on the visible field, then reads the stored row
 * back through LedgerDB cursors to check that the amount, its sign and the chosen day were saved.
 * Screens are opened and seeded with the helpers inherited from TestSupport.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AmountDateEntryTest extends TestSupport {

    @Test
    public void calculatorSumLandsInTheDebitFieldAndIsSaved() {
        db().addNewAccount("Checking", 100, 1, 0, 0);
        LedgerViewActivity ledger = openLedger("Checking");
        click(ledger.findViewById(R.id.debitTV));
        // The keys compute 12.5 + 7.5 = 20. No Equals key is pressed, yet the field shows "20"
        // with no decimal part.
        calculate(ledger, "1", "2", "Dot", "5", "Add", "7", "Dot", "5");
        assertEquals("20", ((TextView) ledger.findViewById(R.id.debitTV)).getText().toString());

        click(ledger.findViewById(R.id.enterBtn));
        // The bounds "0" to "99999999" span every eight-digit date, so the cursor holds every row
        // of the account and one entry must give a count of one.
        Cursor rows = db().fetchMonthlyRecordsByAcc(ledger.selectedAccId, "0", "99999999");
        rows.moveToFirst();
        assertEquals(1, rows.getCount());
        assertEquals(20f, rows.getFloat(rows.getColumnIndexOrThrow("exp_amount")), 0f);
        // exp_is_credit 0 marks the amount as a debit, matching the field it was typed into.
        assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow("exp_is_credit")));
    }

    @Test
    public void openingBalanceKeepsItsSign() {
        MainActivity main = start(MainActivity.class, new Intent());
        // On the main screen the cancelBtn menu item opens AddAccountPopup, which next() then
        // picks up.
        menu(main, R.id.cancelBtn);
        AddAccountPopup popup = next(main, AddAccountPopup.class);
        ((TextView) popup.findViewById(R.id.name)).setText("Loan");
        click(popup.findViewById(R.id.amountOpeningLay));
        // Sub pressed before 5, 0 and Equals yields -50, and the popup must keep the minus sign.
        calculate(popup, "Sub", "5", "0", "Equals");
        assertEquals("-50", ((TextView) popup.findViewById(R.id.amountOpeningTV)).getText().toString());

        menu(popup, R.id.saveBtn);
        Cursor accounts = db().fetchAccounts();
        accounts.moveToFirst();
        // acc_initial stores the opening balance with its sign.
        assertEquals(-50f, accounts.getFloat(accounts.getColumnIndexOrThrow("acc_initial")), 0f);
    }

    @Test
    public void pickedDateLandsInTheLedgerAndOnTheSavedRow() {
        db().addNewAccount("Checking", 0, 1, 0, 0);
        LedgerViewActivity ledger = openLedger("Checking");
        Calendar c = Calendar.getInstance();
        // Day 1 of the current month is pinned so that the expected weekday can be worked out from
        // this same Calendar.
        c.set(Calendar.DAY_OF_MONTH, 1);
        click(ledger.findViewById(R.id.dateTV));
        pickDate(ledger, c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        // weekStr is indexed from 0 while DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1; a
        // Wednesday (4) reads index 3.
        String weekday = ledger.getResources().getStringArray(R.array.weekStr)[c.get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals(weekday + " 01", ((TextView) ledger.findViewById(R.id.dateTV)).getText().toString());

        ((TextView) ledger.findViewById(R.id.debitTV)).setText("5");
        click(ledger.findViewById(R.id.enterBtn));
        Cursor rows = db().fetchMonthlyRecordsByAcc(ledger.selectedAccId, "0", "99999999");
        rows.moveToFirst();
        // exp_date is the yyyyMM month key followed by a two-digit day, so the picked day 1 is
        // stored as the month plus "01".
        assertEquals(GlobalConfig.getCurrentMonth() + "01", rows.getString(rows.getColumnIndexOrThrow("exp_date")));
    }
}
