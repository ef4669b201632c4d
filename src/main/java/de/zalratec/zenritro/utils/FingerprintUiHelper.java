package de.zalratec.zenritro.utils;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalratec.zenritro.R;

/**
 * Shows the scan state in an icon and a text view, then passes the outcome on to Callback after a
 * delay.
 */
public class FingerprintUiHelper implements FingerprintHelperListener {
	public static final String TAG = FingerprintUiHelper.class.getName();

	static final long ERROR_TIMEOUT_MILLIS = 1600;
	static final long SUCCESS_DELAY_MILLIS = 1300;

	protected int mode;
	boolean selfCancelled;
	/**
	 * Puts back the hint colour, the hint text and the plain icon.
	 */
	Runnable mResetErrorTextRunnable = new Runnable() {
		@Override
		public void run() {
			errorTextView.setTextColor(
					errorTextView.getResources().getColor(R.color.hint_color, null));
			errorTextView.setText(
					errorTextView.getResources().getString(R.string.fingerprint_hint));
			icon.setImageResource(R.drawable.fingerprint);
		}
	};
	/**
	 * The pending notice of the last failure to the callback.
	 */
	Runnable mNotifyErrorRunnable;
	private final FingerprintHelper fingerprintHelper;
	private final ImageView icon;
	private final TextView errorTextView;
	private final Callback callback;

	/**
	 * Constructor for {@link FingerprintUiHelper}. This method is expected to be called from
	 * only the {@link FingerprintUiHelperBuilder} class.
	 */
	private FingerprintUiHelper(FingerprintHelper fingerprintHelper,
								ImageView icon, TextView errorTextView, Callback callback) {
		this.fingerprintHelper = fingerprintHelper;
		this.icon = icon;
		this.errorTextView = errorTextView;
		this.callback = callback;
	}

	public boolean isFingerprintAuthAvailable() {
		return fingerprintHelper.isFingerprintReady();
	}

	public void startListening(FingerprintManager.CryptoObject cryptoObject, int mode) {
		// When fingerprint is not ready it returns without scanning or storing mode.
		if (!isFingerprintAuthAvailable()) {
			return;
		}
		// mode is kept so the waiting retry can ask Callback for a matching CryptoObject.
		this.mode = mode;
		fingerprintHelper
				.startScanning(cryptoObject);
		icon.setImageResource(R.drawable.fingerprint);
	}

	public void stopListening() {
		fingerprintHelper.cancelScanning();
	}

	@Override
	public void authenticationFailed(String error, boolean isFatal) {
		// While selfCancelled is set, failures and waits are ignored.
		if (!selfCancelled) {
			showError(error, isFatal);
			Log.e(TAG, error);
			/* Notify the callback only after the error timeout. */
			icon.postDelayed(mNotifyErrorRunnable = new Runnable() {
				@Override
				public void run() {
					callback.onError();
				}
			}, ERROR_TIMEOUT_MILLIS);
		}
	}

	@Override
	public void waitingSensor(String info) {
		if (!selfCancelled) {
			showInfo(info);
			Log.i(TAG, info);
			// new Handler() binds to the calling thread's looper. After 3000 ms the scan restarts
			// only if cancelScanning ended it. The extra cancel does nothing then, because the
			// signal is already cleared.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (fingerprintHelper.isScanCancelled()) {
						fingerprintHelper.cancelScanning();
						FingerprintManager.CryptoObject crypto =
								callback.getCryptoObject(mode);
						startListening(crypto, mode);
					}
				}
			}, 3000);
		}
	}

	@Override
	public void authenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
		// Stops a pending reset, so the success text is not overwritten, and a pending failure
		// notice, so the callback gets the success alone.
		errorTextView.removeCallbacks(mResetErrorTextRunnable);
		icon.removeCallbacks(mNotifyErrorRunnable);
		icon.setImageResource(R.drawable.ic_fingerprint_success);
		errorTextView.setTextColor(
				errorTextView.getResources().getColor(R.color.success_color, null));
		errorTextView.setText(
				errorTextView.getResources().getString(R.string.fingerprint_success));
		// The 1300 ms delay keeps the success state visible before the caller moves on.
		icon.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(result);
			}
		}, SUCCESS_DELAY_MILLIS);
	}

	private void showError(CharSequence error, boolean isFatal) {
		icon.setImageResource(R.drawable.ic_fingerprint_error);
		errorTextView.setText(error);
		errorTextView.setTextColor(
				errorTextView.getResources().getColor(R.color.warning_color, null));
		errorTextView.removeCallbacks(mResetErrorTextRunnable);
		/* A fatal error keeps its message; other errors are reset after the timeout. */
		if (!isFatal) {
			errorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
		}
	}

	private void showInfo(CharSequence info) {
		icon.setImageResource(R.drawable.fingerprint);
		errorTextView.setText(info);
		errorTextView.setTextColor(
				errorTextView.getResources().getColor(R.color.hint_color, null));
		errorTextView.removeCallbacks(mResetErrorTextRunnable);
		// Info text always goes back to the hint after 1600 ms.
		errorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
	}

	/**
	 * The interface (to be implemented by the listener) for interaction between
	 * {@link FingerprintUiHelper} and its caller.
	 */
	public interface Callback {
		FingerprintManager.CryptoObject getCryptoObject(int mode);

		void onSuccess(FingerprintManager.AuthenticationResult result);

		void onError();
	}

	/**
	 * Builder class for {@link FingerprintUiHelper} which holds the {@link FingerprintHelper}
	 * and takes the other arguments in the {@link #build} method.
	 */
	public static class FingerprintUiHelperBuilder {

		private final FingerprintHelper fingerprintHelper;

		public FingerprintUiHelperBuilder(FingerprintHelper fingerprintHelper) {
			this.fingerprintHelper = fingerprintHelper;
		}

		public FingerprintUiHelper build(ImageView icon, TextView errorTextView, Callback callback) {
			FingerprintUiHelper helper = new FingerprintUiHelper(
					fingerprintHelper,
					icon, errorTextView, callback);
			// Building makes this the helper's only listener, replacing any earlier one.
			fingerprintHelper.setListener(helper);
			return helper;
		}
	}
}
