/*
 * Builds the app's settings screen from the preferences XML and wires its entries: password
 * change, imprint, license, reset and a biometrics switch. Turning the switch on opens an
 * EnterPasswordDialogFragment with this fragment as its handler. On a correct password,
 * handlePositive gives the password and a BiometricPrompt to BiometricsHelper, and the prompt's
 * AuthenticationCallback later sets the switch on or off. Because those callbacks run on a
 * background executor, every later switch change goes through setBiometrySwitch, which posts to
 * the UI thread. When the secure object is not enabled, the entries that need it are shown
 * disabled.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;
import android.widget.ListView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import de.telvavex.secureobject.TkType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.ContentActivity;
import org.zenritro.authenticator.controllers.OptionsController;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.utils.BiometricsHelper;
import org.zenritro.authenticator.utils.Utils;

public final class OptionsFragment extends PreferenceFragment implements EnterPasswordDialogHandler {

    /**
     * Built once in the constructor and used by addListener to turn a route name into navigation.
     */
    private final Routes routes;

    /**
     * Set in onCreate; every listener and biometric callback uses it, so none of them may run
     * before onCreate.
     */
    private Activity activity;
    private BiometricsHelper biometricsHelper;
    /**
     * Can be null if the XML has no "biometrics" key, which is why setChecked and setEnabled on it
     * are null-checked.
     */
    private SwitchPreference useBiometrics;


    /**
     * A public no-argument constructor lets the framework recreate the fragment; the Routes
     * instance is created here.
     */
    public OptionsFragment() {
        this.routes = new Routes(new IntentFactory());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        biometricsHelper = new BiometricsHelper(activity);

        // Must run before any findPreference call, since those lookups search the hierarchy this
        // inflates.
        addPreferencesFromResource(R.xml.preferences);

        Preference passwordChange = getPreferenceManager().findPreference("password_change");
        Preference imprint = getPreferenceManager().findPreference("imprint");
        Preference license = getPreferenceManager().findPreference("license");
        Preference reset = getPreferenceManager().findPreference("reset");
        useBiometrics = (SwitchPreference) getPreferenceManager().findPreference("biometrics");

        // Only the token stored under 0L is checked; when it is a push token, the QR-TAN entry is
        // removed and true is passed as the default for the autotan key.
        if (isSinglePushToken()) {
            Preference qrtan = getPreferenceManager().findPreference("qrtan");
            getPreferenceScreen().removePreference(qrtan);

            org.zenritro.authenticator.utils.Preference.setBooleanDefaultPreference(activity,
                    activity.getString(R.string.pref_key_autotan), true);
        }

        addListener(passwordChange, "PasswordChangeActivity");
        addImprintListener(imprint);
        addLicenseListener(license);

        // Each tap builds a new OptionsController over the shared DataManager and resets through
        // it; returning true marks the click as handled.
        reset.setOnPreferenceClickListener(v -> {
                    OptionsController optionsController = new OptionsController(activity, DataManager.getInstance(), new IntentFactory());
                    optionsController.resetAll();

                    return true;
                }
        );

        BiometricManager biometricManager = BiometricManager.from(getContext());
        // Availability is read once here; onResume does not read it again, so the switch state
        // reflects the moment the screen was created.
        int canAuthenticate = biometricManager.canAuthenticate();

        // Below API M no listener is set and the switch is only forced off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Handler for Biometrics upon change preference
            boolean isEnabled = getResources().getBoolean(R.bool.enable_biometrics);
            // With the enable_biometrics resource false, no listener is set and nothing is
            // disabled, but the switch still ends up unchecked because isEnabled is part of the
            // expression further down.
            if (isEnabled) {
                if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
                    // Activate the change listener only if biometric authentication is available
                    Preference.OnPreferenceChangeListener preferenceChangeListenerForBiometrics = (preference, newValue) -> {
                        boolean result = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Turning on only opens the password dialog; the switch shows on right
                            // away and is set back to false by handleNegative, handlePositive or
                            // the prompt callback if enrolment does not complete.
                            final boolean useBioMetricsValue = (boolean) newValue;
                            if (useBioMetricsValue) {
                                // Open confirmDialog for providing the password to the usage of hashed password via Biometrics
                                EnterPasswordDialogFragment enterPasswordDialogFragment =
                                        new EnterPasswordDialogFragment();
                                enterPasswordDialogFragment.setDialogHandler(OptionsFragment.this);
                                enterPasswordDialogFragment.show(activity.getFragmentManager(), EnterPasswordDialogFragment.TAG);
                            } else {
                                // Turning off needs no password and takes effect at once.
                                biometricsHelper.disableBiometrics();
                                Utils.showToast(activity, R.string.biometrics_disabled_successful_text);
                            }
                            // Returning true lets the preference store the new value; false would
                            // leave the switch unchanged.
                            result = true;
                        }
                        return result;
                    };
                    // Set the Listener for specific preference objects
                    useBiometrics.setOnPreferenceChangeListener(preferenceChangeListenerForBiometrics);
                } else {
                    // Ensure that the use of Biometrics is disabled
                    biometricsHelper.disableBiometrics();
                }
            }

            // Set Biometrics Switch according to the enrollment state of Biometrics
            boolean useBiometricsWithPassword = isEnabled && BiometricsHelper.isBiometricsEnabled(activity)
                    && (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS);
            // All three conditions must hold to show it checked; for example, the resource true
            // and the helper reporting enabled, but canAuthenticate not BIOMETRIC_SUCCESS, gives
            // unchecked.
            if (useBiometrics != null) {
                useBiometrics.setChecked(useBiometricsWithPassword);
            }
        } else {
            if (useBiometrics != null) {
                useBiometrics.setChecked(false);
            }
        }

        // Disables password change, reset, autotan, expert and biometrics; the autotan, expert and
        // biometrics entries are null-checked, and the autotan one may already be gone from the
        // screen.
        if (!DataManager.getInstance().isSecureObjectEnabled()) {
            passwordChange.setEnabled(false);
            reset.setEnabled(false);
            Preference separateTanEntry = getPreferenceManager().findPreference(
                    activity.getString(R.string.pref_key_autotan));

            Preference expertEntry = getPreferenceManager().findPreference(
                    activity.getString(R.string.pref_key_expert));

            if (separateTanEntry != null) {
                separateTanEntry.setEnabled(false);
            }

            if (expertEntry != null) {
                expertEntry.setEnabled(false);
            }
            if (useBiometrics != null) {
                useBiometrics.setEnabled(false);
            }
        }
    }

    /**
     * Called by the password dialog's confirm button. Only a password that DataManager verifies
     * reaches the helper, which receives the prompt and the password; enrolment then finishes in
     * the callback. A KeyPermanentlyInvalidatedException or a wrong password turns the switch off
     * and shows a toast.
     */
    @Override
    public void handlePositive(String oldPassword) {
        if (DataManager.getInstance().verifyPassword(oldPassword)) {
            BiometricPrompt.PromptInfo promptInfo = biometricsHelper.getPromptInfoToActivate();
            BiometricPrompt biometricPrompt = createBiometricPrompt();
            try {
                biometricsHelper.setHashPasswordViaBiometrics(biometricPrompt, promptInfo, oldPassword);
            } catch (KeyPermanentlyInvalidatedException e) {
                e.printStackTrace();
                setBiometrySwitch(false);
                Utils.showToast(activity, R.string.biometrics_enrollment_failed_text);
            }
        } else {
            setBiometrySwitch(false);
            Utils.showToast(activity, R.string.enter_password_wrong_message);
        }
    }

    /**
     * Cancelling the password dialog undoes the switch flip and disables biometrics.
     */
    @Override
    public void handleNegative() {
        setBiometrySwitch(false);
        biometricsHelper.disableBiometrics();
        Utils.showToast(activity, R.string.biometrics_enrollment_canceled_text);
    }


    /**
     * A new single-thread executor is made for each prompt, and the callbacks run on it rather
     * than on the UI thread; the cast requires the host activity to be a FragmentActivity.
     */
    private BiometricPrompt createBiometricPrompt() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        //Creating a prompt for using the BioMetric Settings
        return new BiometricPrompt((FragmentActivity) activity,
                executor, getAuthenticationCallback());
    }
    /**
     * Callback which indicate the results of the enrollment
     *
     * @return AuthenticationCallback
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        // Each path ends with setBiometrySwitch, so the switch follows the enrolment result.
        return new BiometricPrompt.AuthenticationCallback() {
            //onAuthenticationError is called when a fatal error occurs
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Biometrics were not enabled, so the switch goes off on every error. The cancel
                // button gets its own message.
                setBiometrySwitch(false);
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    biometricsHelper.disableBiometrics();
                    Utils.showToast(activity, R.string.biometrics_enrollment_canceled_text);
                } else {
                    Utils.showToast(activity, R.string.biometrics_enrollment_failed_text);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                setBiometrySwitch(false);
            }

            //onAuthenticationSucceeded is called when a biometric is recognized
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // The helper is told to enable biometrics for the password before the switch is
                // shown on.
                super.onAuthenticationSucceeded(result);
                biometricsHelper.enableBiometricsForPassword();
                setBiometrySwitch(true);
                Utils.showToast(activity, R.string.biometrics_enrollment_successful_text);
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list view exists only once the view is created, so removing the divider cannot be
        // done in onCreate.
        final View view = super.getView();
        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(null);
    }

    @Override
    public void onResume() {
        // Adds nothing to the base behaviour; biometric availability is not checked again here.
        super.onResume();
    }

    private void addListener(Preference preference, final String routeName) {
        // The route name is read at click time by routes.navigateTo with the cached activity.
        preference.setOnPreferenceClickListener(v -> {
                    routes.navigateTo(activity, routeName);
                    return true;
                }
        );
    }

    /**
     * When the app_brand string equals the literal checked here, the imprint_file string is opened
     * as a URI, with title 0; otherwise it is prefixed with the asset path and shown with
     * imprint_title.
     */
    private void addImprintListener(Preference preference) {
        // Set click listener to start html for other apps.
        if (getResources().getString(R.string.app_brand).equals("1822")) {
            preference.setOnPreferenceClickListener(v -> {
                        startActivity(getResources().getString(R.string.imprint_file), 0);
                        return true;
                    }
            );
        } else {
            preference.setOnPreferenceClickListener(v -> {
                        startActivity("file:///android_asset/" + getResources().getString(R.string.imprint_file),
                                R.string.imprint_title);
                        return true;
                    }
            );
        }
    }

    /**
     * Same branching as addImprintListener, using license_file and license_title.
     */
    private void addLicenseListener(Preference preference) {
        // Set click listener to start html for other apps.
        if (getResources().getString(R.string.app_brand).equals("1822")) {
            preference.setOnPreferenceClickListener(v -> {
                        startActivity(getResources().getString(R.string.license_file), 0);
                        return true;
                    }
            );
        } else {
            preference.setOnPreferenceClickListener(v -> {
                        String licenseUrl = "file:///android_asset/" + getResources().getString(R.string.license_file);
                        int licenseTitle = R.string.license_title;
                        startActivity(licenseUrl, licenseTitle);
                        return true;
                    }
            );
        }
    }

    /**
     * The brand test matches the one in the listeners, so the title 0 passed in the brand branch
     * never reaches getString. Otherwise ContentActivity receives the file URL under "HTML" and
     * the title text under "TITLE".
     */
    private void startActivity(String data, int title) {
        // Start any web page as activity.
        if (getResources().getString(R.string.app_brand).equals("1822")) {
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(data)));
        } else {
            Intent intent = new Intent(activity, ContentActivity.class);
            intent.putExtra("HTML", data);
            intent.putExtra("TITLE", getString(title));
            activity.startActivity(intent);
        }
    }

    /**
     * Looks the preference up again and posts the change to the UI thread, because the biometric
     * callbacks call this from the executor thread.
     */
    private void setBiometrySwitch(boolean isChecked) {
        SwitchPreference preference = (SwitchPreference) getPreferenceManager().findPreference("biometrics");
        activity.runOnUiThread(() -> preference.setChecked(isChecked));
    }

    /**
     * Only the token keyed 0L is checked; no token there gives false.
     */
    private boolean isSinglePushToken() {
        // check whether we have a single push token
        if (Tokens.getInstance().get(0L) != null) {
            // verify the token type
            TkType type = Tokens.getInstance().get(0L).getType();
            return TkType.PUSHTK.equals(type);
        }

        return false;
    }

}
