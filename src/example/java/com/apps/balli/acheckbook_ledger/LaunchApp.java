/*
 * Starts the package's launcher activity under Robolectric and prints its class name, its support
 * action bar title and subtitle, and the visible text of its content view as an indented tree.
 * Async tasks run inline and the main looper is drained before anything is read, so the printout
 * includes work the activity posted while starting.
 */
package com.apps.balli.acheckbook_ledger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Example, not a test: starts the app under Robolectric the way the launcher does (the
 * package's launch intent) and prints what its first screen shows.
 * Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // AsyncTask work now runs on the calling thread as soon as it is executed, so loading
        // started during setup has finished before the screen is printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // The same intent the home screen would send; its component names the activity class that
        // gets started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before they are read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs whatever is still queued on the main looper, so views filled by posted work hold
        // their final text.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + type.getSimpleName());
        // Only an AppCompatActivity has the support action bar read here; any other activity
        // prints just its view tree.
        if (activity instanceof AppCompatActivity) {
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                    + "  Subtitle: " + ((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
        }
        print(activity.findViewById(android.R.id.content), "");
    }

    /**
     * Depth first, two spaces deeper per level. A view that is not VISIBLE is skipped with its
     * whole subtree, and a TextView with empty text prints nothing.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
