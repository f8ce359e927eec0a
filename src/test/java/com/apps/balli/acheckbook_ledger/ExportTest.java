/*
 * Robolectric tests of ExportPopup, which writes an account's rows to an .xls file in
 * CheckbookLedger/Export on external storage and passes that file to mail and share intents.
 * Before each test, storageAsOnTheDevice mounts the shadow storage, points GlobalConfig.ROOT at it
 * and grants the write permission. exportOfHome then seeds Home and opens the popup from Home's
 * main-screen row. Each written file is read back with jxl, and rows turns every data row into its
 * payee, debit, credit and balance for comparison.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExportTest extends TestSupport {

    private String thisMonth, lastMonth;

    @Before
    public void storageAsOnTheDevice() {
        // Export writes to external storage, so the shadow environment must report it as mounted
        // and the permission must be granted before any popup opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalConfig.ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        thisMonth = GlobalConfig.getCurrentMonth();
        // lastMonth is the yyyyMM key one month before now, built the same way as in the other
        // tests.
        lastMonth = c.get(Calendar.YEAR) + GlobalConfig.getDoubleDigitValue(c.get(Calendar.MONTH) + 1);
    }

    /** Home starts at 100: last month a deposit of 50; this month a check of 30, 40 in from Card, a void 99. */
    private ExportPopup exportOfHome() {
        LedgerDB db = db();
        int home = (int) db.addNewAccount("Home", 100, 1, 0, 0);
        int card = (int) db.addNewAccount("Card", 0, 2, 0, 0);
        db.addNewTransaction("", 50, home, "Employer", lastMonth + "05", 1, 0, -1);
        db.addNewTransaction("101", 30, home, "Market", thisMonth + "01", 0, 0, -1);
        // The transfer runs from Card into Home, so on Home it appears as a 40 credit.
        db.insertTransfer(40, card, home, thisMonth + "01", 0);
        db.addNewTransaction("", 99, home, "Mistake", thisMonth + "02", 0, LedgerViewActivity.VOID, -1);

        MainActivity main = start(MainActivity.class, new Intent());
        View row = (View) findText(main.findViewById(R.id.rowLay), "Home").getParent().getParent();
        click(row.findViewById(R.id.exportBtn));
        return next(main, ExportPopup.class);
    }

    private static File file(String name) {
        // Export files are looked up in this fixed folder under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "CheckbookLedger/Export/" + name);
    }

    /** Each row from the third: payee, debit, credit, balance. */
    private static List<String> rows(File xls, float startingBalance) throws Exception {
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        // Cell (5,1) holds the balance before the first listed row. For the current month that is
        // 150: the opening 100 plus last month's deposit of 50.
        assertEquals(startingBalance, ((NumberCell) sheet.getCell(5, 1)).getValue(), 0.001);
        List<String> rows = new ArrayList<>();
        // Data rows start at sheet row 2. Column 2 is the payee, 3 the debit, 4 the credit and 5
        // the running balance.
        for (int r = 2; r < sheet.getRows(); r++) {
            rows.add(sheet.getCell(2, r).getContents() + " " + ((NumberCell) sheet.getCell(3, r)).getValue() + " "
                    + ((NumberCell) sheet.getCell(4, r)).getValue() + " " + ((NumberCell) sheet.getCell(5, r)).getValue());
        }
        return rows;
    }

    @Test
    public void currentMonthIsWrittenWithItsRunningBalance() throws Exception {
        ExportPopup export = exportOfHome();
        click(export.findViewById(R.id.export));
        String month = export.getResources().getStringArray(R.array.monthStr)[Integer.parseInt(thisMonth.substring(4)) - 1];
        File xls = file("Home_" + month + "_" + thisMonth.substring(0, 4) + ".xls");
        assertTrue(xls.exists());
        // From 150, the 30 check gives 120 and the 40 transfer in gives 160. The void 99 is listed
        // with its debit but leaves the balance at 160.
        assertEquals(List.of("Market 30.0 0.0 120.0", "From Card 0.0 40.0 160.0", "Mistake (Void) 99.0 0.0 160.0"), rows(xls, 150));
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        // Column 0 holds the check number.
        assertEquals("101", sheet.getCell(0, 2).getContents());
    }

    @Test
    public void aFileThatCannotBeWrittenIsReportedAndNotMailed() throws Exception {
        ExportPopup export = exportOfHome();
        // A plain file is created where the Export folder belongs, so writing the workbook into
        // that folder fails.
        File folder = file("").getAbsoluteFile();
        folder.getParentFile().mkdirs();
        folder.delete();
        assertTrue(folder.createNewFile());
        click(export.findViewById(R.id.export));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to export"));
        menu(export, R.id.saveBtn);
        // After the failed write, the mail item starts no activity.
        assertNull(shadowOf(export).getNextStartedActivity());
    }

    @Test
    public void allAndACustomRangeGiveTheirRows() throws Exception {
        ExportPopup export = exportOfHome();
        Spinner range = export.findViewById(R.id.date_spinner);
        // Position 2 exports every date. The file is then named Home_All.xls, and the balance
        // starts from the opening 100.
        range.setSelection(2);
        // idle() lets the spinner selection take effect before the export click.
        idle();
        click(export.findViewById(R.id.export));
        assertEquals(List.of("Employer 0.0 50.0 150.0", "Market 30.0 0.0 120.0", "From Card 0.0 40.0 160.0",
                "Mistake (Void) 99.0 0.0 160.0"), rows(file("Home_All.xls"), 100));

        // Position 3 is a custom range, set with the from and to date pickers.
        range.setSelection(3);
        idle();
        click(export.findViewById(R.id.fromlay));
        // pickDate takes a zero-based month, hence the -1. The range runs from day 6 of last month
        // to day 1 of this month, which leaves out the day-5 deposit and the day-2 void entry.
        pickDate(export, Integer.parseInt(lastMonth.substring(0, 4)), Integer.parseInt(lastMonth.substring(4)) - 1, 6);
        click(export.findViewById(R.id.tolay));
        pickDate(export, Integer.parseInt(thisMonth.substring(0, 4)), Integer.parseInt(thisMonth.substring(4)) - 1, 1);
        click(export.findViewById(R.id.export));
        // The starting balance is still 150, because the day-5 deposit before the range is carried
        // into it.
        assertEquals(List.of("Market 30.0 0.0 120.0", "From Card 0.0 40.0 160.0"), rows(file("Home_Custom_date_range.xls"), 150));
    }

    @Test
    public void chosenDateFormatIsUsed() throws Exception {
        ExportPopup export = exportOfHome();
        ((Spinner) export.findViewById(R.id.date_spinner)).setSelection(2);
        ((Spinner) export.findViewById(R.id.date_format_spinner)).setSelection(4);
        idle();
        click(export.findViewById(R.id.export));
        Sheet sheet = Workbook.getWorkbook(file("Home_All.xls")).getSheet(0);
        assertEquals(lastMonth.substring(0, 4) + "-" + lastMonth.substring(4) + "-05", sheet.getCell(1, 2).getContents());
        assertEquals(4, GlobalConfig.settings.getInt("DATE_FORMAT_POS", 0));
    }

    @Test
    public void mailAndShareStartWithTheFile() {
        ExportPopup export = exportOfHome();
        ((Spinner) export.findViewById(R.id.date_spinner)).setSelection(2);
        idle();
        // The saveBtn item mails the file: a chooser wraps an ACTION_SENDTO intent whose stream is
        // the file URI.
        menu(export, R.id.saveBtn);
        Intent chooser = shadowOf(export).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromFile(file("Home_All.xls")), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(export, R.id.cancelBtn);
        // The cancelBtn item shares the file: an ACTION_SEND intent carries a content URI under
        // the app's export path, with the file name as its subject.
        Intent share = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.apps.balli.acheckbook_ledger/export/Home_All.xls", uri.toString());
        assertEquals("Home_All.xls", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
