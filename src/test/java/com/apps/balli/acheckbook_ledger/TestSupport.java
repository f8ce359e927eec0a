/*
 * Helpers that drive the app's activities inside Robolectric as a user would. start runs an
 * activity through its whole setup, and next follows the intent that an activity last started.
 * click, menu and the dialog, calculator and date helpers act and then drain the main looper, so
 * posted work is done before a test asserts. The AsyncTask executor is static shadow state: a
 * @Before hook resets it to inline execution, and holdAsyncTasks swaps it for a list that runHeld
 * empties. View searches by text, by type or for all texts cover the rest.
 */
package com.apps.balli.acheckbook_ledger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the tests: AsyncTasks run in place, then the main looper is drained.
 */
public abstract class TestSupport {

    /**
     * Runs before every test of each subclass and puts back inline execution, which an earlier
     * holdAsyncTasks call may have replaced.
     */
    @Before
    public void runAsyncTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** AsyncTasks started from now on wait in the list until the test runs them, as a slow worker would. */
    static List<Runnable> holdAsyncTasks() {
        List<Runnable> held = new ArrayList<>();
        // The executor only adds each task's work to the list; nothing runs until runHeld.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * Runs held work oldest first. A task that starts another AsyncTask while running adds it to
     * the same list, so the loop goes on until none is left. Idling after each task lets results
     * posted to the main looper be handled before the next task runs.
     */
    static void runHeld(List<Runnable> held) {
        while (!held.isEmpty()) {
            held.remove(0).run();
            idle();
        }
    }

    static void idle() {
        // In paused looper mode, posted messages run only here; this runs every task due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives create, start, resume and making the activity visible, and idle then runs
        // what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be followed once. The class-name check makes a wrong screen fail with the
        // name that was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return start(type, intent);
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** The dialog of the support DialogFragment shown under the tag. */
    static Dialog fragmentDialog(FragmentActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Starts the app and taps the account's row, as a user opens its ledger. */
    static LedgerViewActivity openLedger(String accountName) {
        MainActivity main = start(MainActivity.class, new Intent());
        // The matched text view's grandparent is taken as the whole row, which relies on the row
        // layout nesting the name two levels deep.
        View row = (View) findText(main.findViewById(R.id.rowLay), accountName).getParent().getParent();
        click(row);
        return next(main, LedgerViewActivity.class);
    }

    static TextView findText(View view, String text) {
        // Depth-first search in child order. The first exact match wins, and null comes back if no
        // TextView under the view has that text.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the calculator's keys by their ids' names after "calc", then OK. */
    static void calculate(FragmentActivity activity, String... keys) {
        Dialog calc = fragmentDialog(activity, "CalcDialogFragment");
        for (String key : keys) {
            // Keys "4", "0" press calc4 then calc0, which enters 40 as TransferTest expects. The
            // looper is drained only once, after OK.
            calc.findViewById(activity.getResources().getIdentifier("calc" + key, "id", activity.getPackageName())).performClick();
        }
        ((AlertDialog) calc).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the date in the shown DatePickerFragment. */
    static void pickDate(FragmentActivity activity, int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) fragmentDialog(activity, "Date Picker");
        // updateDate takes a zero-based month, as DatePicker does, so 0 is January.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AlertDialog dialog() {
        // The latest dialog shown by any activity, cast to android.app.AlertDialog; a dialog of
        // another type makes the cast throw.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    static void clickButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Taps item `position` of the latest list dialog. */
    static void clickItem(int position) {
        AlertDialog dialog = dialog();
        // Passes the list's child at that index as the clicked view, which matches the item only
        // while the list's first child is item 0.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(position), position, position);
        idle();
    }

    /** All the texts of the TextViews under the view, in order. */
    static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        // Checked before ViewGroup, so buttons and edit texts, being TextViews, are listed too.
        // Groups are walked depth-first in child order.
        if (view instanceof TextView) {
            list.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }

    static LedgerDB db() {
        // Each call opens a new LedgerDB on the Robolectric application context.
        return new LedgerDB(org.robolectric.RuntimeEnvironment.getApplication()).open();
    }

    static String money(float amount) {
        return GlobalConfig.getThousandComma(amount);
    }

    static EditText findEditText(AlertDialog dialog) {
        View root = dialog.getWindow().getDecorView();
        // A stack walk from the window's decor view. Children are pushed in order, so the last
        // child is searched first. The first EditText popped is returned, and an AssertionError is
        // thrown when there is none.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(List.of(root));
        while (!views.isEmpty()) {
            View v = views.pop();
            if (v instanceof EditText) {
                return (EditText) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.push(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no EditText");
    }
}
