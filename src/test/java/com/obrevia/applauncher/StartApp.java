/*
 * Starts MainActivity under Robolectric with the package manager's launch intent for the app, then
 * walks the window's view tree depth first and prints the text of each shown TextView, one per
 * line.
 */
package com.obrevia.applauncher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrevia.applauncher.main_screen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: runs the app in Robolectric as the launcher starts it and prints its main screen's texts. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obrevia.applauncher");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        print(activity.getWindow().getDecorView());
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so text under hidden parents is
     * skipped; recursion stops at a shown TextView.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
