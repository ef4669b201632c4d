/*
 * Lets the user replace the password that protects the app's secure data, either directly or
 * through a biometric prompt when biometrics are supported and enabled. onCreate attaches
 * PasswordStrengthHelper listeners to the new-password and confirmation fields. It adds the
 * old-password fragment only when the stored password is not the default. onButtonSetPassword
 * validates the input and opens a confirmation dialog, which calls back into handleChangePassword
 * or handleCancelChangePassword. handleChangePassword either changes the password through
 * PasswordController at once, or sets biometricsHelper and starts a BiometricPrompt whose success
 * callback does the change; that callback depends on biometricsHelper having been set first.
 */
package org.zenritro.authenticator.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.activities.Fragments.PasswordChangeDialogFragment;
import org.zenritro.authenticator.activities.Fragments.PasswordChangeDialogHandler;
import org.zenritro.authenticator.activities.Fragments.PasswordChangeFragment;
import org.zenritro.authenticator.controllers.PasswordController;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.utils.BiometricsHelper;
import org.zenritro.authenticator.utils.Password;
import org.zenritro.authenticator.utils.PasswordStrengthHelper;
import org.zenritro.authenticator.utils.Preference;
import org.zenritro.authenticator.utils.Utils;

public class PasswordChangeActivity extends BaseActivity implements PasswordChangeDialogHandler {
    /**
     * Used both for the old-password check in onButtonSetPassword and for the actual change in
     * both branches of the flow.
     */
    PasswordController passwordController;
    PasswordStrengthHelper passwordStrengthHelper;
    DataManager dataManager = DataManager.getInstance();

    /**
     * True only on API 23+ when both the enable_biometrics resource and the biometryEnabled
     * preference are true; the change flow itself asks BiometricsHelper instead.
     */
    boolean useBiometrics = false;
    /**
     * Assigned only on the biometric branch of handleChangePassword; the prompt's success callback
     * dereferences it, so the prompt must not be started before this is set.
     */
    private BiometricsHelper biometricsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        passwordController = new PasswordController(this);
        passwordStrengthHelper = new PasswordStrengthHelper(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_set_activity);
        // Points the shared DataManager singleton at this activity before isDefaultPassword is
        // queried below.
        dataManager.setContext(this);


        // With the default password no old-password fragment is added, so editTextOldPassword is
        // absent and getOldPassword falls back to the default_password string.
        if (dataManager.isDefaultPassword()) {
            // no old password needed for reset

        } else {
            // Create a new Fragment to be placed in the activity layout, unless we're being
            // restored from a previous state, which keeps the restored fragment
            if (savedInstanceState == null && findViewById(R.id.fragment_container) != null) {
                // The savedInstanceState check prevents a second fragment on recreation, since the
                // FragmentManager restores the existing one.
                PasswordChangeFragment changeFragment = new PasswordChangeFragment();
                // Add the Fragment to the activity's layout
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, changeFragment).commit();
            }
        }

        // BiometricPrompt-based unlocking needs API 23 (M); older devices always get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            useBiometrics = getResources().getBoolean(R.bool.enable_biometrics);
            useBiometrics = useBiometrics && Preference.getBooleanDefaultPreference(this, "biometryEnabled");
        } else {
            useBiometrics = false;
        }

        createTopToolbar(savedInstanceState, R.string.change_password_title, R.id.pw_set_toolbar_container,
                getIcons(false, false, false));

        // Resource flags decide whether the strength bar and the per-criterion hint and check
        // views are shown at all.
        Resources res = getResources();
        boolean enablePasswordProgressbar = res.getBoolean(R.bool.show_password_complexity_progressbar);
        boolean enablePasswordInstructions = res.getBoolean(R.bool.show_password_complexity_instructions);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarPassword);
        pb.setVisibility(enablePasswordProgressbar ? View.VISIBLE : View.GONE);
        // Starts at 5 tinted with the very-low colour so an empty field already reads as weakest;
        // SRC_IN keeps the drawable's shape and replaces its colour.
        pb.setProgress(5);

        pb.getProgressDrawable().setColorFilter(ContextCompat.getColor(this,R.color.color_password_strength_very_low),
                PorterDuff.Mode.SRC_IN);

        TextView pwLengthTextView = (TextView) findViewById(R.id.textViewPWHelp_length);
        pwLengthTextView.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseLower = (TextView) findViewById(R.id.textViewPWHelp_lower);
        pwMixedCaseLower.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseUpper = (TextView) findViewById(R.id.textViewPWHelp_upper);
        pwMixedCaseUpper.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseDigit = (TextView) findViewById(R.id.textViewPWHelp_digit);
        pwMixedCaseDigit.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseSpecial = (TextView) findViewById(R.id.textViewPWHelp_special);
        pwMixedCaseSpecial.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwHintTextView = (TextView) findViewById(R.id.textViewPWHelp_Hint);
        pwHintTextView.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseLowerCheck = (TextView) findViewById(R.id.check_lower);
        pwMixedCaseLowerCheck.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseUpperCheck = (TextView) findViewById(R.id.check_upper);
        pwMixedCaseUpperCheck.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseDigitCheck = (TextView) findViewById(R.id.check_digit);
        pwMixedCaseDigitCheck.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        TextView pwMixedCaseSpecialCheck = (TextView) findViewById(R.id.check_special);
        pwMixedCaseSpecialCheck.setVisibility(enablePasswordInstructions ? View.VISIBLE : View.GONE);

        EditText editTextPWValidation = (EditText) findViewById(R.id.editTextPWValidation);
        final EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        final Button buttonSetPassword = (Button) findViewById(R.id.buttonSetPassword);

        final TextView textViewHeader = (TextView) findViewById(R.id.textViewHeader);

        // The same set of views is passed for both fields, so editing either the password or its
        // confirmation re-runs the helper's checks against both.
        editTextPassword.addTextChangedListener(passwordStrengthHelper.addListener(editTextPassword, pb,
                buttonSetPassword, editTextPWValidation, pwLengthTextView, pwMixedCaseLower, pwMixedCaseUpper,
                pwMixedCaseDigit, pwMixedCaseSpecial, pwMixedCaseLowerCheck, pwMixedCaseUpperCheck,
                pwMixedCaseDigitCheck, pwMixedCaseSpecialCheck, this));

        editTextPWValidation.addTextChangedListener(passwordStrengthHelper.addListener(editTextPassword, pb,
                buttonSetPassword, editTextPWValidation, pwLengthTextView, pwMixedCaseLower, pwMixedCaseUpper,
                pwMixedCaseDigit, pwMixedCaseSpecial, pwMixedCaseLowerCheck, pwMixedCaseUpperCheck,
                pwMixedCaseDigitCheck, pwMixedCaseSpecialCheck, this));


    }


    /**
     * Rejects with pw_set_failed when the two entries differ, e.g. "abc1" vs "abc2", then with
     * password_old_wrong when the old password does not verify; only when both pass and
     * Password.checkCriteria accepts does the confirmation dialog open.
     */
    public void onButtonSetPassword(View v) {
        EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        String password = editTextPassword.getText().toString();

        EditText editTextValidation = (EditText) findViewById(R.id.editTextPWValidation);
        String password2 = editTextValidation.getText().toString();
        if (!password.equals(password2)) {
            Utils.showToast(this, R.string.pw_set_failed);
        } else {
            // The old password is checked before the criteria, so a wrong old password is reported
            // even when the new one would also fail the criteria.
            if (!passwordController.verifyPassword(getOldPassword())) {
                Utils.showToast(this, R.string.password_old_wrong);
            } else if (Password.checkCriteria(password, this)) {
                PasswordChangeDialogFragment passwordChangeDialog = new PasswordChangeDialogFragment();
                passwordChangeDialog.setDialogHandler(this);
                // The dialog's outcome returns through handleChangePassword or
                // handleCancelChangePassword via the handler set above.
                passwordChangeDialog.show(getFragmentManager(), "password-change-dialog");
            }
        }

    }

    /**
     * A new single-thread executor per prompt; BiometricPrompt delivers the callbacks below on
     * that executor.
     */
    private final BiometricPrompt createBiometricPrompt() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        return new BiometricPrompt(this, executor, getAuthenticationCallback());
    }

    /**
     * Resolves the current activity for toasts and navigation; if Utils.getActivity throws, the
     * trace is printed and the callback works with a null activity.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        Activity a = null;
        try {
            a = Utils.getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Activity activity = a;
        return new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(
                    int errorCode, CharSequence errString) {
                // BiometricPrompt reports cancellation as an error as well, so dismissing the
                // prompt also shows the failure toast and leaves the password unchanged.
                super.onAuthenticationError(errorCode, errString);
                Utils.showToast(activity, R.string.password_change_biometrics_failed_text);
            }

            @Override
            public void onAuthenticationFailed() {
                // One unrecognised attempt; the prompt stays open for another try, so nothing is
                // done here.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Fields are read again at success time, so the password changed is whatever the
                // fields hold when authentication finishes.
                EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
                String password = editTextPassword.getText().toString();
                String oldPassword = getOldPassword();

                if (!passwordController.changePassword(password, oldPassword)) {
                    Utils.showToast(activity, R.string.password_change_failed_text);
                } else {
                    // Runs only after a successful change, so the biometric data follows the new
                    // password.
                    biometricsHelper.enableBiometricsForPassword();
                    Utils.showToast(activity, R.string.biometrics_password_change_successful_text);
                    new Routes(new IntentFactory()).navigateTo(activity, "MainActivity");
                }
            }
        };
    }

    @Override
    public void onResume() {
        // Clears every password field whenever the activity returns to the foreground; the
        // old-password field exists only when the fragment was added, hence the null check.
        super.onResume();
        EditText editTextOldPassword = (EditText) findViewById(R.id.editTextOldPassword);
        if (editTextOldPassword != null) {
            editTextOldPassword.setText("");
        }
        EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextPassword.setText("");
        EditText editTextPWValidation = (EditText) findViewById(R.id.editTextPWValidation);
        editTextPWValidation.setText("");
    }

    public void onBackButton(View v) {
        finish();
    }

    @Override
    public void handleChangePassword() {
        boolean biometricsEnabled = BiometricsHelper.isBiometricsEnabled(this);
        EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        String password = editTextPassword.getText().toString();

        if (BiometricsHelper.biometricsIsSupported(this) && biometricsEnabled) {
            biometricsHelper = new BiometricsHelper(this);
            BiometricPrompt.PromptInfo promptInfo = biometricsHelper.getPromptInfoToUpdatePassword();
            BiometricPrompt biometricPrompt = createBiometricPrompt();

            try {
                biometricsHelper.setHashPasswordViaBiometrics(biometricPrompt, promptInfo, password);
            } catch (KeyPermanentlyInvalidatedException e) {
                e.printStackTrace();
                Utils.showToast(this, R.string.enter_password_wrong_message);
            }
        } else {
            // Direct path: on success shows password_changed and opens MainActivity, on failure
            // stays here with the failure toast.
            if (!passwordController.changePassword(password, getOldPassword())) {
                Utils.showToast(this, R.string.password_change_failed_text);
            } else {
                Utils.showToast(this, R.string.password_changed);
                goToMainActivity();
            }
        }
    }

    @Override
    public void handleCancelChangePassword() {
        // Do nothing!
    }

    /**
     * Supplies the old password for both verification and change: the default_password string
     * while the stored password is default or the field is missing, otherwise the typed text.
     */
    public String getOldPassword() {
        EditText editTextOldPassword = (EditText) findViewById(R.id.editTextOldPassword);
        if (dataManager.isDefaultPassword() || editTextOldPassword == null) {
            return getString(R.string.default_password);
        } else {
            return editTextOldPassword.getText().toString();
        }
    }

    /**
     * Routes resolves the target by its simple class name string.
     */
    public void goToMainActivity() {
        Routes r = new Routes(new IntentFactory());
        r.navigateTo(this, "MainActivity");
    }

}
