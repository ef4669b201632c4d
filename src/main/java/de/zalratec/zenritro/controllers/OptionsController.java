/*
 * Handles the settings screen's full reset. resetAll shows a confirmation dialog with this
 * controller as its handler, and only the positive answer runs resetApp, which clears token data,
 * keystore keys and both preference stores, then returns to MainActivity. The negative answer
 * changes nothing.
 */
package de.zalratec.zenritro.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.activities.Fragments.DialogHandler;
import de.zalratec.zenritro.activities.Fragments.GenericDialogFragment;
import de.zalratec.zenritro.activities.MainActivity;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.KeystoreProviderHelper;
import de.zalratec.zenritro.utils.Preference;
import de.zalratec.zenritro.utils.Utils;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class OptionsController implements DialogHandler {
    private Activity activity;
    private DataManager dataManager;
    private IntentFactory intentFactory;

    public OptionsController(Activity activity,
                             DataManager dataManager,
                             IntentFactory intentFactory) {

        // The data manager is bound to this activity at construction, before any reset can run.
        dataManager.setContext(activity);

        this.activity = activity;
        this.dataManager = dataManager;
        this.intentFactory = intentFactory;
    }

    public void resetAll() {
        GenericDialogFragment dialog = new GenericDialogFragment();
        dialog.setDialogHandler(this);
        dialog.show(activity.getFragmentManager(), activity.getString(R.string.dialog_reset));
    }

    @Override
    public int getMessage() {
        // The same string resource is used as the dialog's tag in resetAll.
        return R.string.dialog_reset;
    }

    @Override
    public void handlePositive() {
        resetApp();
    }

    @Override
    public void handleNegative() {

    }

    /**
     * Stored data and the Tokens singleton are cleared first; a keystore failure is only printed,
     * so preferences are still cleared and the restart still happens.
     */
    private void resetApp() {
            dataManager.reset();
            Tokens.getInstance().reset();

            try {
                KeystoreProviderHelper keystoreProviderHelper = new KeystoreProviderHelper(activity);
                keystoreProviderHelper.deleteBindingKeys();
                keystoreProviderHelper.deleteFingerprintKeys();
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                e.printStackTrace();
            }

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
            // Both the private "System" store and the default preference store are emptied; apply
            // writes the change asynchronously.
            prefs= activity.getSharedPreferences("System", Activity.MODE_PRIVATE);
            editor = prefs.edit();
            editor.clear();
            editor.apply();

            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            editor = prefs.edit();
            editor.clear();
            editor.apply();

            // Written after both clears, so the clears cannot remove it and the flag reads false
            // afterwards.
            Preference.setBooleanPreference(activity, "FINGERPRINT_OFFERED", false);

            Utils.popup(activity, R.string.settings_password_removed);

            Intent intent = intentFactory.create(activity, MainActivity.class);
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it are finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
    }
}
