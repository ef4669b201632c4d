/*
 * Info screen that hosts an InfoFragment inside the settings_container frame, under a toolbar with
 * the settings title; back finishes it.
 */
package org.zenritro.authenticator.activities;

import android.os.Bundle;
import android.view.View;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.activities.Fragments.InfoFragment;

public class InfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_activity);
        createTopToolbar(savedInstanceState, R.string.settings_title,
                R.id.toolbar_container, getIcons(false, false, false));

        // Check that the activity is using the layout version with
        // the settings_container FrameLayout
        if (findViewById(R.id.settings_container) != null) {
            // replace rather than add, so a fragment already in the container, for example one
            // restored after recreation, is swapped out instead of stacked.
            InfoFragment infoFragment = new InfoFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, infoFragment)
                    .commit();
        }
    }

    public void onBackButton(View v) {
        finish();
    }
}
