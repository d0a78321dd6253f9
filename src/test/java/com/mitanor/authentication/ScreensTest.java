/*
 * Checks that the package's launch intent resolves to MainActivity, and that MainActivity and
 * TestActiity, each built through setup(), show "Decline" as their first content view's text.
 */
package com.mitanor.authentication;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads only the first child of android.R.id.content and casts it to TextView, so a different
     * first view fails with ClassCastException rather than a mismatch.
     */
    private static String shown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void launchIntentOpensMainActivityShowingDecline() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and this
        // line would then throw.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Decline", shown(Robolectric.buildActivity(MainActivity.class, launch).setup().get()));
    }

    @Test
    public void testActiityOpensShowingDecline() {
        Intent intent = new Intent(app, TestActiity.class);
        assertEquals("Decline", shown(Robolectric.buildActivity(TestActiity.class, intent).setup().get()));
    }
}
