/*
 * Robolectric tests of how the app starts. Without a stored passcode MainActivity lists the
 * accounts and shows their total. With one it finishes and hands over to the PasswordActivity
 * keypad, which also offers two ways past a forgotten code. Each test moves between screens with
 * TestSupport.start and next, which build a fresh activity from the intent that the previous one
 * started. State therefore reaches each screen only through shared preferences and the ledger
 * database.
 */
package com.apps.balli.acheckbook_ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void startWithoutPasscodeShowsAccountsAndTheirTotal() {
        LedgerDB db = db();
        // The two opening amounts, 100 and 50, are what make the expected subtitle money(150).
        db.addNewAccount("Checking", 100, 1, 0, 0);
        db.addNewAccount("Savings", 50, 2, 0, 0);
        MainActivity main = start(MainActivity.class, new Intent());

        assertTrue(texts(main.findViewById(R.id.rowLay)).contains("Checking"));
        // Expected through money, that is the app's own GlobalConfig.getThousandComma, so the test
        // follows whatever format the subtitle uses.
        assertEquals(money(150), main.getSupportActionBar().getSubtitle());
        // the first start seeded the default categories
        assertEquals(8, db.fetchAllCategories(0).getCount());
    }

    /**
     * Finds each key by its resource name, so "4321" clicks btn4, btn3, btn2, btn1. Each click
     * drains the main looper, so whatever a completed code starts is queued before the test reads
     * it. A character with no matching id makes getIdentifier give 0 and the click fail.
     */
    private static void type(Activity keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            click(keypad.findViewById(keypad.getResources().getIdentifier("btn" + digit, "id", keypad.getPackageName())));
        }
    }

    @Test
    public void passcodeGuardsTheStart() {
        // commit writes synchronously, so the keys are stored before MainActivity starts and reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("IS_PASSWORD_SETUP", true).putString("PASSCODE", "1234").commit();
        MainActivity gate = start(MainActivity.class, new Intent());
        // With a passcode set, MainActivity finishes itself, and next checks that the intent it
        // started names PasswordActivity.
        assertTrue(gate.isFinishing());
        PasswordActivity keypad = next(gate, PasswordActivity.class);

        // A wrong four-digit code shows the mismatch text and leaves the keypad open.
        type(keypad, "9999");
        TextView mismatch = keypad.findViewById(R.id.mismatchTV);
        assertEquals(View.VISIBLE, mismatch.getVisibility());
        assertEquals(keypad.getString(R.string.wrong_passcode), mismatch.getText().toString());
        assertFalse(keypad.isFinishing());

        type(keypad, "1234");
        MainActivity main = next(keypad, MainActivity.class);
        assertFalse(main.isFinishing());
        // No account was added in this test, so the list shows only the no_account_info text.
        assertTrue(texts(main.findViewById(R.id.rowLay)).contains(main.getString(R.string.no_account_info)));
    }

    @Test
    public void passcodeIsSetOnlyWhenConfirmed() {
        MainActivity main = start(MainActivity.class, new Intent());
        // The menu item with id saveBtn on MainActivity starts SettingsActivity, as next asserts.
        menu(main, R.id.saveBtn);
        SettingsActivity settings = next(main, SettingsActivity.class);
        // Calls the preference's click listener directly instead of tapping the row in the
        // preference list.
        settings.settingsFragment.passwordPref.getOnPreferenceClickListener().onPreferenceClick(settings.settingsFragment.passwordPref);
        Intent passcodeScreen = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        // Built with its own controller and kept, so the screen can be paused and resumed below to
        // show the stored result.
        ActivityController<PasscodeScreen> controller = Robolectric.buildActivity(PasscodeScreen.class, passcodeScreen).setup();
        PasscodeScreen screen = controller.get();
        CheckBox box = screen.findViewById(R.id.passcodeCheckBtn);
        click(box);
        PasswordActivity keypad = next(screen, PasswordActivity.class);
        type(keypad, "4321");
        ConfirmPasswordActivity confirm = next(keypad, ConfirmPasswordActivity.class);
        // A confirmation that differs sends the user back to PasswordActivity with the mismatch
        // shown and stores nothing.
        type(confirm, "4322");
        PasswordActivity again = next(confirm, PasswordActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.mismatchTV).getVisibility());
        assertEquals("", GlobalConfig.settings.getString("PASSCODE", ""));

        type(again, "4321");
        confirm = next(again, ConfirmPasswordActivity.class);
        type(confirm, "4321");
        // A matching confirmation finishes the screen and stores the code in
        // GlobalConfig.settings.
        assertTrue(confirm.isFinishing());
        assertEquals("4321", GlobalConfig.settings.getString("PASSCODE", ""));
        // Pause and resume make PasscodeScreen show the new state: the box is checked and the
        // security question field is enabled.
        controller.pause().resume();
        assertTrue(box.isChecked());
        assertTrue(screen.findViewById(R.id.security_Q_ET).isEnabled());
    }

    /**
     * Valid only once the passcode prefs are set; otherwise MainActivity starts nothing and next
     * fails.
     */
    private static PasswordActivity gate() {
        return next(start(MainActivity.class, new Intent()), PasswordActivity.class);
    }

    @Test
    public void forgottenPasscodeIsPassedByTheAnswerOrSevenBlankTaps() {
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("IS_PASSWORD_SETUP", true).putString("PASSCODE", "1234")
                .putString("SEC_Q", "First pet?").putString("SEC_A", "Rex").commit();
        PasswordActivity keypad = gate();
        click(keypad.findViewById(R.id.forgetPassTV));
        // "Tom" does not match the stored answer "Rex", so the keypad stays open.
        findEditText(dialog()).setText("Tom");
        clickButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertFalse(keypad.isFinishing());
        click(keypad.findViewById(R.id.forgetPassTV));
        findEditText(dialog()).setText("Rex");
        clickButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(next(keypad, MainActivity.class).findViewById(R.id.rowLay) != null);
        // Passing by the security answer opens the ledger but keeps the passcode.
        assertEquals("1234", GlobalConfig.settings.getString("PASSCODE", ""));

        keypad = gate();
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.tap_7_TimesTV).getVisibility());
        // Six taps on the blank key are not enough; the seventh passes the gate and removes
        // PASSCODE, so the next start is not guarded.
        for (int tap = 0; tap < 6; tap++) {
            click(keypad.findViewById(R.id.btnNone));
        }
        assertFalse(keypad.isFinishing());
        click(keypad.findViewById(R.id.btnNone));
        next(keypad, MainActivity.class);
        assertFalse(GlobalConfig.settings.contains("PASSCODE"));
        assertFalse(start(MainActivity.class, new Intent()).isFinishing());
    }
}
