/*
 * Builds the settings screen from R.xml.preferences and wires each entry to its action. Password
 * change navigates through Routes, reset goes through OptionsController, and the fingerprint
 * toggle goes through FingerprintHelper. The app_brand value "1822" decides whether imprint and
 * license strings open as ACTION_VIEW URIs or as asset files shown in ContentActivity with a
 * title. When the first stored token is a push token, the qrtan entry is removed and autotan is
 * forced on. When DataManager reports the secure object disabled, the password, reset, autotan,
 * expert and fingerprint entries are all disabled at the end of setup.
 */
package de.zalratec.zenritro.activities.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.activities.ContentActivity;
import de.zalratec.zenritro.controllers.OptionsController;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.FingerprintHelper;
import de.telvavex.secureobject.TkType;

public class OptionsFragment extends PreferenceFragment {

    /**
     * Cached in onCreate so that listeners fired later, and the helpers and controllers they
     * build, all use the same host activity.
     */
    private Activity activity;
    /**
     * Used by addListener to navigate by activity name.
     */
    private Routes routes = new Routes(new IntentFactory());

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Must be assigned before anything below, because the push-token branch, the fingerprint
        // helper and the reset controller all read it.
        activity = getActivity();

        addPreferencesFromResource( R.xml.preferences );
        Preference passwordChangePreference = getPreferenceManager().findPreference( "password_change" );
        Preference imprintPreference = getPreferenceManager().findPreference( "imprint" );
        Preference licensePreference = getPreferenceManager().findPreference( "license" );
        Preference resetPreference = getPreferenceManager().findPreference( "reset" );
        Preference fingerprintPreference = getPreferenceManager().findPreference( "use_fingerprint_to_authenticate_key" );
        // Autotan is written through the app's Preference helper, not only in the UI, so it is set
        // each time this screen is built with a push token first.
        if( isSinglePushToken() ) {
            //remove qrtan for a single push token
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference("qrtan"));
            //set autotan to true for a single push token
            de.zalratec.zenritro.utils.Preference.setBooleanPreference(activity, activity.getString(R.string.pref_key_autotan), true);
        }
        addListener(passwordChangePreference, "PasswordChangeActivity");
        addImprintListener(imprintPreference);
        addLicenseListener(licensePreference);
        // A fresh OptionsController is built on every click, so no controller state carries over
        // between resets.
        resetPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference preference ) {
                OptionsController optionsController = new OptionsController(activity, DataManager.getInstance(), new IntentFactory());
                optionsController.resetAll();
                return true;
            }
        } );
        //enable_fingerprint serves as feature flag to activate/deactivate this functionality
        final FingerprintHelper fingerprintHelper;
        // The fingerprint branch only runs on API 23 (M) or later; older devices just get the
        // entry disabled below.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            boolean shouldEnableFingerprint = getResources().getBoolean(R.bool.enable_fingerprint);
            boolean hardwareDetected;
            // When the feature flag is off, no helper is created and hardwareDetected is false, so
            // the entry ends up disabled.
            if( shouldEnableFingerprint ) {
                fingerprintHelper = new FingerprintHelper(activity);
                hardwareDetected = fingerprintHelper.isHardwareDetected();
                // Without hardware, no change listener is attached and any stored fingerprint
                // state is cleared.
                if( hardwareDetected ) {
                    fingerprintPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange( Preference preference, Object newValue ) {
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                                final boolean enabled = (boolean) newValue;
                                // Every toggle first clears fingerprint state. Switching on
                                // re-enables it, marks it as offered and returns false, so this
                                // click does not store the new checked value. Switching off
                                // returns true, so the unchecked value is stored.
                                fingerprintHelper.disableFingerprint();
                                if (enabled) {
                                    fingerprintHelper.enableFingerprint( true );
                                    fingerprintHelper.setFingerprintOffered( true );
                                    return false;
                                }
                            }
                            return true;
                        }
                    } );
                } else{
                    //disable fingerprint if no fingerprint hardware is detected
                    fingerprintHelper.disableFingerprint();
                }
            }else{
                hardwareDetected = false;
            }
            if( fingerprintPreference != null ) {
                // The entry is enabled only when both are true; for example, flag true with no
                // hardware gives false.
                fingerprintPreference.setEnabled(shouldEnableFingerprint && hardwareDetected);
            }
        } else if( fingerprintPreference != null ){
            fingerprintPreference.setEnabled( false );
        }

        // This runs last, so it overrides the fingerprint enabled state set above whenever the
        // secure object is disabled.
        if( !DataManager.getInstance().isSecureObjectEnabled()) {
            passwordChangePreference.setEnabled( false );
            resetPreference.setEnabled( false );
            Preference autoTanPreference = getPreferenceManager().findPreference( activity.getString( R.string.pref_key_autotan ) );
            Preference expertPreference = getPreferenceManager().findPreference( activity.getString( R.string.pref_key_expert ) );

            if( autoTanPreference != null )
                autoTanPreference.setEnabled( false );

            if ( expertPreference != null )
                expertPreference.setEnabled( false );

            if( fingerprintPreference != null )
                fingerprintPreference.setEnabled( false );
        }

    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // unset divider to have a fresh look after toolbar has been added
        ListView lv = (ListView) getView().findViewById( android.R.id.list );
        lv.setDivider( null );

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The passed preference gets a click listener that hands activityName to Routes.navigateTo.
     */
    private void addListener( Preference passwordChangePreference, final String activityName ) {
        passwordChangePreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick( Preference preference ) {
                routes.navigateTo( activity, activityName );
                return true;
            }
        } );
    }


    private void addImprintListener( Preference imprintPreference ) {
        // The brand is checked once here, when the listener is attached, and again in
        // startActivity when it is clicked; both checks must agree for the filename form to match.
        if (getResources().getString( R.string.app_brand ).equals( "1822" )) {
            imprintPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick( Preference preference ) {
                    String filename = getResources().getString( R.string.imprint_file );
                    // 0 is passed as the title because the "1822" branch of startActivity never
                    // reads it.
                    startActivity(filename, 0);
                    return true;
                }
            } );
        } else {
            imprintPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick( Preference preference ) {
                    String filename = getResources().getString( R.string.imprint_file );
                    startActivity("file:///android_asset/" + filename, R.string.imprint_title);
                    return true;
                }
            } );
        }
    }

    private void addLicenseListener( Preference licensePreference ) {
        if (getResources().getString( R.string.app_brand ).equals( "1822" )) {
            licensePreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick( Preference preference ) {
                    String filename = getResources().getString( R.string.license_file );
                    startActivity(filename, 0);
                    return true;
                }
            } );
        } else {
            licensePreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick( Preference preference ) {
                    String filename = getResources().getString( R.string.license_file );
                    startActivity("file:///android_asset/" + filename, R.string.license_title);
                    return true;
                }
            } );

        }
    }


    /**
     * For "1822", the string is viewed as a URI. Otherwise ContentActivity receives it under
     * "HTML" and the resolved title under "TITLE". getString(0) would throw, so a 0 resource may
     * only reach the first branch.
     */
    private void startActivity(String filename, int resource) {
        if (getResources().getString( R.string.app_brand ).equals( "1822" )) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(filename)));
        } else {
            Intent intent = new Intent(activity, ContentActivity.class);
            intent.putExtra("HTML", filename);
            intent.putExtra("TITLE", getString(resource));
            activity.startActivity(intent);
        }
    }

    /**
     *
     * @return true if the first token is a push token, otherwise false
     */
    private boolean isSinglePushToken() {
        // The token with id 0L counts as the first one; the null check comes first so getType is
        // never called on a missing token.
        return Tokens.getInstance().get( 0L ) != null && TkType.PUSHTK.equals(Tokens.getInstance().get(0L).getType());
    }
}
