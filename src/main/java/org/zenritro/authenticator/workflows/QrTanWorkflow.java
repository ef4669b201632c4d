/*
 * Handles a scanned QR code for the token whose id is fixed at construction, branching on that
 * token's status. A CONFIRMED token has the code parsed as a challenge and shown in
 * ValidateChallengeActivity. A PAIRED token finishes pairing, through ProgressActivity with task
 * REG_FINISH when AutoTAN is on, or otherwise by sending the response here and showing the TAN. A
 * missing or NEW token starts pairing through ProgressActivity with task REG_START.
 */
package org.zenritro.authenticator.workflows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import de.zalratec.zenritro.Token;
import de.telvavex.secureobject.ChalType;
import de.telvavex.secureobject.Challenge;

import java.net.MalformedURLException;
import java.net.URL;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.ProgressActivity;
import org.zenritro.authenticator.activities.ShowTanActivity;
import org.zenritro.authenticator.activities.ValidateChallengeActivity;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.activities.interfaces.ProgressUpdater;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.services.InvalidChallengeException;
import org.zenritro.authenticator.services.InvalidQrCodeException;
import org.zenritro.authenticator.utils.Preference;

public class QrTanWorkflow extends Workflow {
	/**
	 * Used only for ProgressActivity intents; executeChallenge builds its own factory.
	 */
	private IntentFactory intentFactory;
	private static final String TAG = "QrTanWorkflow";
	private long tokenId;
	private ProgressUpdater progressUpdater;
	private NetworkResponseHandler responseHandler;

	public QrTanWorkflow(Context context, long tokenId, IntentFactory intentFactory, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) {
		super(context);
		this.intentFactory = intentFactory;
		this.tokenId = tokenId;
		this.progressUpdater = progressUpdater;
		this.responseHandler = responseHandler;
	}
	
	/**
	 * Start a workflow based on given QR code.
	 */
	public void execute(String qrCode) {
		try {
			Token token = Tokens.getInstance().get(tokenId);
			// The null checks come first so a missing token reaches the last branch and starts
			// pairing; a token in any other status is ignored.
			if (token != null && token.getStatus().equals(Token.TokenStatus.CONFIRMED))
				executeChallenge(getChallenge(qrCode));
			else if (token != null && token.getStatus().equals(Token.TokenStatus.PAIRED))
				pairingSecondStep(qrCode, tokenId);
			else if (token == null || token.getStatus().equals(Token.TokenStatus.NEW))
				pairingFirstStep(qrCode, tokenId); // new token workflow
		} catch (MalformedURLException | InvalidQrCodeException e) {
            // MalformedURLException comes from the callback host parsing in executeChallenge.
            popup(R.string.message_invalid_qrtan);
		}
	}
	
	private void executeChallenge(Challenge challenge) throws MalformedURLException {
		if (challenge == null) {
			Log.d(TAG, "Challenge failed");
			Toast.makeText(context, R.string.message_scan_error, Toast.LENGTH_SHORT).show();
		} else {
			// This local factory hides the injected field.
			IntentFactory intentFactory = new IntentFactory();
			Intent intent = intentFactory.create(context, ValidateChallengeActivity.class);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // flag required for calling from out of a Service
				Preference.setBooleanPreference(context, "invoked_programmatically", true);
			}
			intent.putExtra("MESSAGE", challenge.getMessage());
			if (challenge.getCt() == ChalType.AUTH)
				intent.putExtra("MESSAGE", challenge.getLogin() + challenge.getHost());
			if (challenge.getCallbackUrl() != null && !challenge.getCallbackUrl().equals("")) {
                                // Unlike the push flow, there is no "/v1" segment and only the
                                // accept signature is sent: base B, transaction 42 and accept A
                                // give "B?transactionid=42&pass=A".
                                String callbackUrl =
                                                challenge.getCallbackUrl()
                                                        + "?transactionid="
                                                        + challenge.getTr()
                                                        + "&pass="
                                                        + challenge.getSignatureAccept();
                                intent.putExtra("CB_URL", callbackUrl);
                            
                                if(callbackUrl == null || callbackUrl.isEmpty())
                                        intent.putExtra("CB_DOMAIN", (String) null);
                                else
                                        intent.putExtra("CB_DOMAIN", (new URL(callbackUrl)).getHost());
			}
			intent.putExtra("TAN", challenge.getTan());
			intent.putExtra("TR", challenge.getTr());
			intent.putExtra("AutoTAN", isAutoTAN());
			intent.putExtra("ExpertMode", isExpertMode());
			intent.putExtra("ORIGIN", getClass().getSimpleName());
			// The stored tokenId is sent, tying the challenge to the token given at construction.
			intent.putExtra("tokenId", tokenId);
			context.startActivity(intent);
		}
	}

	/**
	 * Returns null on any failure: an invalid challenge also shows the invalid-QR popup, and other
	 * exceptions are only logged. Because executeChallenge toasts on null, an invalid challenge
	 * for a confirmed token shows both the popup and the scan-error toast.
	 */
	private Challenge getChallenge(String qrCode) {
		Challenge challenge = null;
		try {
			challenge = dm.getChallenge(qrCode);
		} catch (InvalidChallengeException e) {
			popup(R.string.message_invalid_qrtan);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return challenge;
	}
	
	// first pairing step for a new token
	private void pairingFirstStep(String qrCode, long tokenId) {
		// No TAN is passed at this step, so the TAN extra is empty; the two strings become the
		// progress and success messages.
		startProgressActivity("REG_START", context, qrCode, "", tokenId, context.getString(R.string.sending_pairing_info), context.getString(R.string.main_reg_start));
	}
	
	private void pairingSecondStep(String qrCode, long tokenId) {
		Challenge challenge = getChallenge(qrCode);
		// A null challenge stops here; getChallenge has already shown or logged the reason.
		if (challenge != null) {
			// isAutoTAN defaults to true, so the REG_FINISH branch runs unless the preference was
			// turned off.
			if (isAutoTAN())
				startProgressActivity("REG_FINISH", context, qrCode, challenge.getTan(), tokenId,
					context.getString(R.string.main_reg_finish), context.getString(R.string.activation_successful));
			else
				try {
					// Only this manual branch uses the constructor's handler and progress updater.
					// saveToken and the TAN screen follow as soon as this call returns.
					dm.getQrTokenChallengeResponse(qrCode, false, responseHandler, progressUpdater);
					dm.saveToken();
					ShowTanActivity.show(context, challenge.getTan());
				} catch (InvalidChallengeException e) {
					Log.e(TAG, e.getMessage());
				}

		}
	}

	private void startProgressActivity(String task, Context context, String qrCode, String tan, long tokenId, String message, String success) {
		// URL carries the raw QR code text, not a parsed challenge.
		Intent progressIntent = intentFactory.create(context, ProgressActivity.class);
		progressIntent.putExtra("TASK", task);
		progressIntent.putExtra("URL", qrCode);
		progressIntent.putExtra("MESSAGE", message);
		progressIntent.putExtra("SUCCESS", success);
		progressIntent.putExtra("TAN", tan);
		progressIntent.putExtra("tokenId", tokenId);
		context.startActivity(progressIntent);
	}

}
