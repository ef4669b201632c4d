/*
 * Settings screen that shows OptionsFragment under a toolbar with all icons hidden; its back
 * button simply finishes the activity.
 */
package org.zenritro.authenticator.activities;

import android.os.Bundle;
import android.view.View;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.activities.Fragments.OptionsFragment;

public class SettingsActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Boolean hidden = false;
        createTopToolbar(savedInstanceState, R.string.settings_title, R.id.toolbar_container, getIcons(hidden, hidden, hidden));

        // The fragment is added only when the layout has settings_container. Because replace runs
        // on every onCreate, a recreated activity gets a fresh OptionsFragment in place of any
        // restored one.
        if (findViewById(R.id.settings_container) != null) {
            getFragmentManager().beginTransaction().replace(
                                                        R.id.settings_container, new OptionsFragment())
                                                        .commit();
        }
    }

    public void onBackButton(View view)
    {
        this.finish();
    }
}
