/*
 * Activity that shows the same offline_opt_in_decline layout as MainActivity, with no state or
 * input handling.
 */
package com.mitanor.authentication;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dingogames.tastyplanet4.R;

public class TestActiity extends Activity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R is imported from another package, so the layout must exist in those resources.
        setContentView(R.layout.offline_opt_in_decline);
    }

}
