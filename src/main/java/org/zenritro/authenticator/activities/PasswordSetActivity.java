/*
 * Lets the user pick an app password, type it twice and optionally tie it to biometrics before
 * going on to the main screen. onCreate sets up the toolbar and strength display, and attaches a
 * PasswordStrengthHelper listener to each password field. onButtonSetPassword checks the input,
 * then either stores the password at once or shows a dialog that calls back into
 * handleSetBiometricsChoice or handleSetPasswordOnlyChoice. The biometric path finishes later in
 * the AuthenticationCallback, which stores the password, enables biometrics and navigates. Until
 * stored, the password exists only as text in the two EditText fields, so each path must read it
 * before clearPassword empties them.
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
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.activities.Fragments.UseBiometricsOrPasswordDialogFragment;
import org.zenritro.authenticator.activities.Fragments.UseBiometricsOrPasswordDialogHandler;
import org.zenritro.authenticator.controllers.PasswordController;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.utils.BiometricsHelper;
import org.zenritro.authenticator.utils.Password;
import org.zenritro.authenticator.utils.PasswordStrengthHelper;
import org.zenritro.authenticator.utils.Utils;

public class PasswordSetActivity extends ExitActivity implements UseBiometricsOrPasswordDialogHandler {

    private PasswordController passwordController;
    private PasswordStrengthHelper passwordStrengthHelper;
    private BiometricsHelper biometricsHelper;
    /**
     * Set in onCreate from the enable_biometrics resource on API 23 (M) and above, and forced to
     * false below it.
     */
    boolean use_biometrics = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The controller and strength helper are created before super.onCreate, so they already
        // exist while the base class runs its own onCreate.
        this.passwordController = new PasswordController(this);
        this.passwordStrengthHelper = new PasswordStrengthHelper(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_set_activity);

        biometricsHelper = new BiometricsHelper(this);

        // Passed to getIcons as (edit, help, info): by default only the help icon shows, and for
        // the one brand value tested below, info replaces help.
        Boolean showHelp = true;
        Boolean showInfo = false;
        Boolean showEdit = false;

        if (this.getResources().getString(R.string.app_brand).equals("1822")) {
            showInfo = true;
            showHelp = false;
            createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.pw_set_toolbar_container, getIcons(showEdit, showHelp, showInfo));
        } else {
            createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.pw_set_toolbar_container, getIcons(showEdit, showHelp, showInfo));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            use_biometrics = getResources().getBoolean(R.bool.enable_biometrics);
        else
            use_biometrics =  false;

        Resources res = getResources();
        boolean showComplexityProgressbar = res.getBoolean(R.bool.show_password_complexity_progressbar);
        boolean showComplexityInstructions = res.getBoolean(R.bool.show_password_complexity_instructions);

        // The progress bar and the help and check views below are shown or hidden as whole groups
        // by the two resource flags just read.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarPassword);
        progressBar.setVisibility(showComplexityProgressbar ? View.VISIBLE : View.GONE);
        progressBar.setProgress(5);     // show very low strength membar as color showing up
        // SRC_IN tints the bar's drawable with the very-low colour, so the starting bar looks like
        // the weakest strength before any typing.
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.color_password_strength_very_low), PorterDuff.Mode.SRC_IN);

        // All six help texts and the four check marks share the single
        // show_password_complexity_instructions flag.
        TextView helpTextlength = (TextView) findViewById(R.id.textViewPWHelp_length);
        helpTextlength.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView helpTextLower = (TextView) findViewById(R.id.textViewPWHelp_lower);
        helpTextLower.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView helpTextUpper = (TextView) findViewById(R.id.textViewPWHelp_upper);
        helpTextUpper.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView helpTextDigit = (TextView) findViewById(R.id.textViewPWHelp_digit);
        helpTextDigit.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView helpTextSpecial = (TextView) findViewById(R.id.textViewPWHelp_special);
        helpTextSpecial.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView helpTextHint = (TextView) findViewById(R.id.textViewPWHelp_Hint);
        helpTextHint.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);

        TextView leftCheckLower = (TextView) findViewById(R.id.check_lower);
        leftCheckLower.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView leftCheckUpper = (TextView) findViewById(R.id.check_upper);
        leftCheckUpper.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView leftCheckDigit = (TextView) findViewById(R.id.check_digit);
        leftCheckDigit.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);
        TextView leftCheckSpecial = (TextView) findViewById(R.id.check_special);
        leftCheckSpecial.setVisibility(showComplexityInstructions ? View.VISIBLE : View.GONE);

        TextView textViewHeader = (TextView) findViewById(R.id.textViewHeader);

        EditText editTextPWValidation = (EditText)findViewById(R.id.editTextPWValidation);
        EditText editTextPassword = (EditText)findViewById(R.id.editTextPassword);
        Button buttonSetPassword = (Button)findViewById(R.id.buttonSetPassword);

        // Each field gets its own listener built from the same views, so typing in either the
        // password or the confirmation goes through the strength helper with the same progress
        // bar, button and checklist.
        editTextPassword.addTextChangedListener(
                passwordStrengthHelper.addListener(editTextPassword, progressBar, buttonSetPassword, editTextPWValidation,
                        helpTextlength, helpTextLower, helpTextUpper, helpTextDigit, helpTextSpecial,
                        leftCheckLower, leftCheckUpper, leftCheckDigit, leftCheckSpecial, this));
        editTextPWValidation.addTextChangedListener(
                passwordStrengthHelper.addListener(editTextPassword, progressBar, buttonSetPassword, editTextPWValidation,
                        helpTextlength, helpTextLower, helpTextUpper, helpTextDigit, helpTextSpecial,
                        leftCheckLower, leftCheckUpper, leftCheckDigit, leftCheckSpecial, this));
        }

    /**
     * Returns silently when the two entries differ (for example "Abc1!" against "Abc1?") or when
     * Password.checkCriteria rejects the password; no message is shown from here.
     */
    public void onButtonSetPassword(View view) {
        String password = ((EditText)findViewById(R.id.editTextPassword)).getText().toString();
        String password_retype = ((EditText)findViewById(R.id.editTextPWValidation)).getText().toString();

        if (!password.equals(password_retype)) {
            return;
        }

        if (!Password.checkCriteria(password, this)) {
            return;
        }

        // The choice dialog appears only if biometrics are supported and have not been offered
        // yet. Unlike handleSetPasswordOnlyChoice, the else branch neither marks biometrics as
        // offered nor disables the biometric store.
        if (BiometricsHelper.biometricsIsSupported(this) && !BiometricsHelper.biometricsWereOffered(this)) {
            // Opt for biometrics or password
            UseBiometricsOrPasswordDialogFragment useBiometricsOrPasswordDialogFragment = new UseBiometricsOrPasswordDialogFragment();
            useBiometricsOrPasswordDialogFragment.setDialogHandler(this);
            useBiometricsOrPasswordDialogFragment.show(getFragmentManager(), UseBiometricsOrPasswordDialogFragment.TAG);
        } else {
            // Biometrics not supported or previously offered - fall back to password only
            this.passwordController.setPassword(password);

            // OK, Password set - continue to Main screen
            goToMainActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both password fields are emptied first, so the state the base class saves holds no
        // password.
        ((EditText)findViewById(R.id.editTextPassword)).setText("");
        ((EditText)findViewById(R.id.editTextPWValidation)).setText("");

        super.onSaveInstanceState(outState);
    }


    @Override
    public void handleSetBiometricsChoice() {
        String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
        BiometricPrompt.PromptInfo promptInfo = biometricsHelper.getPromptInfoToActivate();
        BiometricPrompt biometricPrompt = createBiometricPrompt();
        try {
            biometricsHelper.setHashPasswordViaBiometrics(biometricPrompt, promptInfo, password);
        } catch (KeyPermanentlyInvalidatedException e) {
            e.printStackTrace();
            showToast(R.string.biometrics_enrollment_failed_text);
            handleSetPasswordOnlyChoice();
        }
        // biometric prompt signals success by triggering method
        // AuthenticationCallback.onAuthenticationSucceeded by its own
    }

    @Override
    public void handleSetPasswordOnlyChoice() {
        // Read before clearPassword, because clearPassword empties the fields, and on the UI
        // thread runOnUiThread runs its task at once.
        String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();

        clearPassword();

        // Remember user did already choose enrollment
        BiometricsHelper.setBiometricsOffered(this, true);

        // Finally set password
        this.passwordController.setPassword(password);

        // disable biometrics store
        biometricsHelper.disableBiometrics();

        // OK, Password set - continue to Main screen
        goToMainActivity();
    }

    /**
     * A new single-thread executor is made for each prompt. The callbacks run on it rather than on
     * the UI thread, which is why showToast and clearPassword go through runOnUiThread.
     */
    private final BiometricPrompt createBiometricPrompt() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        return new BiometricPrompt(this, executor, getAuthenticationCallback());
    }

    /**
     * Utils.getActivity() is captured once when the callback is built. If it throws, the activity
     * stays null and that null is what onAuthenticationSucceeded passes to setBiometricsOffered.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        Activity currentActivity;
        try{
            currentActivity = Utils.getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            currentActivity = null;
        }
        final Activity activity = currentActivity;
        return new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errCode, CharSequence errString) {
                super.onAuthenticationError(errCode, errString);
                // The negative-button code means the user dismissed the prompt themselves.
                // Biometrics are then disabled and the cancel toast shown, and the failure toast
                // that follows is shown for every error code.
                if (errCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    biometricsHelper.disableBiometrics();
                    showToast(R.string.biometrics_enrollment_canceled_text);
                }
                showToast(R.string.biometrics_enrollment_failed_text);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // Runs on the executor thread. The field still holds the password here because
                // clearPassword only posts the emptying to the UI thread.
                String password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();

                clearPassword();

                // Stores the password, enables biometrics, marks them as offered, confirms with a
                // toast and moves on to the main screen, in that order.
                passwordController.setPassword(password);
                biometricsHelper.enableBiometricsForPassword();
                BiometricsHelper.setBiometricsOffered(activity, true);
                showToast(R.string.biometrics_enrollment_successful_text);

                goToMainActivity();
            }
        };
    }

    /**
     * Posts the toast to the UI thread, so it can be called from the biometric callbacks.
     */
    private void showToast(int message_id) {
        runOnUiThread(() -> Toast.makeText(PasswordSetActivity.this, message_id, Toast.LENGTH_SHORT).show());
    }

    /**
     * Empties both the password and the confirmation field on the UI thread.
     */
    private void clearPassword() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) findViewById(R.id.editTextPassword)).setText("");
                ((EditText) findViewById(R.id.editTextPWValidation)).setText("");
            }
        });
    }

    /**
     * Builds a fresh Routes and navigates by the route name "MainActivity". This activity is not
     * finished here.
     */
    public void goToMainActivity() {
        // OK, Password set - continue to Main screen
        Routes routes = new Routes(new IntentFactory());
        routes.navigateTo(this, "MainActivity");
    }

}
