/*
 * Gatekeeper screen that unlocks the stored secure object with the user's password and then moves
 * on. onCreate first forwards any push-token URL from the launching intent. It then either
 * redirects to the change, wizard or set-password screen when no usable password exists, or
 * prepares wrong-attempt counting and an optional fingerprint scan. onButtonLogin checks the typed
 * password through the DataManager singleton, loads the tokens on success and opens the main
 * screen, passing pushTokenUrl as the "push_token_url" extra. onNewIntent and onPause keep the
 * push handling and the fingerprint scan in step with the activity lifecycle.
 */
package de.zalratec.zenritro.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.FingerprintHelper;
import de.zalratec.zenritro.utils.Preference;

public class PasswordQueryActivity extends PayloadActivity {

	DataManager dataManager;
	Routes routes = new Routes(new IntentFactory());
	FingerprintHelper fingerprintHelper;
	int wrong_count;
	boolean use_fingerprint = false;

	boolean count_wrong_attempts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = DataManager.getInstance();
		// The DataManager singleton gets this activity as its context before handlePushToken runs,
		// because that method hands dataManager to routes.goToNext.
		dataManager.setContext(this);
		// check whether we came from external wrt. push tokens
		handlePushToken(getIntent());

		setContentView(R.layout.password_query_activity);

		// Brand-specific toolbar icons
		if (getResources().getString(R.string.app_brand).equals("1822")) {
			createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.toolbar_container, getIcons(false,false,true));
		} else {
			createTopToolbar(savedInstanceState, R.string.pw_set_title, R.id.toolbar_container, getIcons(false,false,false));
		}

		// A secure object that still holds the default password sends the user to change it. No
		// secure object at all sends them to the first-start wizard or straight to setting a
		// password, depending on show_initial_wizard.
		if (dataManager.secureObjectExists()) {
			if (dataManager.isDefaultPassword()) {
				routes.navigateTo(this,"PasswordChangeActivity");
			} else {
				wrong_count = 0;

				count_wrong_attempts = getResources().getBoolean(R.bool.count_wrong_passwords);

				// Fingerprint login needs API 23 (M) or newer, the enable_fingerprint resource and
				// the user's preference. The scan starts only when the helper reports hardware
				// present, ready and enabled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					use_fingerprint = getResources().getBoolean(R.bool.enable_fingerprint) &&
							Preference.getBooleanDefaultPreference(this, R.string.use_fingerprint_to_authenticate_key);
					if (use_fingerprint) {
						fingerprintHelper = new FingerprintHelper(this);
						if (fingerprintHelper.isHardwareDetected() &&
								fingerprintHelper.isFingerprintReady() && fingerprintHelper.isFingerprintEnabled()) {
							fingerprintHelper.authenticate();
						}
					}
				} else {
					use_fingerprint = false;
				}
			}
		} else {
			if (getResources().getBoolean(R.bool.show_initial_wizard)) {
				routes.navigateTo(this,"FirstStartActivity");
			} else {
				routes.navigateTo(this,"PasswordSetActivity");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handlePushToken(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(fingerprintHelper != null) {
			fingerprintHelper.cancelScanning();
		}
	}
	
	/**
	 * Button handler for login. On a correct password the tokens are loaded, and the main screen
	 * opens only when this window has focus, is the task root or carries a push-token URL; the
	 * activity finishes either way. On a wrong password the warning appears only if
	 * count_wrong_attempts is set, and the field is cleared in every case.
	 */
	public void onButtonLogin(View view){
		EditText editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		String password = editTextPassword.getText().toString();
		boolean correct = DataManager.getInstance().openSecureObject(password);
		if (correct) {
			Tokens tokens = Tokens.getInstance();
			tokens.load();

			if (hasWindowFocus() || isTaskRoot() || (pushTokenUrl != null)) {
				goToMainActivity();
			}

			wrong_count = 0;
			finish();

		} else if (count_wrong_attempts) {
			TextView textViewWrongPwdWarning = (TextView) findViewById(R.id.wrongPasswordWarning);
			TextView textViewWrongPwdHelp = (TextView) findViewById(R.id.wrongPasswordHelp);

			textViewWrongPwdWarning.setText(R.string.password_not_correct);
			wrong_count++;
			// The hint appears from the third failure on: counts 1 and 2 show only the warning,
			// while 3 and later add the hint. The count resets on a successful login or in
			// onCreate.
			if (wrong_count >= 3) {
				textViewWrongPwdHelp.setText(R.string.password_hint);
			}
		}
		editTextPassword.setText("");
	}


	private void goToMainActivity() {
		Bundle extras = new Bundle();
		extras.putString("push_token_url", pushTokenUrl);
		(new Routes(new IntentFactory())).navigateTo(this, "MainActivity", extras);
	}

	/**
	 * Forwards only a granted fingerprint permission request to the helper; other request codes
	 * and denials are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == FingerprintHelper.PERMISSION_REQUEST_FINGERPRINT && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			fingerprintHelper.permissionGranted();

		}
	}

	/*****
	 * handle push tokens
	 */
	private void handlePushToken(Intent intent) {
		//Check, if started for pushtoken registration
		if (intent != null) {
			// The incoming extra is "url", while the forwarded one is "push_token_url". This local
			// shadows the inherited pushTokenUrl field, so the field is left unchanged here.
			String pushTokenUrl = intent.getStringExtra("url");
			if (pushTokenUrl != null) {

				Bundle extras = new Bundle();
				extras.putString("push_token_url", pushTokenUrl);
				routes.navigateTo(this, routes.goToNext(this, dataManager), extras);
			}
		}
	}
}
