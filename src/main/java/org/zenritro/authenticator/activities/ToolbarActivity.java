package org.zenritro.authenticator.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.activities.Fragments.TopToolbarFragment;
import org.zenritro.authenticator.services.IntentFactory;

/**
 * Base class for activities that need to use the top toolbar
 */
public class ToolbarActivity extends AppCompatActivity {

    /**
     * Function to create a top toolbar with a title resource and display-flags for additional
     * items. It calls the overload taking a String title.
     *
     * @param savedInstanceState bundle that contains fragment state data
     * @param title              e.g. R.string.details
     * @param containerID        container to hold the toolbar
     * @param icons              map<String, Boolean> that defines which buttons should be displayed (use getIcons())
     */
    protected void createTopToolbar(Bundle savedInstanceState, int title, int containerID, Map<String, Boolean> icons) {
        // Resolves the resource id to text, then builds the icon Bundle through the Map overload.
        String titleStr = getString(title);
        createTopToolbar(savedInstanceState, titleStr, containerID, icons);
    }

    /**
     * Function to create a top toolbar with a title and a Bundle holding the display-flags for additional
     * items.
     *
     * @param savedInstanceState bundle that contains fragment state data
     * @param title              e.g. getString(R.string.details)
     * @param containerID        container to hold the toolbar
     * @param args               Bundle that defines which buttons should be displayed (use getIcons())
     */
    protected void createTopToolbar(Bundle savedInstanceState, String title, int containerID, Bundle args) {

        // add the Toolbar only if the containerID could be found
        if (findViewById(containerID) == null) {
            // Layouts without the container get no toolbar, and the call does nothing.
            return;
        }

        // however, don't replace or restore it if it exists
        // restoring the appbar when it exists would create unexpected layouts
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the existing toolbar fragment, so
            // adding another one here would show two toolbars.
            return;
        }

        TopToolbarFragment topToolbarFragment = new TopToolbarFragment();
        // The title shares the Bundle with the icon flags, so no icon key may be "title". The
        // caller's Bundle is modified.
        args.putString("title", title);
        topToolbarFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(containerID, topToolbarFragment)
                .commit();
    }

    /**
     * Function to create a top toolbar with a map<String, boolean> that defines if the individual icon shall be shown or not
     *
     * @param savedInstanceState bundle that contains fragment state data
     * @param title              specify title with a String, not a @R.string value
     * @param containerID        container to hold the toolbar
     * @param icons              map<String, Boolean> that defines which buttons should be displayed (use getIcons())
     */
    protected void createTopToolbar(Bundle savedInstanceState, String title, int containerID, Map<String, Boolean> icons) {
        Bundle args = new Bundle();

        // Each icon key becomes a boolean fragment argument; maps from getIcons always carry
        // back=true.
        for (Map.Entry<String, Boolean> entry : icons.entrySet()) {
            args.putBoolean(entry.getKey(), entry.getValue());
        }

        createTopToolbar(savedInstanceState, title, containerID, args);
    }

    /**
     * Defines a click action for the three dots button in the top toolbar
     *
     * @param view
     */
    public void onImageButtonOptions(View view) {
        // Screens are opened by name through Routes rather than by class.
        Routes routes = new Routes(new IntentFactory());
        routes.navigateTo(this, "SettingsActivity");
    }

    /**
     * Defines a click action for the info button in the top toolbar
     *
     * @param view
     */
    public void onImageButtonExtra(View view) {
        Routes routes = new Routes(new IntentFactory());
        routes.navigateTo(this, "InfoActivity");
    }

    /**
     * Creates a map with items to define buttons that should be shown in the top toolbar.
     * The back button is always shown.
     *
     * @param edit    whether the edit button is shown
     * @param options whether the options button is shown
     * @param extra   whether the extra button is shown
     * @return map
     */
    protected ImmutableMap<String, Boolean> getIcons(Boolean edit, Boolean options, Boolean extra) {
        // ImmutableMap.of rejects null values, so passing a null Boolean throws a
        // NullPointerException.
        return ImmutableMap.of(
                "back", true,
                "edit", edit,
                "options", options,
                "extra", extra);
    }
}
