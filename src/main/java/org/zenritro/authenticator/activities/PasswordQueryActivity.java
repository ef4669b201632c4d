/*
 * Unlock screen that opens the app's secure object with a password or biometrics, and routes to
 * setup screens when there is no secure object or the password is still the default. onCreate
 * shows the stored wrong-attempt count, forwards any push URL from the launching intent, then
 * picks one of three paths. Password and biometric success both load Tokens, open MainActivity
 * only under focus, task-root or push conditions when it is not already in the back stack, reset
 * the counter and finish. The counter persists in the wrongPasswordCount integer preference.
 * onResume starts the biometric prompt automatically, using the biometricsHelper that onCreate
 * sets only when a secure lock screen exists.
 */
package org.zenritro.authenticator.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.utils.BiometricsHelper;
import org.zenritro.authenticator.utils.KeystoreProviderHelper;
import org.zenritro.authenticator.utils.Preference;
import org.zenritro.authenticator.utils.Utils;

public class PasswordQueryActivity extends PayloadActivity {

    /**
     * Taken from the count_wrong_passwords resource only on the existing, non-default path; when
     * false, onButtonLogin neither counts nor shows warnings.
     */
    boolean count_wrong_attempts;
    DataManager dataManager;
    Routes routes = new Routes(new IntentFactory());
    /**
     * Created in onCreate only when biometrics are supported, enabled and a secure lock screen
     * exists; showBiometricPrompt and the success callback read it, including its cipher.
     */
    BiometricsHelper biometricsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_query_activity);
        // Reads only the preference counter and views, so it can run before dataManager is set.
        displayWrongCount();
        dataManager = DataManager.getInstance();
        dataManager.setContext(this);
        
        // Runs after dataManager is assigned, because handlePushToken passes it to
        // routes.goToNext.
        handlePushToken(getIntent());

        // Check if app is branded/customized
        final boolean enable1822Medida = getResources().getString(R.string.app_brand).equals("1822");

        // Only the branded build turns on the third getIcons flag; the toolbar is otherwise
        // identical.
        if (enable1822Medida) {
            createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.toolbar_container,
                    getIcons(false, false, true));

        } else {
            createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.toolbar_container,
                    getIcons(false, false, false));
        }

        // Three paths: a default password forces a change first, a real password shows this
        // screen, and no secure object means the app is not set up yet.
        if(dataManager.secureObjectExists()) {
            if (dataManager.isDefaultPassword()) {
                routes.navigateTo(this, "PasswordChangeActivity");
            } else {
                count_wrong_attempts = getResources().getBoolean(R.bool.count_wrong_passwords);
                ImageButton biometricsIcon = findViewById(R.id.biometrics_icon);
                if (BiometricsHelper.biometricsIsSupported(this)
                        && BiometricsHelper.isBiometricsEnabled(this)) {
                    biometricsIcon.setVisibility(View.VISIBLE);
                    if (supportFingerprint()) {
                        biometricsIcon.setImageResource(R.drawable.baseline_fingerprint_24);
                    }
                    if (Utils.hasSecureLockScreen(this)) {
                        biometricsHelper = new
                                BiometricsHelper(this);

                    }
                } else {
                    biometricsIcon.setVisibility(View.GONE);
                }
            }
        } else { // no secure object exists //
            // Returns to the last top activity that is not this query screen; failing that, it
            // opens the first-start wizard or the password-set screen depending on
            // show_initial_wizard.
            Class lastMainActivity = mMainApplication.getTopActivityButNoQueryPw();
            String nextActivity;
            if (lastMainActivity != null) {
                nextActivity = lastMainActivity.getSimpleName();
            } else {
                if (getResources().getBoolean(R.bool.show_initial_wizard)) {
                    nextActivity = "FirstStartActivity";
                } else {
                    nextActivity = "PasswordSetActivity";
                }
            }
            routes.navigateTo(this, nextActivity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (BiometricsHelper.biometricsIsSupported(this) && BiometricsHelper.isBiometricsEnabled(this)) {
            if (Utils.hasSecureLockScreen(this)) {
                try {
                    showBiometricPrompt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only on API 23+ devices that report FEATURE_FINGERPRINT; otherwise the
     * biometrics icon keeps its layout image.
     */
    public boolean supportFingerprint() {
        boolean fingerprintSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager manager = getPackageManager();
            if (manager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                fingerprintSupported = true;
            }
        }
        return fingerprintSupported;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent; a push URL in it is forwarded
        // just as in onCreate.
        setIntent(intent);
        handlePushToken(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Password login. Example with counting on: the counter goes from 2 to 3 on a wrong entry,
     * which also reveals password_hint. The field is cleared in every case.
     */
    public void onButtonLogin(View v) {
        EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        String password = editTextPassword.getText().toString();
        boolean successfulOpen = dataManager.openSecureObject(password);
        if (successfulOpen) {
            Tokens.getInstance().load();
            // Opens MainActivity only if this screen has focus, is the task root or has a pending
            // push URL, and only if MainActivity is not already in the back stack; otherwise
            // finishing reveals whatever is beneath.
            if (hasWindowFocus() || isTaskRoot() || pushTokenUrl != null) {
                if (!mMainApplication.isActivityInBackStack(MainActivity.class)) {
                    goToMainActivity();
                }
            }
            resetWrongCount();
            finish();
        } else {
            if(count_wrong_attempts) {
                TextView wrongPasswordWarning = (TextView) findViewById(R.id.wrongPasswordWarning);
                TextView wrongPasswordHelp = (TextView) findViewById(R.id.wrongPasswordHelp);
                wrongPasswordWarning.setText(R.string.password_not_correct);
                increaseWrongCount();
                if (getWrongCount() >= 3) {
                    wrongPasswordHelp.setText(R.string.password_hint);
                }
            }
        }
        editTextPassword.setText("");
    }

    /**
     * Branded login that always counts failures, ignoring count_wrong_attempts, and refreshes the
     * warning; with the counter at 3, one more failure makes it 4 and displayWrongCount opens the
     * enforced reset screen.
     */
    public void on1822ButtonLogin(View v) {
        EditText editTextPassword = findViewById(R.id.editTextPassword);
        String password = editTextPassword.getText().toString();
        boolean successfulOpen = dataManager.openSecureObject(password);
        if (successfulOpen) {
            Tokens.getInstance().load();
            if (hasWindowFocus() || isTaskRoot() || pushTokenUrl != null) {
                if (!mMainApplication.isActivityInBackStack(MainActivity.class)) {
                    goToMainActivity();
                }
            }
            resetWrongCount();
            finish();
        } else {
            increaseWrongCount();
        }
        editTextPassword.setText("");
        displayWrongCount();
    }

    /**
     * Lets the user reopen the biometric prompt after dismissing the automatic one.
     */
    public void onImageButtonBiometrics(View view) {
        try {
            showBiometricPrompt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The prompt is built with a fresh single-thread executor; BiometricsHelper runs the unlock
     * using its own prompt info.
     */
    private void showBiometricPrompt() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, getAuthenticationCallback());
        final BiometricPrompt.PromptInfo promptInfo = biometricsHelper.getPromptInfoToUnlock();
        biometricsHelper.openSecureObjectViaBiometrics(biometricPrompt, promptInfo);
    }

    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        return new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(
                    int errorCode, CharSequence errString) {
                // Errors and unrecognised attempts do nothing, so the user can still fall back to
                // typing the password.
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                KeystoreProviderHelper.Credentials credentials = null;
                try {
                    KeystoreProviderHelper keystoreProviderHelper = new KeystoreProviderHelper(Utils.getActivity());
                    // The cipher unlocked by authentication lets KeystoreProviderHelper recover
                    // the stored hash and MAC, which open the secure object without a typed
                    // password.
                    credentials = keystoreProviderHelper.retrieveCredentials(biometricsHelper.cipher);
                    boolean successfulOpen = DataManager.getInstance().openSecureObject(credentials.hash, credentials.mac);
                    // A failed open just returns and keeps this screen; unlike the password path
                    // it does not change the wrong-attempt counter.
                    if (!successfulOpen) {
                        return;
                    }
                    Tokens.getInstance().load();
                    if (hasWindowFocus() || isTaskRoot() || pushTokenUrl != null) {
                        if (!mMainApplication.isActivityInBackStack(MainActivity.class)) {
                            goToMainActivity();
                        }
                    }
                    resetWrongCount();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
    }


    /**
     * Maps the counter to a warning: 1 gives three_attempts_left, 2 gives two, 3 gives
     * one_attempt_left, and 4 or more sends the user to the enforced reset screen; 0 hides
     * resetWarning.
     */
    private void displayWrongCount() {
        if (getWrongCount() > 0) {
            TextView wrongPasswordWarning = (TextView) findViewById(R.id.wrongPasswordWarning);
            switch (getWrongCount()) {
                case 3:
                    wrongPasswordWarning.setText(R.string.one_attempt_left);
                    break;
                case 2:
                    wrongPasswordWarning.setText(R.string.two_attempts_left);
                    break;
                case 1:
                    wrongPasswordWarning.setText(R.string.three_attempts_left);
                    break;
                default:
                    goToEnforcedResetInfoActivity();

            }

            findViewById(R.id.resetWarning).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.resetWarning).setVisibility(View.GONE);
        }
    }

    /**
     * Opens SecondStartActivity at step 3 with a next button and finishes, so Back cannot return
     * to this locked screen.
     */
    public void goToEnforcedResetInfoActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("STEP", 3);
        bundle.putBoolean("SHOW_NEXT_BUTTON", true);
        routes.navigateTo(this, "SecondStartActivity", bundle);
        finish();
    }

    /**
     * Passes the pending push URL, which may be null, on to MainActivity.
     */
    private void goToMainActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("push_token_url", pushTokenUrl);
        Routes r = new Routes(new IntentFactory());
        r.navigateTo(this, "MainActivity", bundle);
    }

    /**
     * Only an intent carrying a "url" extra triggers navigation; the target comes from
     * routes.goToNext with the URL bundled as push_token_url.
     */
    private void handlePushToken(Intent resumedWithIntent) {
        if (resumedWithIntent != null) {
            String pushToken = resumedWithIntent.getStringExtra("url");

            if (pushToken != null) {
                Bundle bundle = new Bundle();
                bundle.putString("push_token_url", pushToken);
                routes.navigateTo(this, routes.goToNext(this, dataManager), bundle);
            }
        }
    }

    private void resetWrongCount() {
        Preference.setIntegerPreference(this, "wrongPasswordCount", 0);
    }

    /**
     * Stored in a preference so the count survives restarts of the app.
     */
    private void increaseWrongCount() {
        Preference.setIntegerPreference(this, "wrongPasswordCount", getWrongCount() + 1);
    }

    private int getWrongCount() {
        return Preference.getIntegerPreference(this, "wrongPasswordCount");
    }


    /**
     * Shows setup instructions at step 2 without finishing, so Back returns here.
     */
    public void onHowToSetupButton(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("STEP", 2);
        routes.navigateTo(this, "SecondStartActivity", bundle);
    }
}
