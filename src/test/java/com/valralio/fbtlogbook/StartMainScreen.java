/*
 * Resolves the package's launch intent to an activity class, runs that activity through its
 * lifecycle, and hands the content root to print, which walks the view tree depth-first and writes
 * one line per text view.
 */
package com.valralio.fbtlogbook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: opens the manifest's launcher activity under Robolectric and prints
 * what its screen shows. Run it as the README says; `mvn test` alone leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, this is null and the next line throws
        // NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the layout is inflated before views are read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    private void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint is bracketed only for empty text: an empty EditText with hint Name prints
            // "EditText: [Name]".
            CharSequence shown = text.getText().length() > 0 || text.getHint() == null
                    ? text.getText() : "[" + text.getHint() + "]";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
