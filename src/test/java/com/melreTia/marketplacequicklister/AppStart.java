/*
 * Launches the app's launcher intent into Home under Robolectric, taps the login button, and
 * follows the intent that tap starts into DrawerActivity. It prints the visible text of each
 * screen and then the title of every drawer entry. print walks the view tree depth first, and show
 * adds a header line per activity. start runs the steps in a fixed order because each one needs
 * the result of the one before.
 */
package com.melreTia.marketplacequicklister;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: launches the manifest's launcher activity in Robolectric, signs in, and
 * prints what each screen it reaches holds. Not part of the test run (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * A hidden view is skipped together with its whole subtree, so text under a GONE or INVISIBLE
     * parent is never printed.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        // A ListView's children are not walked here; start reads the drawer's rows through the
        // adapter instead.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void show(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        print(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
        show(home);
        home.findViewById(R.id.btnLogin).performClick();
        // The intent that the login click fired is passed unchanged to DrawerActivity, along with
        // any extras Home put on it.
        Intent next = shadowOf(home).getNextStartedActivity();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, next).setup().get();
        show(drawer);
        ListView items = drawer.findViewById(R.id.left_drawer);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Calling getView with a null convertView inflates a new row for each position, so
            // every title is read, even for rows never laid out on screen.
            View row = items.getAdapter().getView(i, null, items);
            System.out.println("  drawer item: " + ((TextView) row.findViewById(R.id.tvActionTabTitle)).getText());
        }
    }
}
