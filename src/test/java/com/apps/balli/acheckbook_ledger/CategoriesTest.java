/*
 * Robolectric tests of the categories tab on the main screen, of the AddCategory screen it opens,
 * and of choosing a category for a ledger entry. find scans the payment list (0) and then the
 * deposit list (1) from LedgerDB to look up a category by name, and the tests use it to check what
 * adding, editing and deleting stored. One test holds queued background work while switching tabs,
 * to check that a late category result does not replace the accounts list.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends TestSupport {

    /**
     * Starts the main screen and switches to the categories tab, which shows payment categories
     * first.
     */
    private MainActivity categoriesTab() {
        MainActivity main = start(MainActivity.class, new Intent());
        click(main.findViewById(R.id.catTab));
        return main;
    }

    private static Cursor find(String name) {
        // isIncome runs 0 then 1, so payment categories are searched before deposit ones. On a
        // match the cursor is returned positioned on that row, so callers can read its columns
        // directly.
        for (int isIncome = 0; isIncome < 2; isIncome++) {
            Cursor all = db().fetchAllCategories(isIncome);
            while (all.moveToNext()) {
                if (all.getString(all.getColumnIndexOrThrow("category_name")).equals(name)) {
                    return all;
                }
            }
        }
        // null means no category of that name exists in either list.
        return null;
    }

    @Test
    public void listsPaymentCategoriesThenDepositOnes() {
        MainActivity main = categoriesTab();
        List<String> payments = texts(main.findViewById(R.id.rowLay));
        String[] seeded = main.getResources().getStringArray(R.array.expenseCategoryNameArr);
        // The seeded names are sorted here because the tab must list them in sorted order.
        Arrays.sort(seeded);
        assertEquals(Arrays.asList(seeded), payments);

        click(main.findViewById(R.id.depositTV));
        List<String> deposits = texts(main.findViewById(R.id.rowLay));
        assertTrue(deposits.contains("Salary"));
        assertFalse(deposits.contains("Rent"));
    }

    @Test
    public void leavingTheTabBeforeItsListIsReadDrawsNoRows() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Held tasks let the tab switch happen before the category list is read. runHeld then lets
        // the stale load finish after the accounts tab is showing.
        List<Runnable> held = holdAsyncTasks();
        click(main.findViewById(R.id.catTab));
        click(main.findViewById(R.id.accTab));
        runHeld(held);
        // Only the no-accounts message remains, which shows that the late category result was
        // dropped.
        assertEquals(List.of(main.getString(R.string.no_account_info)), texts(main.findViewById(R.id.rowLay)));
    }

    @Test
    public void addsACategoryWithPickedColourAndIcon() {
        MainActivity main = categoriesTab();
        click(main.findViewById(R.id.depositTV));
        // With the deposit list showing, the saveBtn item opens AddCategory, and the new category
        // must be stored with category_is_income 1.
        menu(main, R.id.saveBtn);
        AddCategory add = next(main, AddCategory.class);
        ((TextView) add.findViewById(R.id.categoryTV)).setText("Bonus");
        click(add.findViewById(R.id.fillColorView));
        AlertDialog picker = dialog();
        ((SeekBar) picker.findViewById(R.id.redSeek)).setProgress(0x12);
        ((SeekBar) picker.findViewById(R.id.greenSeek)).setProgress(0xAB);
        ((SeekBar) picker.findViewById(R.id.blueSeek)).setProgress(0x00);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        GridView grid = add.findViewById(R.id.gridview);
        // Position and id 42 pick an icon, and that id is stored as category_icon_id.
        grid.performItemClick(null, 42, 42);
        menu(add, R.id.saveBtn);

        Cursor row = find("Bonus");
        assertEquals("#12AB00", row.getString(row.getColumnIndexOrThrow("category_color")));
        assertEquals(42, row.getInt(row.getColumnIndexOrThrow("category_icon_id")));
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("category_is_income")));
        assertTrue(add.isFinishing());
    }

    @Test
    public void emptyNameSavesNothing() {
        MainActivity main = categoriesTab();
        menu(main, R.id.saveBtn);
        AddCategory add = next(main, AddCategory.class);
        ((TextView) add.findViewById(R.id.categoryTV)).setText("   ");
        // A blank name keeps the screen open, and the payment list stays at its 8 seeded
        // categories.
        menu(add, R.id.saveBtn);
        assertFalse(add.isFinishing());
        assertEquals(8, db().fetchAllCategories(0).getCount());
    }

    @Test
    public void editsAndDeletesATappedCategory() {
        MainActivity main = categoriesTab();
        // Tapping a listed category opens AddCategory for that existing row.
        click(findText(main.findViewById(R.id.rowLay), "Rent"));
        AddCategory edit = next(main, AddCategory.class);
        ((TextView) edit.findViewById(R.id.categoryTV)).setText("Housing");
        menu(edit, R.id.saveBtn);
        assertNull(find("Rent"));
        // Column 2 is read by index here, and the renamed row must hold #8E24AA.
        assertEquals("#8E24AA", find("Housing").getString(2));

        click(findText(main.findViewById(R.id.rowLay), "Groceries"));
        AddCategory delete = next(main, AddCategory.class);
        // On an existing category the cancelBtn item asks for confirmation, and the positive
        // button deletes the category and closes the screen.
        menu(delete, R.id.cancelBtn);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(find("Groceries"));
        assertTrue(delete.isFinishing());
    }

    @Test
    public void chosenCategoryGoesOnTheLedgerEntry() {
        db().addNewAccount("Checking", 0, 1, 0, 0);
        LedgerViewActivity ledger = openLedger("Checking");
        click(ledger.findViewById(R.id.categoryTV));
        // The choice list is a fragment dialog tagged ChooseCatDialog, so the category name is
        // searched for through the dialog window's view tree.
        TextView dining = findText(fragmentDialog(ledger, "ChooseCatDialog").getWindow().getDecorView(), "Dining");
        click(dining);
        assertEquals("Dining", ((TextView) ledger.findViewById(R.id.categoryTV)).getText().toString());

        ((TextView) ledger.findViewById(R.id.debitTV)).setText("12");
        click(ledger.findViewById(R.id.enterBtn));
        assertTrue(texts(ledger.findViewById(R.id.rowLay)).stream().anyMatch(t -> t.contains("Dining")));
        Cursor rows = db().fetchMonthlyRecordsByAcc(ledger.selectedAccId, "0", "99999999");
        rows.moveToFirst();
        // The fetched ledger rows include category_name, so the saved entry is linked to the
        // chosen category.
        assertEquals("Dining", rows.getString(rows.getColumnIndexOrThrow("category_name")));
    }
}
