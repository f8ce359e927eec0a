package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void startWithoutPasscodeShowsAccountsAndTheirTotal() {
        LedgerDB db = db();
        db.addNewAccount("Checking", 100, 1, 0, 0);
        db.addNewAccount("Savings", 50, 2, 0, 0);
        MainActivity main = start(MainActivity.class, new Intent());

        assertTrue(texts(main.findViewById(R.id.rowLay)).contains("Checking"));
        assertEquals(money(150), main.getSupportActionBar().getSubtitle());
        // the first start seeded the default categories
        assertEquals(8, db.fetchAllCategories(0).getCount());
    }
}
