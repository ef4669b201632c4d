/*
 * Wraps biometric setup and unlock around KeystoreProviderHelper: it builds the prompt dialogs,
 * starts a BiometricPrompt bound to a keystore cipher, and then hands that authenticated cipher to
 * the keystore helper to encrypt credentials. Enabling takes two steps. First,
 * setHashPasswordViaBiometrics keeps the password and an encrypt cipher in public fields. Then
 * enableBiometricsForPassword, called after authentication succeeds, uses those fields and sets
 * the enabled flag. Static methods report whether the device and the app configuration allow
 * biometrics, and read or write the offered and enabled flags in preferences.
 */
package org.zenritro.authenticator.utils;

import android.app.Activity;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

import org.zenritro.authenticator.R;

/**
 * This class provides helper functions for using Biometrics
 * to hash passwords.
 */
public class BiometricsHelper {

    Activity activity;

    private KeystoreProviderHelper keystoreProvider;

    /**
     * Password and cipher are kept between starting the prompt and enableBiometricsForPassword;
     * both stay null until setHashPasswordViaBiometrics runs.
     */
    public String passwordForHashing;
    public Cipher cipher;

    /**
     * Keystore setup errors are printed and not rethrown to the caller.
     */
    public BiometricsHelper(Activity activity_) {
        activity = activity_;

        try {
            keystoreProvider = new KeystoreProviderHelper(activity);
            passwordForHashing = null;
            cipher = null;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /* For activating Biometrics */
    public BiometricPrompt.PromptInfo getPromptInfoToActivate() {
        // Create the prompt info for the BiometricPrompt
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.use_biometrics_to_authenticate))
                .setSubtitle(activity.getString(R.string.confirm_biometrics_subtitle))
                .setDescription(activity.getString(R.string.confirm_activate_biometrics_description))
                .setNegativeButtonText(activity.getString(R.string.confirm_biometrics_negative_button_text))
                .build();
    }

    /* For app unlocking */
    public BiometricPrompt.PromptInfo getPromptInfoToUnlock() {
        // Unlike the activation and password-change prompts, this negative button offers password
        // entry instead.
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.use_biometrics_to_authenticate))
                .setSubtitle(activity.getString(R.string.confirm_biometrics_subtitle))
                .setDescription(activity.getString(R.string.confirm_unlock_biometrics_description))
                .setNegativeButtonText(activity.getString(R.string.use_password))
                .build();
    }

    /**
     * Uses the same title and subtitle as the activation prompt; only the description differs, for
     * the password-change flow.
     */
    public BiometricPrompt.PromptInfo getPromptInfoToUpdatePassword() {
        // Create the prompt info for the BiometricPrompt
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.use_biometrics_to_authenticate))
                .setSubtitle(activity.getString(R.string.confirm_biometrics_subtitle))
                .setDescription(activity.getString(R.string.confirm_pw_change_biometrics_description))
                .setNegativeButtonText(activity.getString(R.string.confirm_biometrics_negative_button_text))
                .build();
    }


    /**
     * Creates the biometric AES key on first use, then starts the prompt with an encrypt-mode
     * cipher. It returns true as soon as the prompt is started, because BiometricPrompt reports
     * the user's answer later through its callback. A KeyPermanentlyInvalidatedException from the
     * keystore reaches the caller.
     */
    public boolean setHashPasswordViaBiometrics(androidx.biometric.BiometricPrompt biometricPrompt,final BiometricPrompt.PromptInfo promptInfo,String password) throws KeyPermanentlyInvalidatedException {

        if(!keystoreProvider.hasKey(KeystoreProviderHelper.BIOMETRICS_KEY_ALIAS)) {
            keystoreProvider.generateBiometricsKey();
        }

        // The key requires user authentication, so this cipher can only encrypt after the prompt
        // wrapped around it succeeds.
        cipher = keystoreProvider.getBiometricsCipher(javax.crypto.Cipher.ENCRYPT_MODE);
        passwordForHashing = password;

        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));

        return true;

    }

    /**
     * Succeeds only if an earlier setHashPasswordViaBiometrics left both fields set and
     * storeCredentials then encrypted the hash and MAC with the now-authenticated cipher; the
     * enabled flag is written only in that case.
     */
    public boolean enableBiometricsForPassword() {

        if(cipher != null && passwordForHashing != null && keystoreProvider.storeCredentials(cipher,passwordForHashing)) {
            Preference.setBooleanPreference(activity,Constants.SHARED_PREF_BIOMETRICS_ENABLED_KEY,true);
            return true;
        }


        return false;
    }

    public void disableBiometrics() {

        // The flag is cleared first, so biometrics count as off even if the keystore access below
        // fails; deletion removes the biometric key and its stored ciphertext and IV.
        Preference.setBooleanPreference(activity,Constants.SHARED_PREF_BIOMETRICS_ENABLED_KEY,false);

        // löschen aller biometrics spezifischer daten
        try {
            KeystoreProviderHelper helper = new KeystoreProviderHelper(activity);
            helper.deleteBiometricsKeys();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Starts unlock with a decrypt-mode cipher built from the IV that storeCredentials saved;
     * after authentication, the cipher field is what retrieveCredentials expects.
     */
    public void openSecureObjectViaBiometrics(androidx.biometric.BiometricPrompt biometricPrompt,final BiometricPrompt.PromptInfo promptInfo) throws Exception {

        cipher = keystoreProvider.getBiometricsCipher(javax.crypto.Cipher.DECRYPT_MODE);
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

    /*
     *
     * true if device supports biometrie and has sensors enrolled
     *
     */

    public static boolean biometricsIsSupported(Activity activity) {
        // All three must hold, checked in order: API level 23 or higher, a usable enrolled
        // biometric according to BiometricManager, and the enable_biometrics boolean resource set
        // to true.
        return BiometricsHelper.androidSupportsBiometrics() && canAuthenticateWithBiometrics(activity) && activity.getResources().getBoolean(R.bool.enable_biometrics);
    }

    public static boolean canAuthenticateWithBiometrics(Activity activity) {
        // hier wird die unterstuetzung fuer fingerprint biometrie abgefragt
        BiometricManager biometricManager = BiometricManager.from(activity);
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, gives
        // false.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;

    }

    public static boolean biometricsWereOffered(Activity activity) {
        return Preference.getBooleanPreference(activity,Constants.SHARED_PREF_BIOMETRICS_OFFERED_KEY);
    }

    public static void setBiometricsOffered(Activity activity,boolean value) {
        Preference.setBooleanPreference(activity,Constants.SHARED_PREF_BIOMETRICS_OFFERED_KEY,value);
    }

    public static boolean isBiometricsEnabled(Activity activity) {
        return Preference.getBooleanPreference(activity,Constants.SHARED_PREF_BIOMETRICS_ENABLED_KEY);
    }

    public static boolean androidSupportsBiometrics() {
        // The biometric key is built with KeyGenParameterSpec, which exists from API 23 (M).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
