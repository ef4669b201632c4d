/*
 * Base activity that places a TopToolbarFragment in a given container and routes the toolbar's
 * options and extra buttons to their screens. The three createTopToolbar overloads chain from a
 * title resource to a title string, and from a map of icon flags to a Bundle. The chain ends in
 * the overload that adds the fragment. getIcons builds that map with back always on.
 */
package de.zalratec.zenritro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.common.collect.ImmutableMap;

import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.activities.Fragments.TopToolbarFragment;
import de.zalratec.zenritro.services.IntentFactory;

import java.util.Map;

public class ToolbarActivity extends AppCompatActivity {

    protected void createTopToolbar(Bundle savedInstanceState, int titleId, int toolbarContainer,
                                    Map<String, Boolean> options) {
        createTopToolbar(savedInstanceState, getString(titleId), toolbarContainer, options);
    }

    protected void createTopToolbar(Bundle savedInstanceState, String title,
                                      int toolbarContainer, Map<String, Boolean> options) {

        Bundle optionsBundle = new Bundle();
        for (Map.Entry<String, Boolean> option : options.entrySet()) {
            optionsBundle.putBoolean(option.getKey(), option.getValue());
        }

        createTopToolbar(savedInstanceState, title, toolbarContainer, optionsBundle);
    }

    /**
     * Adds the fragment only when the container exists and the activity starts fresh. With saved
     * state the fragment manager restores the earlier toolbar, so adding again would stack a
     * second one.
     */
    protected void createTopToolbar(Bundle savedInstanceState, String title, int toolbarContainer, Bundle options) {

        if (findViewById(toolbarContainer) != null) {

            if (savedInstanceState != null) {
                return;
            }

            TopToolbarFragment topToolbarFragment = new TopToolbarFragment();

            // The title travels in the same bundle as the icon flags under the key "title", so an
            // icon option with that key is overwritten.
            options.putString("title", title);
            topToolbarFragment.setArguments(options);

            getSupportFragmentManager().beginTransaction().
                    add(toolbarContainer, topToolbarFragment).
                    commit();

        }
    }

    /**
     * ImmutableMap.of rejects null values, so every flag passed in must be non-null.
     */
    protected ImmutableMap<String, Boolean> getIcons(Boolean edit, Boolean options, Boolean extra) {
        return ImmutableMap.of("back", true, "edit", edit, "options", options, "extra",
                extra);
    }

    public void onImageButtonOptions(View view) {
        Routes routes = new Routes(new IntentFactory());

        routes.navigateTo(this,"SettingsActivity");
    }

    public void onImageButtonExtra(View view) {
        Routes routes = new Routes(new IntentFactory()); 	
        routes.navigateTo(this, "InfoActivity");
    }

}
