/*
 * Drives fingerprint setup and authentication for an activity, on top of FingerprintManager and a
 * FingerprintDialogFragment. The offer methods walk a chain of checks: permission, secure
 * lockscreen, enrolled fingerprints, then a confirm stage. A missing step requests the permission
 * or shows the dialog at the matching stage and returns false. startScanning registers this object
 * as the sensor callback, and the callback overrides forward results to the listener, which must
 * be set before scanning. Whether fingerprint use is enabled and whether it was offered are kept
 * as boolean preferences.
 */
package de.zalratec.zenritro.utils;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.activities.Fragments.FingerprintDialogFragment;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

	public static final String TAG = FingerprintHelper.class.getName();
	/**
	 * Request code passed to requestPermissions, so the permission result can be matched to this
	 * request.
	 */
	public static final int PERMISSION_REQUEST_FINGERPRINT = 171;
	public static final String FINGERPRINT_OFFERED = "FINGERPRINT_OFFERED";

	private KeyguardManager keyguardManager;

	private FingerprintManager fingerprintManager;
	private CancellationSignal cancellationSignal;
	private Activity activity;
	private FingerprintDialogFragment fingerprintDialog;
	private FingerprintHelperListener listener;
	/**
	 * Set by cancelScanning and cleared when a new scan starts.
	 */
	private boolean scanCancelled = false;

	/**
	 * This constructor leaves the listener unset. Call setListener before any scan, since the
	 * callbacks use getListener without a null check.
	 */
	public FingerprintHelper(Activity activity) {
		this.activity = activity;
		fingerprintManager = (FingerprintManager) activity.getSystemService(
				Context.FINGERPRINT_SERVICE);
		keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		fingerprintDialog = new FingerprintDialogFragment();
		fingerprintDialog.setFingerprintHelper(this);
	}

	public FingerprintHelper(FingerprintHelperListener listener, Activity activity) {
		this.activity = activity;
		fingerprintManager = (FingerprintManager) activity.getSystemService(
				Context.FINGERPRINT_SERVICE);
		keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		fingerprintDialog = new FingerprintDialogFragment();
		fingerprintDialog.setFingerprintHelper(this);
		setListener(listener);
	}

	/**
	 * Only shows the dialog at the FINGERPRINT stage; the sensor starts with startScanning.
	 */
	public void authenticate() {
		fingerprintDialog.setStage(FingerprintDialogFragment.Stage.FINGERPRINT);
		showDialog();
	}

	public void startScanning(FingerprintManager.CryptoObject cryptoObject) {
		// A cancelled CancellationSignal cannot be reused, so each scan gets a new one.
		cancellationSignal = new CancellationSignal();
		scanCancelled = false;

		try {
			fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		} catch (SecurityException e) {
			// A SecurityException, e.g. a missing permission, is reported as a fatal failure.
			getListener().authenticationFailed("An error occurred:\n" + e.getMessage(), true);
			Log.e(TAG, "An error occurred", e);
			Log.e(TAG, e.getStackTrace().toString());
		} catch (Exception e) {
			getListener().authenticationFailed("An error occurred\n" + e.getMessage(), true);
			Log.e(TAG, "An error occurred", e);
			Log.e(TAG, e.getStackTrace().toString());
		}
	}

	public void cancelScanning() {
		// Only an active scan is cancelled; a second call does nothing.
		if (cancellationSignal != null) {
			scanCancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		// A cancelled operation is reported as waiting for the sensor, and every other error code
		// as a fatal failure.
		if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
			getListener().waitingSensor("Waiting for fingerprint sensor...");
		} else {
			getListener().authenticationFailed("Authentication error\n" + errString, true);
		}
		Log.e(TAG, "Authentication error: " + errString);
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
		// Help messages are passed on as non-fatal failures and scanning goes on.
		getListener().authenticationFailed("Authentication help\n" + helpString, false);
		Log.i(TAG, "Authentication help: " + helpString);
	}

	@Override
	public void onAuthenticationFailed() {
		// A non-matching finger ends the scan here, so a new startScanning is needed to try again.
		cancelScanning();
		getListener().authenticationFailed("Authentication failed.", false);
		Log.i(TAG, "Authentication failed");
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// The listener is told before the signal is cancelled.
		getListener().authenticationSucceeded(result);
		cancelScanning();
	}

	public boolean hasSecureLockscreen() {
		return keyguardManager.isKeyguardSecure();
	}

	public boolean hasFingerprintPermission() {
		return ContextCompat.checkSelfPermission(
				activity,
				Manifest.permission.USE_FINGERPRINT
		) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasEnrolledFingerprints() {
		return fingerprintManager.hasEnrolledFingerprints();
	}

	public void requestFingerprintPermission() {
		ActivityCompat.requestPermissions(activity,
				new String[]{Manifest.permission.USE_FINGERPRINT},
				PERMISSION_REQUEST_FINGERPRINT);
	}

	public boolean permissionGranted() {
		// Without a secure lockscreen the dialog offers one and the chain stops with false.
		if (!hasSecureLockscreen()) {
			offerSecureLockscreen();
			return false;
		} else {
			return lockscreenSecured();
		}

	}

	public boolean lockscreenSecured() {
		// Returns true only through fingerprintEnrolled; without enrolled fingerprints it offers
		// enrollment and returns false.
		if (!fingerprintManager.hasEnrolledFingerprints()) {
			offerFingerprintEnrolling();
			return false;
		} else {
			return fingerprintEnrolled();
		}
	}

	public boolean fingerprintEnrolled() {
		fingerprintDialog.setStage(FingerprintDialogFragment.Stage.CONFIRM_FINGERPRINT);
		showDialog();
		// Always true once the confirm stage is shown.
		return true;
	}

	private void showDialog() {
		// A visible dialog only switches stage. Showing an already added fragment again throws
		// IllegalStateException, hence the replacement below.
		if (fingerprintDialog.isVisible()) {
			fingerprintDialog.updateStage();
		} else {
			if (fingerprintDialog.isAdded()) {
				/* Added but not visible: replace it with a new dialog keeping stage and
				 * password */
				FingerprintDialogFragment.Stage stage = fingerprintDialog.getStage();
				String password = fingerprintDialog.getPassword();
				fingerprintDialog.dismiss();
				fingerprintDialog = new FingerprintDialogFragment();
				// The new dialog has to be linked back to this helper like the one from the
				// constructor.
				fingerprintDialog.setFingerprintHelper(this);
				fingerprintDialog.setPassword(password);
				fingerprintDialog.setStage(stage);
			}
			fingerprintDialog.show(activity.getFragmentManager(), FingerprintDialogFragment.TAG);
		}
	}

	public void fingerprintConfirmed() {
		// Stores the enabled flag that isFingerprintEnabled reads back.
		Preference.setBooleanDefaultPreference(
				activity,
				R.string.use_fingerprint_to_authenticate_key,
				true
		);
	}

	/* Requests the permission if missing. Otherwise usePassword asks for the password,
	 * else the lockscreen and fingerprint setup are checked. */
	public boolean offerFingerprint(boolean usePassword) {
		if (!hasFingerprintPermission()) {
			// Returns false at once; the answer arrives later in the activity's permission result.
			requestFingerprintPermission();
			return false;
		} else {
			if (usePassword) {
				askForPassword();
				return true;
			} else {
				return permissionGranted();
			}
		}
	}


	public void askForPassword() {
		fingerprintDialog.setStage(FingerprintDialogFragment.Stage.PASSWORD);
		showDialog();
	}

	public void askForFingerprint(String password) {
		fingerprintDialog.setStage(FingerprintDialogFragment.Stage.OFFER_FINGERPRINT);
		showDialog();
		// fingerprintDialog may have been replaced inside showDialog, so the password is set on
		// the current dialog.
		fingerprintDialog.setPassword(password);
		Preference.setBooleanPreference(activity, FINGERPRINT_OFFERED, true);
	}

	private void offerSecureLockscreen() {
		fingerprintDialog.setStage(FingerprintDialogFragment.Stage.OFFER_LOCKSCREEN);
		showDialog();
	}

	private void offerFingerprintEnrolling() {
		fingerprintDialog.setStage(FingerprintDialogFragment.Stage.OFFER_FINGERPRINT_ENROLLMENT);
		showDialog();
	}

	public boolean isFingerprintReady() {
		// Returns false at the first missing requirement: API 23, the service, hardware, secure
		// lockscreen, permission, enrolled fingerprints.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		if (fingerprintManager == null) {
			return false;
		}
		if (!fingerprintManager.isHardwareDetected()) {
			return false;
		}
		if (!hasSecureLockscreen()) {
			return false;
		}
		if (!hasFingerprintPermission()) {
			return false;
		}
		if (!hasEnrolledFingerprints()) {
			return false;
		}
		return true;
	}

	public boolean isHardwareDetected() {
		if (fingerprintManager == null) {
			return false;
		}

		return fingerprintManager.isHardwareDetected();
	}

	public boolean isUnsupportedHardwareDetected() {
		// True only when the package manager reports the feature named here and the build
		// manufacturer equals the string below, ignoring case.
		boolean hasFingerprintFeatureUsingPackageManager = activity.getPackageManager()
				.hasSystemFeature("com.sec.feature.fingerprint_manager_service");

		boolean isSamsung = false;

		String manufacturer = Build.MANUFACTURER;
		if (manufacturer.toLowerCase().equals("samsung")) {
			isSamsung = true;
		}

		return hasFingerprintFeatureUsingPackageManager && isSamsung;
	}

	public boolean isFingerprintEnabled() {
		return Preference.getBooleanDefaultPreference(
				activity,
				R.string.use_fingerprint_to_authenticate_key
		);
	}

	public boolean isFingerprintOffered() {
		return Preference.getBooleanPreference(activity, FINGERPRINT_OFFERED);
	}

	public FingerprintHelperListener getListener() {
		return listener;
	}

	public void setListener(FingerprintHelperListener listener) {
		this.listener = listener;
	}

	public void disableFingerprint() {
		// The preference is turned off first, so it stays off even if deleting the keys fails;
		// such a failure is only printed.
		Preference.setBooleanDefaultPreference(
				activity,
				R.string.use_fingerprint_to_authenticate_key,
				false
		);
		try {
			new KeystoreProviderHelper(activity).deleteFingerprintKeys();
		} catch (KeyStoreException | CertificateException
				| NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
		}
	}

	public void setFingerprintOffered(boolean fingerprintOffered) {
		Preference.setBooleanPreference(activity, FINGERPRINT_OFFERED, fingerprintOffered);
	}

	/* If fingerprint hardware is detected, resets the offered flag and offers fingerprint,
	 * asking for the password first in the case of usePassword. */
	public void enableFingerprint(boolean usePassword) {
		if (isHardwareDetected()) {
			setFingerprintOffered(false);
			offerFingerprint(usePassword);
		}
	}

	public void setPassword(String password) {
		fingerprintDialog.setPassword(password);
	}

	public boolean isScanCancelled() {
		// Lets a listener tell whether the last scan ended through cancelScanning.
		return scanCancelled;
	}

}
