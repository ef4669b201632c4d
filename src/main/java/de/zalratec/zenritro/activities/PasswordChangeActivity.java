/*
 * Screen for changing the app password. onCreate builds the controller and strength helper and
 * adds an old-password fragment unless the default password is still in use. It also decides
 * whether fingerprint applies, and shows or hides the strength bar and rule hints according to
 * resource flags. The set button gathers the three fields, chooses the old password, and makes one
 * of three PasswordSetController.setPassword calls depending on fingerprint support. onResume
 * empties every field, and of the FingerprintUiHelper callbacks only success does anything.
 */
package de.zalratec.zenritro.activities;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.activities.Fragments.PasswordChangeFragment;
import de.zalratec.zenritro.controllers.PasswordSetController;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.FingerprintHelper;
import de.zalratec.zenritro.utils.FingerprintUiHelper;
import de.zalratec.zenritro.utils.Password;
import de.zalratec.zenritro.utils.PasswordStrengthHelper;
import de.zalratec.zenritro.utils.Preference;

/**
 * PasswordChange
 * Screen for changing the password
 */
public class PasswordChangeActivity extends ToolbarActivity implements FingerprintUiHelper.Callback {

  PasswordSetController passwordSetController;
  PasswordStrengthHelper passwordStrengthHelper;

  /**
   * The DataManager singleton is taken at construction. Its context is set to this activity in
   * onCreate before isDefaultPassword is queried.
   */
  DataManager dm = DataManager.getInstance();
  private FingerprintHelper fingerprintHelper;
  /**
   * True only on API 23+ when both the enable_fingerprint resource and the user's fingerprint
   * preference are on. It selects the branch taken in onButtonSetPassword.
   */
  boolean use_fingerprint = false;

  /**
   * The controller and strength helper are created before super.onCreate, so both exist before any
   * view is wired.
   */
  public void onCreate(Bundle savedInstanceState) {
    passwordSetController = new PasswordSetController(this, new IntentFactory());
    passwordStrengthHelper = new PasswordStrengthHelper(this);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.password_set_activity);

    EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
    editTextPassword.setHint(R.string.enter_password);

    dm.setContext(this);

    // The old-password fragment is added only when a non-default password exists. With the default
    // password no old password is asked for.
    // When restored from saved state, the restored fragment is kept and no new one is added.
    if (!dm.isDefaultPassword()) {
      if (savedInstanceState == null && findViewById(R.id.fragment_container) != null) {
        PasswordChangeFragment passwordChangeFragment = new PasswordChangeFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, passwordChangeFragment).commit();
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      use_fingerprint = getResources().getBoolean(R.bool.enable_fingerprint)
              && Preference.getBooleanDefaultPreference(this, R.string.use_fingerprint_to_authenticate_key);

    } else
      use_fingerprint = false;

    createTopToolbar(savedInstanceState, R.string.change_password_title, R.id.pw_set_toolbar_container, getIcons(false, false, false));

    Resources res = getResources();
    // These two flags independently control the progress bar and every hint, checkmark and header
    // view below.
    boolean showPasswordComplexityProgressbar = res.getBoolean(R.bool.show_password_complexity_progressbar);
    boolean showPasswordComplexityInstructions = res.getBoolean(R.bool.show_password_complexity_instructions);

    final ProgressBar progressBarPasswordStrength = (ProgressBar) findViewById(R.id.progressBarPassword);
    progressBarPasswordStrength.setVisibility(showPasswordComplexityProgressbar ? View.VISIBLE : View.GONE);
    // Before any typing, the bar sits at 5 with the very-low strength color.
    progressBarPasswordStrength.setProgress(5);
    progressBarPasswordStrength.getProgressDrawable().setColorFilter(
        ContextCompat.getColor(this, R.color.password_strength_very_low), android.graphics.PorterDuff.Mode.SRC_IN);

    final TextView textViewPasswordStrength = (TextView) findViewById(R.id.textViewPWHelp_length);
    textViewPasswordStrength.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);
    final TextView textViewPasswordStrength_l = (TextView) findViewById(R.id.textViewPWHelp_lower);
    textViewPasswordStrength_l.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);
    final TextView textViewPasswordStrength_u = (TextView) findViewById(R.id.textViewPWHelp_upper);
    textViewPasswordStrength_u.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);
    final TextView textViewPasswordStrength_d = (TextView) findViewById(R.id.textViewPWHelp_digit);
    textViewPasswordStrength_d.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);
    final TextView textViewPasswordStrength_s = (TextView) findViewById(R.id.textViewPWHelp_special);
    textViewPasswordStrength_s.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);

    final TextView textViewPasswordStrengthHint = (TextView) findViewById(R.id.textViewPWHelp_Hint);
    textViewPasswordStrengthHint.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);

    final TextView l_ok = (TextView) findViewById(R.id.check_lower);
    l_ok.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);
    final TextView u_ok = (TextView) findViewById(R.id.check_upper);
    u_ok.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);
    final TextView d_ok = (TextView) findViewById(R.id.check_digit);
    d_ok.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);
    final TextView s_ok = (TextView) findViewById(R.id.check_special);
    s_ok.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);

    final EditText editTextPWValidation = (EditText) findViewById(R.id.editTextPWValidation);
    Button buttonSetPassword = (Button) findViewById(R.id.buttonSetPassword);

    final TextView textViewHeader = (TextView) findViewById(R.id.textViewHeader);
    textViewHeader.setVisibility(showPasswordComplexityInstructions ? View.VISIBLE : View.GONE);

    // Each field gets its own listener built over the same views, so editing either the password
    // or its repeat triggers the helper.
    editTextPassword.addTextChangedListener(passwordStrengthHelper.addListener(editTextPassword, progressBarPasswordStrength, buttonSetPassword,
                                                                               editTextPWValidation, textViewPasswordStrength,
                                                                               textViewPasswordStrength_l, textViewPasswordStrength_u,
                                                                               textViewPasswordStrength_d, textViewPasswordStrength_s, l_ok,
                                                                               u_ok, d_ok, s_ok));
    editTextPWValidation.addTextChangedListener(passwordStrengthHelper.addListener(editTextPassword, progressBarPasswordStrength, buttonSetPassword,
                                                                                   editTextPWValidation, textViewPasswordStrength,
                                                                                   textViewPasswordStrength_l, textViewPasswordStrength_u,
                                                                                   textViewPasswordStrength_d, textViewPasswordStrength_s, l_ok,
                                                                                   u_ok, d_ok, s_ok));
  }

  public void onButtonSetPassword(View view) {
    // Passed on to the controller. It stays false unless the fingerprint hardware branch computes
    // it.
    boolean use_fingerprint_to_new = false;

    EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
    String newPassword = editTextPassword.getText().toString();
    EditText editTextPWValidation = (EditText) findViewById(R.id.editTextPWValidation);
    String newPasswordRepeat = editTextPWValidation.getText().toString();
    EditText editTextOldPassword = (EditText) findViewById(R.id.editTextOldPassword);
    String oldPassword;
    // The old password is the built-in default string while the default is in use, otherwise the
    // old-password field. If that field isn't in the layout, the repeat field's text is used.
    if (dm.isDefaultPassword())
      oldPassword = getString(R.string.default_password);
    else if (editTextOldPassword == null)
      oldPassword = editTextPWValidation.getText().toString();
    else
      oldPassword = editTextOldPassword.getText().toString();

    // There are three paths. Fingerprint is wanted, hardware is present, and it is either not yet
    // offered or already enabled. Fingerprint is wanted otherwise, which sends a null old
    // password. Or fingerprint is not wanted, which sends the chosen old password. The last two
    // pass true as the fourth argument.
    if (use_fingerprint) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Created here, so the onSuccess callback can only use it after a set-password tap.
        fingerprintHelper = new FingerprintHelper(null, this);

        boolean fingerprintOffered = fingerprintHelper.isFingerprintOffered();
        boolean fingerprintEnabled = fingerprintHelper.isFingerprintEnabled();
        if (fingerprintHelper.isHardwareDetected() && (!fingerprintOffered || fingerprintEnabled)) {
          // Only a check result of 1 hands the new password to the fingerprint helper; the
          // controller is called either way.
          int ret = Password.check(newPassword, newPasswordRepeat, null, this);
          if (ret == 1)
            fingerprintHelper.setPassword(newPassword);
          // True when no fingerprints are enrolled and false when some are. This activity is also
          // passed in as the last argument.
          use_fingerprint_to_new = !(fingerprintHelper.hasEnrolledFingerprints());
          passwordSetController.setPassword(newPassword, newPasswordRepeat, oldPassword, use_fingerprint_to_new, this);
        } else
          passwordSetController.setPassword(newPassword, newPasswordRepeat, null, true);
      }
    } else
      passwordSetController.setPassword(newPassword, newPasswordRepeat, oldPassword, true);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The old-password field exists only when the fragment was added, hence the null check.
    EditText editTextOldPassword = (EditText) findViewById(R.id.editTextOldPassword);
    if (editTextOldPassword != null)
      editTextOldPassword.setText("");

    // Both new-password fields are emptied each time the screen returns to the foreground.
    EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
    editTextPassword.setText("");
    EditText editTextPWValidation = (EditText) findViewById(R.id.editTextPWValidation);
    editTextPWValidation.setText("");
  }

  public void onBackButton(View view) {
    finish();
  }

  /**
   * On authentication success, and only when fingerprints are enrolled, the helper disables
   * fingerprint and then records enrollment, in that order.
   */
  public void onSuccess(FingerprintManager.AuthenticationResult result) {
    if (fingerprintHelper.hasEnrolledFingerprints()) {
      fingerprintHelper.disableFingerprint();
      fingerprintHelper.fingerprintEnrolled();
    }
  }

  /**
   * No crypto object is supplied for any request code.
   */
  public FingerprintManager.CryptoObject getCryptoObject(int authenticationRequestCode) {
    return null;
  }

  /**
   * Authentication errors are ignored.
   */
  public void onError() { }
}
