/*
 * Drives push tokens from a challenge URL. execute looks up the token whose id DataManager
 * extracts from the URL. A CONFIRMED token has its challenge fetched and shown in
 * ValidateChallengeActivity; a PAIRED token sends the pairing response and, on server success,
 * becomes CONFIRMED, is saved and MainActivity opens. Called with null, execute first fetches the
 * pending challenge list and re-enters itself with the first entry. The constructor's handler and
 * progress updater receive the pairing results and getChallenges results.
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.MainActivity;
import org.zenritro.authenticator.activities.ValidateChallengeActivity;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.activities.interfaces.ProgressUpdater;
import org.zenritro.authenticator.services.AsyncTaskResult;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.services.InvalidChallengeException;
import org.zenritro.authenticator.utils.ZenriTroResponseParser;
import org.zenritro.authenticator.utils.Preference;

/**
 * Handles pairing and challenges of push tokens.
 */
public class PushTokenWorkflow extends Workflow {
	private static final String TAG = "PushTokenWorkflow";

	private ProgressUpdater progressUpdater;
	private NetworkResponseHandler responseHandler;
	/**
	 * Same object as Workflow's protected context, which this field hides; the constructor sets
	 * both.
	 */
	private Context context;

	/**
	 *
	 * @param context
	 * 				needed for activity invocation (e.g. startActivity)
	 */
	public PushTokenWorkflow(Context context, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) {
		super(context);
		this.context = context;
		this.responseHandler = responseHandler;
		this.progressUpdater = progressUpdater;
	}
	
	/**
	 * Processes the given challenge URL; with null, fetches the pending
	 * challenges and processes the first one.
	 */
	public void execute(String challengeUrl) {
		NetworkResponseHandler networkResponseHandler;
		if (challengeUrl == null){
			// Private handler for the null case. Its results never reach the constructor's
			// handler, errors are dropped, and a response that is not a challenge list, or is an
			// empty list, ends the flow silently.
			networkResponseHandler = new NetworkResponseHandler() {
				@Override
				public void onSuccess(AsyncTaskResult<JSONObject> result) {
					ZenriTroResponseParser parser = new ZenriTroResponseParser(result.getResult());
					List<String> list;
					if (parser.isChallengeList()) {
						list = parser.getChallengesList();
						// Only the first pending challenge is handled; the others are not
						// processed by this call.
						if (!list.isEmpty())
							PushTokenWorkflow.this.execute(list.get(0));
					}
				}
				@Override
				public void onError(String e, AsyncTaskResult<JSONObject> result) {
				}
			};
			dm.getChallenges(networkResponseHandler, progressUpdater);
			return;
		}
		// A URL that yields no stored token shows the invalid-challenge popup and stops.
		final Token token = Tokens.getInstance().get(dm.getTokenIdFromUrl(challengeUrl));
		if (token == null) {
            popup(R.string.message_invalid_challenge);
			return;
		}
		try {
			// Tokens in any other status, such as NEW, fall through and nothing happens.
			if (token.getStatus().equals(Token.TokenStatus.CONFIRMED)) {
				Challenge challenge;
				// When the context already is ValidateChallengeActivity, no challenge is fetched
				// or shown for a confirmed token.
				if (!(context instanceof ValidateChallengeActivity)) {
					challenge = dm.getChallenge(challengeUrl);
					executeChallenge(token, challenge);
				}
            } else if (token.getStatus().equals(Token.TokenStatus.PAIRED)) {
                // Sends the pairing response. Only when the server accepts it is the token marked
                // CONFIRMED and saved; every answer then goes on to the constructor's handler.
                dm.setContext(context);
                dm.getPushTokenChallengeResponse(challengeUrl,true,new NetworkResponseHandler() {
                    @Override
                    public void onSuccess(AsyncTaskResult<JSONObject> result) {
                        try {
                            // A JSONException from the parser is only logged and leaves the token
                            // PAIRED and unsaved.
                            if (new ZenriTroResponseParser(result.getResult()).isChallengeSuccessful()) {
                                token.setStatus(Token.TokenStatus.CONFIRMED);
                                dm.saveToken();
                                IntentFactory intentFactory = new IntentFactory();
                                Intent intent = intentFactory.create(context, MainActivity.class);
                                // When started from outside an activity, MainActivity is also kept
                                // out of history and opened without animation.
                                if (!(context instanceof Activity)) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // flag required for calling from out of a Service
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    Preference.setBooleanPreference(context, "invoked_programmatically", true);
                                }

                                context.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        responseHandler.onSuccess(result);
                    }

                    @Override
                    public void onError(String e, AsyncTaskResult<JSONObject> result) {
                        responseHandler.onError(e, result);
                    }
                }, progressUpdater);
            }

		} catch (InvalidChallengeException e) {
            // Thrown by dm.getChallenge. A MalformedURLException comes from the callback host
            // parsing in executeChallenge and is only logged, so no activity starts.
            popup(R.string.message_invalid_challenge);
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void executeChallenge(Token token, Challenge challenge) throws MalformedURLException {
		if (challenge == null) {
			Log.d(TAG, "Challenge failed");
			// A null challenge ends with a short scan-error toast instead of opening the
			// validation screen.
			Toast.makeText(context, R.string.message_scan_error, Toast.LENGTH_SHORT).show();
		} else {
			IntentFactory intentFactory = new IntentFactory();
			Intent intent = intentFactory.create(context, ValidateChallengeActivity.class);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // flag required for calling from out of a Service
				Preference.setBooleanPreference(context, "invoked_programmatically", true);
			}
			intent.putExtra("MESSAGE", challenge.getMessage());
			// For AUTH challenges the message is replaced by login and host joined with no
			// separator.
			if (challenge.getCt() == ChalType.AUTH)
				intent.putExtra("MESSAGE", challenge.getLogin() + challenge.getHost());

			if (challenge.getCallbackUrl() != null && !challenge.getCallbackUrl().equals("")) {
                        // With base B, transaction 42, accept signature A and deny signature D,
                        // this gives "B/v1?transactionId=42&signatureAccept=A&signatureDeny=D".
                        String callbackUrl =
                                        challenge.getCallbackUrl()
                                                       + "/v1"
                                                       + "?transactionId="
                                                       + challenge.getTr()
                                                       + "&signatureAccept="
                                                       + challenge.getSignatureAccept()
                                                       + "&signatureDeny="
                                                       + challenge.getSignatureDeny();
                       // Besides the full URL, CB_DOMAIN receives its host as parsed by
                       // java.net.URL. A base it cannot parse throws MalformedURLException out of
                       // this method before startActivity.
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
			// The id comes from the token object, whereas QrTanWorkflow sends its stored tokenId
			// field.
			intent.putExtra("tokenId", token.getId());
			context.startActivity(intent);
		}
	}

	public void getChallenges() {
		// Unlike execute(null), results go straight to the constructor's handler and no challenge
		// is opened.
		dm.getChallenges(responseHandler, progressUpdater);
	}
}
