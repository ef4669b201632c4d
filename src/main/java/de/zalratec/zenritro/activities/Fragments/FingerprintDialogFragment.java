/*
 * Drives a sign-in and fingerprint-setup dialog. Its current Stage decides which views show, what
 * the second button does and whether fingerprint listening runs. The host must call
 * setFingerprintHelper before the view is created, then may use setStage and setPassword to pick
 * the starting stage and any password already known. updateStage lays out each stage and, for the
 * fingerprint stages, builds a cipher-backed CryptoObject from the keystore provider. onSuccess
 * then stores the held password under an encrypt cipher, or retrieves stored credentials with a
 * decrypt cipher and opens the DataManager with them. Typed passwords go through verifyPassword,
 * and returns from lockscreen or enrollment settings go through onActivityResult to the
 * fingerprint helper.
 */
package de.zalratec.zenritro.activities.Fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.FingerprintHelper;
import de.zalratec.zenritro.utils.FingerprintUiHelper;
import de.zalratec.zenritro.utils.KeystoreProviderHelper;
import de.zalratec.zenritro.utils.Preference;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

/**
 * A dialog which uses fingerprint APIs to authenticate the user, and falls back to password
 * authentication if fingerprint is not available.
 */
public class FingerprintDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener, FingerprintUiHelper.Callback {

    public static final String TAG = FingerprintDialogFragment.class.getName();

    private Button cancelButton;
    private Button secondDialogButton;
    private View fingerprintContent;
    private View backupContent;

    private EditText password;
    private TextView passwordDescriptionTextView;
    private TextView newFingerprintEnrolledTextView;
    private CheckBox useFingerprintFutureCheckBox;
    private TextView fingerprintDescriptionTextView;
    private TextView fingerprintStatusTextView;
    private ImageView fingerprintIcon;

    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintUiHelper fingerprintUiHelper;
    private FingerprintHelper fingerprintHelper;
    /**
     * Created in setFingerprintHelper and used once in onCreateView; it stays null until that
     * setter runs.
     */
    FingerprintUiHelper.FingerprintUiHelperBuilder fingerprintUiHelperBuilder;
    InputMethodManager inputMethodManager;
    private KeystoreProviderHelper keystoreProvider;
    /**
     * Holds the verified password between verifyPassword and onSuccess, so CONFIRM_FINGERPRINT can
     * store it under the fingerprint key; it is set back to null once the store succeeds.
     */
    private String passwordForHashing;
    /**
     * Cipher mode of the current cryptoObject, changed only when setCryptoObject succeeds, and
     * passed along to startListening.
     */
    private int mode;
    /**
     * Starts at NONE, which neither updateStage nor the second button handles, so nothing is laid
     * out for a stage until a real one is set.
     */
    private Stage stage = Stage.NONE;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the two
     * settings screens apart, and any other code dismisses the dialog.
     */
    public static final int LOCKSCREEN_RESULT = 42;
    public static final int FINGERPRINT_RESULT = 171;

    /**
     * Posted by askPassword 500 ms after the password field takes focus, so the keyboard is
     * requested once the field is focused.
     */
    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(password, 0);
        }
    };

    /**
     * Posted 500 ms after a correct password when moving on to CONFIRM_FINGERPRINT, where no
     * typing is needed.
     */
    private final Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is retained across configuration changes, so stage, cryptoObject
        // and passwordForHashing survive activity recreation.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // Back presses and outside touches don't close the dialog; only the explicit dismiss()
        // calls do.
        setCancelable(false);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            keystoreProvider = new KeystoreProviderHelper(getActivity());
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.sign_in));

        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        // Cancel always just dismisses, whatever label a stage gives it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        secondDialogButton = (Button) v.findViewById(R.id.second_dialog_button);
        secondDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The action depends on the stage. FINGERPRINT and SUCCESS dismiss; PASSWORD and
                // NEW_FINGERPRINT_ENROLLED check the typed password; the two OFFER_ setup stages
                // open system settings; OFFER_FINGERPRINT hands off to the helper.
                // CONFIRM_FINGERPRINT and NONE do nothing.
                switch (stage) {
                    case FINGERPRINT:
                        dismiss();
                        break;
                    case NEW_FINGERPRINT_ENROLLED:
                    case PASSWORD:
                        verifyPassword();
                        break;
                    case OFFER_LOCKSCREEN:
                        // The result returns through onActivityResult with LOCKSCREEN_RESULT,
                        // where the device state is checked again.
                        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                        startActivityForResult(intent, LOCKSCREEN_RESULT);
                        break;
                    case OFFER_FINGERPRINT_ENROLLMENT:
                        intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        startActivityForResult(intent, FINGERPRINT_RESULT);
                        break;
                    case OFFER_FINGERPRINT:
                        // Passes true when no password is held (null or empty) and false
                        // otherwise; the helper decides what that flag does.
                        fingerprintHelper.offerFingerprint(
                                (passwordForHashing == null || passwordForHashing.equals(""))
                        );
                        break;
                    case SUCCESS:
                        dismiss();
                        break;
                }
            }
        });

        fingerprintContent = v.findViewById(R.id.fingerprint_container);
        backupContent = v.findViewById(R.id.backup_container);
        password = (EditText) v.findViewById(R.id.password);
        password.setOnEditorActionListener(this);
        passwordDescriptionTextView = (TextView) v.findViewById(R.id.password_description);
        useFingerprintFutureCheckBox = (CheckBox)
                v.findViewById(R.id.use_fingerprint_in_future_check);
        newFingerprintEnrolledTextView = (TextView)
                v.findViewById(R.id.new_fingerprint_enrolled_description);
        fingerprintStatusTextView = (TextView) v.findViewById(R.id.fingerprint_status);
        fingerprintIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);
        fingerprintDescriptionTextView = (TextView) v.findViewById(R.id.fingerprint_description);

        // Needs fingerprintUiHelperBuilder, so setFingerprintHelper must already have been called;
        // this fragment is the helper's Callback and receives onSuccess and onError.
        fingerprintUiHelper = fingerprintUiHelperBuilder.build(
                fingerprintIcon, fingerprintStatusTextView, this);
        
        // Lays out the preset stage. In FINGERPRINT this also builds the decrypt CryptoObject, and
        // may switch to NEW_FINGERPRINT_ENROLLED if the key was invalidated.
        updateStage();

        // If fingerprint authentication is not available, close the dialog.
        if (!fingerprintUiHelper.isFingerprintAuthAvailable() &&
                stage == Stage.FINGERPRINT) {
            // Reached only if updateStage left the stage at FINGERPRINT; a switch to
            // NEW_FINGERPRINT_ENROLLED keeps the dialog open for the password.
            dismiss();
        }
        return v;
    }

    /**
     * Listening restarts on each resume with the cryptoObject and mode from the last successful
     * setCryptoObject, paired with stopListening in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Listen for fingerprints only while signing in or confirming a new fingerprint
        if (stage == Stage.FINGERPRINT ||
                stage == Stage.CONFIRM_FINGERPRINT)
            fingerprintUiHelper.startListening(cryptoObject, mode);
    }

    /**
     * Only stores the stage; within this class every change is followed by updateStage, which
     * refreshes the views.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return this.stage;
    }

    /**
     * Stops listening whenever the fragment leaves the foreground, including while a settings
     * screen started from here is open.
     */
    @Override
    public void onPause() {
        super.onPause();
        fingerprintUiHelper.stopListening();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Called after the user returns from lockscreen setup or fingerprint enrollment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored. Whether setup worked is judged by checking the device again, so a
        // cancelled setup closes the dialog.
        if (requestCode == LOCKSCREEN_RESULT) {
            if (fingerprintHelper.hasSecureLockscreen()) {
                fingerprintHelper.lockscreenSecured();
            } else {
                dismiss();
            }
        } else if (requestCode == FINGERPRINT_RESULT) {
            if (fingerprintHelper.isFingerprintReady()) {
                fingerprintHelper.fingerprintEnrolled();
            } else {
                dismiss();
            }

        } else {
            dismiss();
        }
    }

    /**
     * Ignores the mode argument and returns whatever setCryptoObject last built, which is null if
     * it has never succeeded.
     */
    @Override
    public FingerprintManager.CryptoObject getCryptoObject(int mode) {
        return cryptoObject;
    }

    /**
     * Sets the crypto object for this authentication session. Returns false if
     * the fingerprint cannot be used anymore (e.g. when a new fingerprint has
     * been added)
     */
    public boolean setCryptoObject(int mode) {
        // A false return leaves the earlier cryptoObject and mode in place, because both are
        // assigned only after the cipher is obtained.
        try {
            Cipher cipher = keystoreProvider.getFingerprintCipher(mode);
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            this.mode = mode;
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        }
    }

    /**
     * Show keyboard and ask for password
     */
    private void askPassword() {
        // Fingerprint listening is stopped because this stage takes a password instead.
        fingerprintUiHelper.stopListening();
        password.requestFocus();
        password.postDelayed(showKeyboardRunnable, 500);
    }

    /**
     * Generate a key for enrolling fingerprint
     */
    private void enroll() {
        // Creates the key only if it is missing. Before CONFIRM_FINGERPRINT, verifyPassword has
        // already generated a fresh one, so here it normally finds that key.
        if (!keystoreProvider.hasKey("FINGERPRINT_KEY")) {
            keystoreProvider.generateFingerprintKey();
        }
    }

    /**
     * Verifies the DM password for fingerprint enrollment. Next step if successful is to enroll a
     * new fingerprint. Otherwise give up and close this dialog.
     */
    private void verifyPassword() {
        // The field is cleared on both success and failure, so a wrong entry leaves nothing to
        // retry with.
        String password = this.password.getText().toString();

        // A password counts as correct only if DataManager can open its secure object with it.
        if (DataManager.getInstance().openSecureObject(password)) {
            // Kept for onSuccess, which stores it under the fingerprint key once
            // CONFIRM_FINGERPRINT succeeds.
            this.passwordForHashing = password;
            this.password.setText("");

            if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
                if (useFingerprintFutureCheckBox.isChecked()) {

                    // Generate a new key and ask the user to confirm the fingerprint
                    keystoreProvider.generateFingerprintKey();
                    this.password.postDelayed(hideKeyboardRunnable, 500);
                    // updateStage now runs enroll(), builds an encrypt CryptoObject and starts
                    // listening for the confirming fingerprint.
                    stage = Stage.CONFIRM_FINGERPRINT;
                    updateStage();

                } else {

                    // Discard use of fingerprint
                    fingerprintHelper.disableFingerprint();
                    // Records the opt-out by turning off the fingerprint sign-in preference.
                    Preference.setBooleanDefaultPreference(getActivity(),
                            R.string.use_fingerprint_to_authenticate_key, false);
                    dismiss();
                }

            } else {
                // Plain PASSWORD sign-in closes the dialog, lets the helper offer fingerprint with
                // false (a password is now held, matching the button's flag) and turns the
                // preference off.
                dismiss();
                fingerprintHelper.offerFingerprint(false);
                Preference.setBooleanDefaultPreference(getActivity(),
                        R.string.use_fingerprint_to_authenticate_key, false);
            }

            // Close dialog if password doesn't match
        } else {
            this.password.setText("");
            dismiss();
        }
    }

    /**
     * Updates the dialog's views to match its current stage.
     */
    public void updateStage() {

        // Resources are used only to convert 10 dp to pixels for the three OFFER_ stages.
        Resources r = getResources();

        // Each case sets the title, both buttons, which container shows (fingerprintContent or
        // backupContent) and the icon width. FINGERPRINT and CONFIRM_FINGERPRINT may recurse with
        // NEW_FINGERPRINT_ENROLLED, and the recursion ends because that stage never recurses.
        switch (stage) {

            case FINGERPRINT:

                getDialog().setTitle(getString(R.string.sign_in));

                cancelButton.setText(R.string.cancel);
                cancelButton.setVisibility(View.VISIBLE);
                secondDialogButton.setText(R.string.use_password);
                secondDialogButton.setVisibility(View.VISIBLE);
                fingerprintContent.setVisibility(View.VISIBLE);

                fingerprintIcon.setVisibility(View.VISIBLE);
                // The layout params are changed in place, so requestLayout is needed for the new
                // width to take effect.
                fingerprintIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                fingerprintIcon.requestLayout();

                backupContent.setVisibility(View.GONE);
                // Go to backup stage if key has changed
                if (!setCryptoObject(Cipher.DECRYPT_MODE)) {
                    // Falls back to the password layout; onResume then won't listen, since it
                    // listens only in FINGERPRINT or CONFIRM_FINGERPRINT.
                    setStage(Stage.NEW_FINGERPRINT_ENROLLED);
                    updateStage();
                }
                break;

            // NEW_FINGERPRINT_ENROLLED shares the PASSWORD layout and only adds the enrollment
            // text and checkbox.
            case NEW_FINGERPRINT_ENROLLED:

            case PASSWORD:

                getDialog().setTitle(getString(R.string.sign_in));

                cancelButton.setText(R.string.cancel);
                cancelButton.setVisibility(View.VISIBLE);
                secondDialogButton.setText(R.string.ok);
                secondDialogButton.setVisibility(View.VISIBLE);
                fingerprintContent.setVisibility(View.GONE);

                fingerprintIcon.setVisibility(View.VISIBLE);
                fingerprintIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                fingerprintIcon.requestLayout();

                backupContent.setVisibility(View.VISIBLE);

                // Show enroll hint (reasoning, recommendation to enroll) and ask for password
                if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {

                    // These views are only ever made visible here; in PASSWORD they keep whatever
                    // visibility they already have.
                    passwordDescriptionTextView.setVisibility(View.GONE);
                    newFingerprintEnrolledTextView.setVisibility(View.VISIBLE);
                    useFingerprintFutureCheckBox.setVisibility(View.VISIBLE);
                }

                // Ask for password
                askPassword();

                break;

            // The three OFFER_ stages use the fingerprint container as a text panel. The icon is
            // hidden but kept 10 dp wide, and the second button starts that stage's action.
            case OFFER_LOCKSCREEN:

                getDialog().setTitle(getString(R.string.fingerprint_support));
                cancelButton.setText(R.string.skip);
                cancelButton.setVisibility(View.VISIBLE);
                fingerprintDescriptionTextView.setText(R.string.lockscreen_reasoning_title);
                fingerprintStatusTextView.setText(R.string.lockscreen_reasoning);
                secondDialogButton.setText(R.string.setup_lockscreen);
                secondDialogButton.setVisibility(View.VISIBLE);

                fingerprintContent.setVisibility(View.VISIBLE);
                fingerprintIcon.setVisibility(View.INVISIBLE);
                // 10 dp is scaled by the screen density and truncated to an int; for example,
                // density 2.0 gives 20 px.
                fingerprintIcon.getLayoutParams().width = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
                fingerprintIcon.requestLayout();

                backupContent.setVisibility(View.GONE);
                break;

            case OFFER_FINGERPRINT_ENROLLMENT:

                getDialog().setTitle(getString(R.string.fingerprint_support));
                cancelButton.setText(R.string.skip);
                cancelButton.setVisibility(View.VISIBLE);
                fingerprintDescriptionTextView.setText(R.string.fingerprint_reasoning_title);
                fingerprintStatusTextView.setText(R.string.fingerprint_reasoning);
                secondDialogButton.setText(R.string.enroll_fingerprint);
                secondDialogButton.setVisibility(View.VISIBLE);

                fingerprintContent.setVisibility(View.VISIBLE);
                fingerprintIcon.setVisibility(View.INVISIBLE);
                fingerprintIcon.getLayoutParams().width = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
                fingerprintIcon.requestLayout();

                backupContent.setVisibility(View.GONE);
                break;

            case OFFER_FINGERPRINT:

                getDialog().setTitle(getString(R.string.fingerprint_support));
                // Only the label changes; the cancel button still just dismisses.
                cancelButton.setText(R.string.use_password);
                cancelButton.setVisibility(View.VISIBLE);
                fingerprintDescriptionTextView.setText(R.string.offer_fingerprint_title);
                fingerprintStatusTextView.setText(R.string.offer_fingerprint);
                secondDialogButton.setText(R.string.use_fingerprint);
                secondDialogButton.setVisibility(View.VISIBLE);

                fingerprintContent.setVisibility(View.VISIBLE);
                fingerprintIcon.setVisibility(View.INVISIBLE);
                fingerprintIcon.getLayoutParams().width = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
                fingerprintIcon.requestLayout();

                backupContent.setVisibility(View.GONE);
                break;

            case SUCCESS:

                // Cancel is INVISIBLE (its space is kept), so OK, which dismisses, is the only way
                // out.
                getDialog().setTitle(getString(R.string.fingerprint_support));
                cancelButton.setText(R.string.skip);
                cancelButton.setVisibility(View.INVISIBLE);
                fingerprintDescriptionTextView.setText(R.string.fingerprint_success_title);
                fingerprintStatusTextView.setText(R.string.fingerprint_success);
                secondDialogButton.setText(R.string.ok);
                secondDialogButton.setVisibility(View.VISIBLE);

                fingerprintContent.setVisibility(View.VISIBLE);
                fingerprintIcon.setVisibility(View.VISIBLE);
                fingerprintIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                fingerprintIcon.requestLayout();

                backupContent.setVisibility(View.GONE);
                break;

            case CONFIRM_FINGERPRINT:

                // The second button is hidden, so the dialog waits for a fingerprint or cancel.
                getDialog().setTitle(getString(R.string.fingerprint_support));
                cancelButton.setText(R.string.cancel);
                cancelButton.setVisibility(View.VISIBLE);
                fingerprintDescriptionTextView.setText(R.string.confirm_fingerprint_title);
                fingerprintStatusTextView.setText(R.string.confirm_fingerprint);
                secondDialogButton.setText(R.string.use_fingerprint);
                secondDialogButton.setVisibility(View.INVISIBLE);

                fingerprintContent.setVisibility(View.VISIBLE);
                fingerprintIcon.setVisibility(View.VISIBLE);
                fingerprintIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                fingerprintIcon.requestLayout();

                backupContent.setVisibility(View.GONE);

                // Generate a key for enrolling fingerprint
                enroll();

                // Set encryption mode and authorize cipher
                if (setCryptoObject(Cipher.ENCRYPT_MODE))
                    fingerprintUiHelper.startListening(cryptoObject, mode);
                else { // Problem with new key, start from the beginning
                    // Goes back to asking for the password; a correct one with the checkbox ticked
                    // generates a fresh key and returns here.
                    setStage(Stage.NEW_FINGERPRINT_ENROLLED);
                    updateStage();
                }
                break;

        }
    }

    /**
     * The keyboard's Go action submits the password like the OK button; any other action returns
     * false and is left to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            verifyPassword();
            return true;
        }
        return false;
    }

    /**
     * Helper callback after an accepted fingerprint. The cipher in cryptoObject is now authorized,
     * and its mode matches the stage: encrypt in CONFIRM_FINGERPRINT, decrypt in FINGERPRINT.
     */
    @Override
    public void onSuccess(FingerprintManager.AuthenticationResult result) {

        Cipher cipher = cryptoObject.getCipher();

        /**
         * Fingerprint has been confirmed, store credentials and go to main screen
         */
        if (stage == Stage.CONFIRM_FINGERPRINT) {

            // Store the password with the keystore provider
            if (keystoreProvider.storeCredentials(
                    cipher, passwordForHashing)) {

                // Discard password and enable use of fingerprint
                passwordForHashing = null;
                // Runs only if the store succeeds; otherwise nothing changes and the dialog stays
                // in CONFIRM_FINGERPRINT with the password still held.
                fingerprintHelper.fingerprintConfirmed();
                Preference.setBooleanDefaultPreference(getActivity(),
                        R.string.use_fingerprint_to_authenticate_key, true);
                Routes routes = new Routes(new IntentFactory());
                routes.navigateTo(getActivity(), "MainActivity");
                dismiss();
            }

        /**
         * Fingerprint was successful, load credentials
         */
        } else if (stage == Stage.FINGERPRINT){

            // Decrypts the stored credentials with the authorized cipher; null means none were
            // found for it.
            KeystoreProviderHelper.Credentials credentials =
                    keystoreProvider.retrieveCredentials(cipher);

            // No stored credentials for this fingerprint. Unregister fingerprint and close
            // dialog.
            if (credentials == null) {
                fingerprintHelper.disableFingerprint();
                dismiss();
                return;
            }

            // The push_token_url extra is read here only to decide whether to navigate;
            // goToMainActivity reads it again to pass it on.
            Activity activity = getActivity();
            String importURLString =
                    activity.getIntent().getStringExtra("push_token_url");

            // Try to load keystore with those old credentials
            if (DataManager.getInstance().openSecureObject(credentials.hash, credentials.mac)) {

                // Navigates only if the host activity has focus, is its task's root, or carries a
                // push_token_url, but the host activity is finished in every success case.
                if (activity.hasWindowFocus()     ||
                        activity.isTaskRoot()       ||
                        importURLString != null) {
                    goToMainActivity();
                }
                activity.finish();

            } else { // The keystore won't open
                // Only the dialog closes; the host activity stays open.
                dismiss();
            }
        }

    }

    /**
     * Forwards the host intent's push_token_url extra, which may be null, to MainActivity in a
     * bundle.
     */
    private void goToMainActivity() {

        Activity activity = getActivity();
        String importURLString =
                activity.getIntent().getStringExtra("push_token_url");

        // Pass on a push token URL, if any
        Bundle bundle = new Bundle();
        bundle.putString("push_token_url", importURLString);

        Routes routes = new Routes(new IntentFactory());
        routes.navigateTo(activity, "MainActivity", bundle);
    }

    @Override
    public void onError() {

    }

    /**
     * Must be called before onCreateView, which builds the UI helper from the builder created
     * here.
     */
    public void setFingerprintHelper(FingerprintHelper fingerprintHelper) {
        this.fingerprintHelper = fingerprintHelper;
        fingerprintUiHelperBuilder = new FingerprintUiHelper.FingerprintUiHelperBuilder(fingerprintHelper);
    }

    /**
     * NONE is the starting value, with no layout and no button action; every other stage has a
     * case in updateStage.
     */
    public enum Stage {
        NONE,
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        OFFER_LOCKSCREEN,
        OFFER_FINGERPRINT_ENROLLMENT,
        OFFER_FINGERPRINT,
        CONFIRM_FINGERPRINT,
        SUCCESS,
        PASSWORD
    }

    /**
     * Presets the held password; whether it is null or empty is what the OFFER_FINGERPRINT button
     * passes to the helper.
     */
    public void setPassword(String passwordForHashing) {
        this.passwordForHashing = passwordForHashing;
    }

    public String getPassword() {
        return this.passwordForHashing;
    }

}
