package org.zenritro.authenticator.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.Fragments.DialogHandler;
import org.zenritro.authenticator.activities.Fragments.GenericDialogFragment;
import org.zenritro.authenticator.activities.MainActivity;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.utils.KeystoreProviderHelper;
import org.zenritro.authenticator.utils.Preference;
import org.zenritro.authenticator.utils.Utils;

/**
 * Controller for the app options, handles the app reset and its
 * confirmation dialog.
 */
public class OptionsController implements DialogHandler {

    private Activity activity;
    private DataManager dataManager;
    private IntentFactory intentFactory;

    public OptionsController(Activity activity, DataManager dataManager, IntentFactory intentFactory) {
        dataManager.setContext(activity);
        this.activity = activity;
        this.dataManager = dataManager;
        this.intentFactory = intentFactory;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.app_reset_confirm_reset;
    }

    @Override
    public int getNegativeButtonText() {
        return R.string.app_reset_confirm_cancel;
    }

    @Override
    public int getMessage() {
        return R.string.app_reset_confirm_message;
    }

    @Override
    public int getTitle() {
        return R.string.app_reset_confirm_title;
    }

    /**
     * Called whenever the User has confirmed the Reset-Dialog-Prompt
     */
    @Override
    public void handlePositive() {
        resetApp();
    }

    /**
     * Called whenever the User has denied the Reset-Dialog-Prompt
     */
    @Override
    public void handleNegative() {


    }

    /**
     * Shows the dialog asking the user to confirm the app reset.
     *
     * There are two reset methods used:
     * resetApp() is run after the confirmation and restarts the main activity,
     * resetAppOnly() resets without popup and restart.
     */

    public void resetAll() {
        // The fragment reports the user's choice back through handlePositive or handleNegative on
        // this controller.
        GenericDialogFragment fragment = new GenericDialogFragment();
        fragment.setDialogHandler(this);
        fragment.show(activity.getFragmentManager(), "app-reset-dialog");
    }

    /**
     * Reset the app, resets the Secure Object and removes all currently
     * paired tokens.
     */
    private void resetApp() {
        // remove all tokens
        dataManager.reset();
        // Tokens are cleared before the keys, so a keystore failure below still leaves no tokens
        // behind.
        Tokens.getInstance().reset();

        // remove securely stored keys
        try {
            KeystoreProviderHelper keystoreHelper = new KeystoreProviderHelper(activity);
            keystoreHelper.deleteBindingKeys();
            keystoreHelper.deleteBiometricsKeys();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            // Keystore errors are only printed. The reset goes on and clears the preferences
            // anyway.
            e.printStackTrace();
        }

        // clean system preferences
        SharedPreferences systemPrefs = activity.getSharedPreferences("System", Context.MODE_PRIVATE);
        SharedPreferences.Editor systemPrefEditor = systemPrefs.edit();
        systemPrefEditor.clear();
        // apply() writes to disk asynchronously, but the cleared values are visible in memory
        // immediately.
        systemPrefEditor.apply();

        // clean preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();

        // This runs after both clears, so they cannot remove the flag. It is left as an explicit
        // false.
        Preference.setBooleanPreference(activity, "biometryOffered", false);

        Utils.popup(activity, R.string.settings_password_removed);

        // restart main activity (and clear back entries)
        Intent intent = intentFactory.create(activity, MainActivity.class);
        // CLEAR_TOP removes activities stacked above an existing MainActivity, so Back does not
        // return to screens shown before the reset.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Reset the app, resets the Secure Object and removes all currently
     * paired tokens.
     */

    public void resetAppOnly() {
        // remove all tokens
        dataManager.reset();
        // These are the same steps as resetApp, but without the popup and the restart of
        // MainActivity.
        Tokens.getInstance().reset();

        // remove securely stored keys
        try {
            KeystoreProviderHelper keystoreHelper = new KeystoreProviderHelper(activity);
            keystoreHelper.deleteBindingKeys();
            keystoreHelper.deleteBiometricsKeys();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }

        // clean system preferences
        SharedPreferences systemPrefs = activity.getSharedPreferences("System", Context.MODE_PRIVATE);
        SharedPreferences.Editor systemPrefEditor = systemPrefs.edit();
        systemPrefEditor.clear();
        systemPrefEditor.apply();

        // clean preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();

        Preference.setBooleanPreference(activity, "biometryOffered", false);
    }
}
