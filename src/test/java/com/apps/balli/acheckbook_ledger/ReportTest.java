/*
 * Checks the pie-chart report. It covers expense totals per category across all accounts or one
 * account, percentage labels and colours, where each slice is actually drawn, switching to
 * deposits, narrowing the date range, and the empty placeholder. Each test opens the report
 * through report(), which starts the app, optionally writes four rows in the current month and
 * switches to the report tab. Two tests hold the background tasks through holdAsyncTasks() to
 * control when each report's work finishes.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.List;

/**
 * Native graphics mode makes chart.draw() render real pixels, which the slice-position check reads
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest extends TestSupport {

    /**
     * Scans the categories of the given income flag for an exact name and returns column 0 of the
     * matching row. If the seeded name is missing, it fails with an AssertionError naming that
     * category.
     */
    private static int categoryId(LedgerDB db, int isIncome, String name) {
        Cursor c = db.fetchAllCategories(isIncome);
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndexOrThrow("category_name")).equals(name)) {
                return c.getInt(0);
            }
        }
        throw new AssertionError(name);
    }

    /** Starts the app (which seeds the categories), then records the month's rows and opens the report tab. */
    private ReportFragment report(boolean withRows) {
        // The app is started before any categoryId lookup, because starting it is what seeds the
        // category names used below.
        MainActivity main = start(MainActivity.class, new Intent());
        LedgerDB db = db();
        if (withRows) {
            int home = (int) db.addNewAccount("Home", 0, 1, 0, 0);
            int card = (int) db.addNewAccount("Card", 0, 2, 0, 0);
            // Every row is dated the first ("01") of the current month, which the tests expect to
            // fall within the report's default date range.
            String day = GlobalConfig.getCurrentMonth() + "01";
            // The sixth argument matches the income flag of the chosen category. Home gets
            // Groceries 30, Rent 70 and Salary 500 as income; Card gets Groceries 20.
            db.addNewTransaction("", 30, home, "Market", day, 0, 0, categoryId(db, 0, "Groceries"));
            db.addNewTransaction("", 70, home, "Landlord", day, 0, 0, categoryId(db, 0, "Rent"));
            db.addNewTransaction("", 500, home, "Employer", day, 1, 0, categoryId(db, 1, "Salary"));
            db.addNewTransaction("", 20, card, "Market", day, 0, 0, categoryId(db, 0, "Groceries"));
        }
        click(main.findViewById(R.id.reportTab));
        return (ReportFragment) main.getSupportFragmentManager().findFragmentById(R.id.tabContent);
    }

    @Test
    public void slicesComeFromTheCategorySumsForAllOrOneAccount() {
        ReportFragment report = report(true);
        // All accounts: Rent 70 and Groceries 30+20=50 make a total of 120, sorted largest first.
        // 70/120 is 58.3%, shown as 59; 50/120 is 41.7%, shown as 42. The labels therefore add up
        // to 101.
        assertArrayEquals(new String[]{"Rent " + money(70) + " (59%)", "Groceries " + money(50) + " (42%)"}, report.catName);
        assertArrayEquals(new int[]{Color.parseColor("#8E24AA"), Color.parseColor("#E53935")}, report.catColor);

        // from 90 degrees (straight down) the first slice, 70 of 120, takes 210 degrees: its middle
        // is at 195 degrees, the second slice's at 15 degrees
        GraphicalView chart = (GraphicalView) ((RelativeLayout) report.getView().findViewById(R.id.pieChartLay)).getChildAt(0);
        // The view must be measured and laid out at a fixed 400x400 before drawing, or it has no
        // size and nothing lands in the bitmap.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // With the centre at (200,200), the point (113,177) lies 87 px left and 23 px down, at
        // about 195 degrees. The point (287,223) is its mirror image at about 15 degrees, so each
        // probe falls near the middle of its slice.
        assertEquals(Color.parseColor("#8E24AA"), bitmap.getPixel(113, 177));
        assertEquals(Color.parseColor("#E53935"), bitmap.getPixel(287, 223));

        Spinner accounts = report.getView().findViewById(R.id.accSpinner);
        // Spinner position 1 limits the report to Home: Rent 70 and Groceries 30 out of 100 give
        // exactly 70% and 30%.
        accounts.setSelection(1);
        idle();
        assertArrayEquals(new String[]{"Rent " + money(70) + " (70%)", "Groceries " + money(30) + " (30%)"}, report.catName);
    }

    @Test
    public void aQuickSecondTapLetsTheFirstReportDrawItsOwnSlices() {
        ReportFragment report = report(true);
        // The first tap's work is let through one held task at a time. After the second tap and
        // idle(), the expense slices from the first tap must be showing; the deposit report's
        // Salary slice replaces them only when the remaining held tasks run.
        List<Runnable> held = holdAsyncTasks();
        report.getView().findViewById(R.id.doneTV).performClick();
        held.remove(0).run();
        report.getView().findViewById(R.id.depositTV).performClick();
        idle();
        assertArrayEquals(new String[]{"Rent " + money(70) + " (59%)", "Groceries " + money(50) + " (42%)"}, report.catName);
        runHeld(held);
        assertArrayEquals(new String[]{"Salary " + money(500) + " (100%)"}, report.catName);
    }

    @Test
    public void leavingTheReportBeforeItsTasksEndDrawsNothing() {
        ReportFragment report = report(true);
        MainActivity main = (MainActivity) report.getActivity();
        List<Runnable> held = holdAsyncTasks();
        // The tap's tasks are held while the user leaves for other tabs and ends on the category
        // tab. Running the tasks afterwards must not disturb that screen, whose list must still
        // contain "Rent".
        report.getView().findViewById(R.id.doneTV).performClick();
        click(main.findViewById(R.id.accTab));
        click(main.findViewById(R.id.reportTab));
        click(main.findViewById(R.id.catTab));
        runHeld(held);
        assertTrue(texts(main.findViewById(R.id.rowLay)).contains("Rent"));
    }

    @Test
    public void depositsAndTheDateRangeChangeTheReport() {
        ReportFragment report = report(true);
        click(report.getView().findViewById(R.id.depositTV));
        assertArrayEquals(new String[]{"Salary " + money(500) + " (100%)"}, report.catName);

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        click(report.getView().findViewById(R.id.tolay));
        // pickDate takes the zero-based month, so the range becomes days 1 to 28 of last month,
        // where no row falls.
        pickDate(report.getActivity(), lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH), 28);
        click(report.getView().findViewById(R.id.fromlay));
        pickDate(report.getActivity(), lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH), 1);
        // Picking dates alone leaves the slices unchanged; only tapping doneTV rebuilds them, here
        // into the single empty label.
        assertArrayEquals(new String[]{"Salary " + money(500) + " (100%)"}, report.catName);
        click(report.getView().findViewById(R.id.doneTV));
        assertArrayEquals(new String[]{""}, report.catName);
    }

    @Test
    public void noRowsGiveTheGreyPlaceholder() {
        ReportFragment report = report(false);
        assertArrayEquals(new String[]{""}, report.catName);
        assertArrayEquals(new int[]{Color.LTGRAY}, report.catColor);
        // No rows give one light-grey slice of exactly 100 with an empty label, which keeps the
        // chart drawable; a delta of 0 demands an exact match.
        assertArrayEquals(new double[]{100}, report.catAmountSum, 0);
    }
}
