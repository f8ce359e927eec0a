/*
 * Robolectric tests of moving money between two accounts with AccountTransfer, opened from an
 * account row's transfer button on MainActivity. The first test saves 40 from Home to Card and
 * checks both balances. It then reopens the transfer from Home's ledger, edits it to 25, and
 * checks the ledger's running amount and the stored record. The second test checks that a transfer
 * to the same account, or of zero, is refused and nothing is stored.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends TestSupport {

    private MainActivity main;

    /**
     * Seeds Home with 100 and Card with 0 on every call, so calling it twice in a test would add
     * both accounts again. The MainActivity it starts is kept in the field.
     */
    private AccountTransfer transferFrom(String name) {
        db().addNewAccount("Home", 100, 1, 0, 0);
        db().addNewAccount("Card", 0, 2, 0, 0);
        main = start(MainActivity.class, new Intent());
        View row = (View) findText(main.findViewById(R.id.rowLay), name).getParent().getParent();
        click(row.findViewById(R.id.transferBtn));
        return next(main, AccountTransfer.class);
    }

    /**
     * Reads the amount shown in the named account's row, found the same way as in transferFrom.
     */
    private static String balance(MainActivity main, String name) {
        View row = (View) findText(main.findViewById(R.id.rowLay), name).getParent().getParent();
        return ((TextView) row.findViewById(R.id.amount)).getText().toString();
    }

    @Test
    public void transferMovesTheAmountAndEditsFromTheLedger() {
        AccountTransfer transfer = transferFrom("Home");
        assertEquals("Home", ((TextView) transfer.findViewById(R.id.trans_from_tv)).getText().toString());
        click(transfer.findViewById(R.id.amountLay));
        calculate(transfer, "4", "0");
        // Index 1 is Card, as the edit below shows; the second test relies on index 0 being Home.
        transfer.accountSpinner.setSelection(1);
        idle();
        menu(transfer, R.id.saveBtn);
        assertTrue(transfer.isFinishing());

        main = start(MainActivity.class, new Intent());
        // Home loses 40 of its 100, and Card gains 40 from 0.
        assertEquals(money(60), balance(main, "Home"));
        assertEquals(money(40), balance(main, "Card"));

        LedgerViewActivity ledger = openLedger("Home");
        ((TableLayout) ledger.findViewById(R.id.rowLay)).getChildAt(2).performLongClick();
        idle();
        clickItem(2);
        Intent editIntent = shadowOf(ledger).getNextStartedActivityForResult().intent;
        AccountTransfer edit = start(AccountTransfer.class, editIntent);
        assertEquals("40", ((TextView) edit.findViewById(R.id.amountTV)).getText().toString());
        assertEquals("Card", edit.accountSpinner.getSelectedItem());
        ((TextView) edit.findViewById(R.id.amountTV)).setText("25");
        menu(edit, R.id.saveBtn);
        // The edit screen was built apart from the ledger, so its result code and data are handed
        // to the ledger by hand before the ledger redraws.
        shadowOf(ledger).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        // With the edit, Home's 100 less 25 leaves 75, read as the sixth text of that row.
        assertEquals(money(75), texts(((TableLayout) ledger.findViewById(R.id.rowLay)).getChildAt(2)).get(5));
        // The stored transfer for the ledger's account must now hold the edited 25, not 40.
        Cursor t = db().fetchTransferRecordByDate("0", "99999999", ledger.selectedAccId);
        t.moveToFirst();
        assertEquals(25f, t.getFloat(t.getColumnIndexOrThrow("trans_amount")), 0f);
    }

    @Test
    public void sameAccountOrZeroAmountIsRefused() {
        AccountTransfer transfer = transferFrom("Home");
        ((TextView) transfer.findViewById(R.id.amountTV)).setText("10");
        // Index 0 is Home, the source account itself, so saving shows the both_acc_not_same toast
        // and keeps the screen open.
        transfer.accountSpinner.setSelection(0);
        idle();
        menu(transfer, R.id.saveBtn);
        assertEquals(transfer.getString(R.string.both_acc_not_same), ShadowToast.getTextOfLatestToast());
        assertFalse(transfer.isFinishing());

        ((TextView) transfer.findViewById(R.id.amountTV)).setText("0");
        transfer.accountSpinner.setSelection(1);
        idle();
        menu(transfer, R.id.saveBtn);
        assertEquals(transfer.getString(R.string.missing_input), ((TextView) transfer.findViewById(R.id.amountTV)).getError());
        assertFalse(transfer.isFinishing());
        // Neither refused save stored a transfer for account id 1.
        assertEquals(0, db().fetchTransferRecordByDate("0", "99999999", 1).getCount());
    }
}
