/*
 * Each screen is built with its intent and driven through setup(). texts() then walks the view
 * tree from android.R.id.content depth-first and prints the joined TextView texts.
 */
package com.mitanor.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app on Robolectric, its host here: the launcher screen by the package's launch intent, then TestActiity. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch component's class is loaded by name, and asSubclass throws ClassCastException
        // when that class is not an Activity.
        show(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        show(TestActiity.class, new Intent(app, TestActiity.class));
    }

    private static void show(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println(screen.getSimpleName() + " shows: " + texts(activity.findViewById(android.R.id.content)));
    }

    /**
     * A TextView, Button included as it extends TextView, ends the walk with its text quoted plus
     * a space. A ViewGroup joins its children's results in child order, and any other view gives
     * "". One TextView "Decline" yields "\"Decline\" ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\" ";
        }
        String shown = "";
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                shown += texts(((ViewGroup) view).getChildAt(index));
            }
        }
        return shown;
    }
}
