/*
 * Shows the info screen built from the R.xml.info preference resource, and opens the imprint and
 * license entries in a viewing app when they are clicked. onCreate loads the preferences, looks up
 * the "imprint" and "license" entries by key and gives each a click listener. Each listener reads
 * a string resource and hands it to the private startActivity(String), which parses it as a URI
 * for an ACTION_VIEW intent. onActivityCreated removes the list dividers once the fragment's view
 * exists.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.zenritro.authenticator.R;

/**
 * A fragment to display the info screen
 *
 *
 */
public class InfoFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls, which only find entries that have already been
        // added.
        addPreferencesFromResource(R.xml.info);

        Preference imprint   = getPreferenceManager()
                .findPreference("imprint");
        Preference license   = getPreferenceManager()
                .findPreference("license");
        getPreferenceManager()
                .findPreference("version");
        // Both keys must exist in R.xml.info: findPreference returns null for a missing key, and
        // attaching the listener would then throw.
        addImprintListener(imprint);
        addLicenseListener(license);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //remove the divider from the preferences
        ListView lv = (ListView) getView().findViewById(android.R.id.list);
        // Done here rather than in onCreate because the view, including android.R.id.list, does
        // not exist until after onCreateView; passing null removes the divider drawable.
        lv.setDivider(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void addImprintListener(Preference imprintPref) {
        imprintPref.setOnPreferenceClickListener(new
                                                         Preference.OnPreferenceClickListener() {
                                                             // open browser or intent here
                                                             @Override
                                                             public boolean onPreferenceClick(Preference preference) {
                                                                 String imprint    = getResources().getString(
                                                                         R.string.imprint_file);
                                                                 // Calls the private String overload below, which
                                                                 // wraps the resource text in an ACTION_VIEW intent.
                                                                 startActivity(imprint);
                                                                 // Returning true marks the click as handled.
                                                                 return true;
                                                             }
                                                         });
    }

    private void addLicenseListener(Preference licensePref) {
        licensePref.setOnPreferenceClickListener(new
                                                         Preference.OnPreferenceClickListener() {
                                                             // open browser or intent here
                                                             @Override
                                                             public boolean onPreferenceClick(Preference preference) {
                                                                 String licenseFile    = getResources().getString(
                                                                         R.string.license_file);
                                                                 startActivity(licenseFile);
                                                                 return true;
                                                             }
                                                         });
    }

    /**
     * Uri.parse does no validation; if no installed app handles ACTION_VIEW for the resulting URI,
     * startActivity throws ActivityNotFoundException.
     */
    private void startActivity(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
