/*
 * Screen where the user chooses a password, with live strength feedback and an optional offer to
 * use fingerprint login. onCreate sets up the toolbar and requests camera permission. It then
 * shows or hides the strength bar and the rule hints according to boolean resources. Both password
 * fields get listeners from PasswordStrengthHelper, which receive the bar, the rule texts, the
 * check marks and the set button. onButtonSetPassword hands the two entries to
 * PasswordSetController, using FingerprintHelper to decide whether a fingerprint question comes
 * first.
 */
package de.zalratec.zenritro.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.controllers.PasswordSetController;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.FingerprintHelper;
import de.zalratec.zenritro.utils.Password;
import de.zalratec.zenritro.utils.PasswordStrengthHelper;

public class PasswordSetActivity extends BaseActivity {

	private final static String TAG = PasswordSetActivity.class.getName();

	private PasswordSetController passwordSetController;
	private PasswordStrengthHelper passwordStrengthHelper;
	private FingerprintHelper fingerprintHelper;

	boolean use_fingerprint = false;

	private static final int PERMISSION_REQUEST_CAMERA = 42;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both helpers are assigned before super.onCreate, so they already exist while the base
		// classes run their own onCreate.
		passwordSetController = new PasswordSetController(this, new IntentFactory());
		passwordStrengthHelper = new PasswordStrengthHelper(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_set_activity);

		// Brand-specific toolbar icons
		if (getResources().getString(R.string.app_brand).equals("1822")) {
			createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.pw_set_toolbar_container, getIcons(false,false,true));
		} else {
			createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.pw_set_toolbar_container, getIcons(false,true,false));
		}

		// request camera permission if not granted
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// Asked on every creation while camera permission is missing. The answer comes back
			// with code PERMISSION_REQUEST_CAMERA (42), while onRequestPermissionsResult acts only
			// on PERMISSION_REQUEST_FINGERPRINT.
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.CAMERA},
					PERMISSION_REQUEST_CAMERA);
		}

		// Fingerprint is offered only on API 23 (M) or newer and only when enable_fingerprint is
		// set. Unlike the login screen, this screen does not consult the user's preference.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			use_fingerprint = getResources().getBoolean(R.bool.enable_fingerprint);
		} else {
			use_fingerprint = false;
		}

		boolean showStrengthBar = getResources().getBoolean(R.bool.show_password_complexity_progressbar);
		boolean showInstructions = getResources().getBoolean(R.bool.show_password_complexity_instructions);

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarPassword);
		progressBar.setVisibility(showStrengthBar ? View.VISIBLE : View.GONE);
		// The bar starts at 5 with the very-low strength colour, before anything is typed.
		progressBar.setProgress(5);
		progressBar.getProgressDrawable().setColorFilter(
				ContextCompat.getColor(this, R.color.password_strength_very_low), PorterDuff.Mode.SRC_IN);

		// All help texts, check marks and the header share the
		// show_password_complexity_instructions switch, so they appear or vanish together.
		TextView textViewpwHelpLength = (TextView) findViewById(R.id.textViewPWHelp_length);
		textViewpwHelpLength.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView textViewpwHelpLower = (TextView) findViewById(R.id.textViewPWHelp_lower);
		textViewpwHelpLower.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView textViewpwHelpUpper = (TextView) findViewById(R.id.textViewPWHelp_upper);
		textViewpwHelpUpper.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView textViewpwHelpDigit = (TextView) findViewById(R.id.textViewPWHelp_digit);
		textViewpwHelpDigit.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView textViewpwHelpSpecial = (TextView) findViewById(R.id.textViewPWHelp_special);
		textViewpwHelpSpecial.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView textViewpwHelpHint = (TextView) findViewById(R.id.textViewPWHelp_Hint);
		textViewpwHelpHint.setVisibility(showInstructions ? View.VISIBLE : View.GONE);

		TextView checkLower = (TextView) findViewById(R.id.check_lower);
		checkLower.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView checkUpper = (TextView) findViewById(R.id.check_upper);
		checkUpper.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView checkDigit = (TextView) findViewById(R.id.check_digit);
		checkDigit.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
		TextView checkSpecial = (TextView) findViewById(R.id.check_special);
		checkSpecial.setVisibility(showInstructions ? View.VISIBLE : View.GONE);

		TextView textViewCompHeader = (TextView) findViewById(R.id.textViewHeader);
		textViewCompHeader.setVisibility(showInstructions ? View.VISIBLE : View.GONE);

		EditText editTextPWValidation = (EditText) findViewById(R.id.editTextPWValidation);
		EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		Button buttonPasswordSet = (Button) findViewById(R.id.buttonSetPassword);
		// Each field gets its own listener built from the same set of views, so typing in either
		// the password or the confirmation field gives the helper both fields and all feedback
		// views.
		editTextPassword.addTextChangedListener(passwordStrengthHelper.addListener(editTextPassword, progressBar, buttonPasswordSet,
				editTextPWValidation, textViewpwHelpLength, textViewpwHelpLower, textViewpwHelpUpper, textViewpwHelpDigit,
				textViewpwHelpSpecial, checkLower, checkUpper, checkDigit, checkSpecial));
		editTextPWValidation.addTextChangedListener(passwordStrengthHelper.addListener(editTextPassword, progressBar, buttonPasswordSet,
				editTextPWValidation, textViewpwHelpLength, textViewpwHelpLower, textViewpwHelpUpper, textViewpwHelpDigit,
				textViewpwHelpSpecial, checkLower, checkUpper, checkDigit, checkSpecial));
	}

	/**
	 * Button handler that submits the password pair. The last argument to setPassword is true
	 * whenever no fingerprint question follows. It is false when hardware is present and
	 * fingerprint was not yet offered; in that case askForFingerprint runs only when
	 * Password.check returns 1 for the pair.
	 */
	public void onButtonSetPassword(View view) {
		EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		EditText editTextPWValidation = (EditText) findViewById(R.id.editTextPWValidation);
		String password = editTextPassword.getText().toString();
		String validation = editTextPWValidation.getText().toString();

        if (use_fingerprint) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				// A new helper is built on each tap, with null as its first argument, and kept in
				// the field so onPause and the permission callback can reach it.
				fingerprintHelper = new FingerprintHelper(null, this);
				if (!fingerprintHelper.isFingerprintOffered()) {
					if (fingerprintHelper.isHardwareDetected()) {
                  // first check if password is valid. if yes, ask user if he wants to use fingerprint
                  passwordSetController.setPassword(password, validation, null, false);
						if (Password.check(password, validation, null, this) == 1) {
							fingerprintHelper.askForFingerprint(password);
						}
					} else {
						// if no fingerprint scanner is present, proceed without asking for fingerprint usage
						passwordSetController.setPassword(password, validation, null, true);
					}
            	} else {
                    // if fingerprint usage was already offered, proceed without asking for fingerprint usage
                    passwordSetController.setPassword(password, validation, null, true);
                }
            }
        } else {
            // if fingerprint is disabled, proceed without asking
            passwordSetController.setPassword(password, validation, null, true);
        }
	}


	/**
	 * Stops any running fingerprint scan when the screen is left. The helper stays null until the
	 * set button is tapped with fingerprint enabled on API 23 or newer.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(fingerprintHelper != null) {
			fingerprintHelper.cancelScanning();
		}
	}

	/**
	 * Forwards a granted fingerprint permission to the helper created in onButtonSetPassword;
	 * denials do nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == FingerprintHelper.PERMISSION_REQUEST_FINGERPRINT && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fingerprintHelper.permissionGranted();
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Both password fields are emptied every time state is saved, before super records the
		// view state, so no password is kept in it.
		((EditText) findViewById(R.id.editTextPassword)).setText("");
		((EditText) findViewById(R.id.editTextPWValidation)).setText("");
		super.onSaveInstanceState(savedInstanceState);
	}
}
