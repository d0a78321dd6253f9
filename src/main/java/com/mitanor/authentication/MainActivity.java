/*
 * Android activity that, when created, shows the layout resource offline_opt_in_decline and
 * nothing more.
 */
package com.mitanor.authentication;

import android.app.Activity;
import android.os.Bundle;

import com.dingogames.tastyplanet4.R;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires this superclass call; skipping it makes the activity fail at launch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_opt_in_decline);
    }
}
