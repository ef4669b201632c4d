/*
 * Shows the info preference screen from R.xml.info and opens its imprint and license entries by
 * handing the configured resource strings to the system as view intents. onCreate loads the screen
 * and attaches click listeners. onActivityCreated removes the list divider once the fragment's
 * view exists.
 */
package de.zalratec.zenritro.activities.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import de.zalratec.zenritro.R;

public class InfoFragment extends PreferenceFragment {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.info );

        // These keys must exist in R.xml.info, because the listener helpers below call methods on
        // the result without a null check.
        Preference imprintPreference = getPreferenceManager().findPreference( "imprint" );
        Preference licensePreference = getPreferenceManager().findPreference( "license" );
        Preference versionPreference = getPreferenceManager().findPreference( "version" );

        addImprintListener( imprintPreference );
        addLicenseListener( licensePreference );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // unset divider to have a fresh look after toolbar has been added
        ListView lv = (ListView) getView().findViewById( android.R.id.list );
        // getView() returns the view only after onCreateView, which is why the divider is removed
        // here and not in onCreate.
        lv.setDivider( null );

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void addImprintListener( Preference imprintPreference ) {
        imprintPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference preference ) {
                // The string resource is parsed directly as a URI, so it must hold a full URI that
                // an installed app can view; returning true marks the click as handled.
                String filename = getResources().getString( R.string.imprint_file );
                startActivity(filename);
                return true;
            }
        } );
    }

    private void addLicenseListener( Preference licensePreference ) {
        licensePreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference preference ) {
                String filename = getResources().getString( R.string.license_file );
                startActivity(filename);
                return true;
            }
        } );
    }


    /**
     * This overload takes a String, so the listeners' calls land here, while the inner call with
     * an Intent goes to the framework's startActivity.
     */
    private void startActivity(String url) {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

    }

}
