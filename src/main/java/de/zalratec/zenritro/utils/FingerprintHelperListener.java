/*
 * Receives FingerprintHelper's scan outcomes: waiting for the sensor, a fatal or non-fatal
 * failure, or success.
 */
package de.zalratec.zenritro.utils;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintHelperListener {
	void waitingSensor(String info);

	void authenticationFailed(String message, boolean isFatal);

	void authenticationSucceeded(FingerprintManager.AuthenticationResult result);
}
