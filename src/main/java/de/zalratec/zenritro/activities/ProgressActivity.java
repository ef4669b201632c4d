/*
 * Shows the progress and outcome of a network task run for one token, such as pairing or
 * confirming a challenge. handleIntent reads the task, URL, message, success text, TAN and tokenId
 * from the intent and starts ProgressController, with this activity as both response handler and
 * progress updater. A successful result moves a token from NEW to PAIRED, or from PAIRED to
 * CONFIRMED, and saves it in the Tokens singleton. On error a new token, or any token in a
 * REG_FINISH task, is removed; otherwise the TAN is shown in ShowTanActivity.
 */
package de.zalratec.zenritro.activities;

import static de.zalratec.zenritro.Token.TokenStatus.CONFIRMED;
import static de.zalratec.zenritro.Token.TokenStatus.NEW;
import static de.zalratec.zenritro.Token.TokenStatus.PAIRED;
import static de.telvavex.secureobject.TkType.PUSHTK;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Token;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.activities.interfaces.NetworkResponseHandler;
import de.zalratec.zenritro.activities.interfaces.ProgressUpdater;
import de.zalratec.zenritro.controllers.ProgressController;
import org.zenritro.authenticator.services.AsyncTaskResult;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.InvalidQrCodeException;
import de.zalratec.zenritro.services.NetworkManager;
import de.zalratec.zenritro.utils.ZenriTroResponseParser;
import de.zalratec.zenritro.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressActivity extends BaseActivity implements NetworkResponseHandler,ProgressUpdater {

	private DataManager dm = DataManager.getInstance();
	private String tan;
	private Button buttonProgress;
	private TextView textViewProgressMessage;
	/**
	 * Set to -1 when the intent has no tokenId.
	 */
	private long tokenId;

	/**
	 * Text from the SUCCESS extra; onSuccess() shows it before any push-specific message replaces
	 * it.
	 */
	private String success;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getViewId(this));

		setContentView(R.layout.progress_activity);
		createTopToolbar(savedInstanceState, "", R.id.progress_toolbar_container, getIcons(false,false,false));
		textViewProgressMessage = (TextView) findViewById(R.id.textViewProgressMessage);

		buttonProgress = (Button) findViewById(R.id.buttonProgress);
		buttonProgress.setText(R.string.cancel);

		// An invalid QR code thrown while starting the task closes the screen without showing a
		// message.
		try{
			handleIntent();
		}catch (InvalidQrCodeException e ){
			finish();
		}

	}

	@Override
	public void updateProgress(Integer progress) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setProgress(progress);
	}

	/**
	 * A challenge timeout takes precedence. Otherwise the token's current status picks the check:
	 * pairing for NEW, challenge for PAIRED. A missing token or any other status leaves the
	 * message unchanged, although the button already reads done. A null result or a JSON error
	 * goes to onError.
	 */
	@Override
	public void onSuccess(AsyncTaskResult<JSONObject> result) {
		buttonProgress.setText(R.string.done);
		if(result != null && result.getResult() != null) {
			try{
				JSONObject jsonObject = result.getResult();
				ZenriTroResponseParser parser = new ZenriTroResponseParser(jsonObject);
				if (parser.challengeTimeout()) {
				    onChallengeTimeout();

				} else {

					Tokens tokens = Tokens.getInstance();
					Token token = tokens.get(tokenId);

					if (token != null) {
						if (token.getStatus().equals(NEW)) {
							if (parser.isPairingSuccessful()) {
								onSuccess();
							} else {
								onFailed();
							}
						} else if (token.getStatus().equals(PAIRED)) {
							if (parser.isChallengeSuccessful()) {
								onSuccess();
							} else {
								onFailed();
							}
						}
					}
				}
			}catch (JSONException e){
				onError(getString(R.string.error_parse_json),null);
			}

		}else{
			onError(getString(R.string.error_parse_json),null);
		}
	}

	@Override
	public void onError(String message,AsyncTaskResult<JSONObject> result) {
		Tokens tokens = Tokens.getInstance();
		Token token = tokens.get(tokenId);
		buttonProgress.setText(R.string.done);
		if (token != null) {

			// A token that is still NEW, or a REG_FINISH task, counts as failed registration: the
			// error is shown, and the token is dropped from the list and saved. A paired token
			// instead opens the TAN screen with Abort set, so that screen reports a send failure.
			boolean isRegFinish = getIntent().getStringExtra("TASK").equals("REG_FINISH");
			if (!(token.getStatus().equals(NEW) || isRegFinish)) {
				Intent intent = new Intent(this, ShowTanActivity.class);
				intent.putExtra("TAN", tan);
				intent.putExtra("Abort",true);
				startActivity(intent);
			} else {
				showError(getString(R.string.message_error),message);
				tokens.getTokenList().remove(token);
				tokens.save();
			}
		}
		finish();
	}

	/**
	 * Advances the status by one step and saves it; for push tokens a push-specific message
	 * replaces the success text. Example: a NEW push token becomes PAIRED and shows
	 * main_reg_start_push.
	 */
	public void onSuccess() {
		textViewProgressMessage.setText(success);

		Tokens tokens = Tokens.getInstance();
		Token token = tokens.get(tokenId);

		if (token != null) {
			if (token.getStatus().equals(NEW)) { // pairing
				saveStatus(token, PAIRED);
				if (token.getType().equals(PUSHTK)) { //push notification
					textViewProgressMessage.setText(R.string.main_reg_start_push);
				}
			} else if (token.getStatus().equals(PAIRED)) { //tan or otp
				saveStatus(token, CONFIRMED);
				if (token.getType().equals(PUSHTK)) { // push notification
					textViewProgressMessage.setText(R.string.activation_successful);
				}
			}
		}
	}

	/**
	 * A failed check for a paired token reuses the challenge-expired message.
	 */
	public void onFailed() {
		Tokens tokens = Tokens.getInstance();
		Token token = tokens.get(tokenId);
		if (token != null) {
			if (token.getStatus().equals(NEW)) {
				onPairingQRCodeFailed();
			} else if (token.getStatus().equals(PAIRED)) { // tan or otp
				onChallengeTimeout();
			}
		}
	}

	public void onChallengeTimeout() {
		textViewProgressMessage.setText(R.string.challenge_expired);
	}

	public void onPairingQRCodeFailed() {
		textViewProgressMessage.setText(R.string.message_pairing_request_fail);
	}


	public void onBackButton(View view){
		finish();
	}

	private void handleIntent() throws InvalidQrCodeException {
		Intent intent = getIntent();

		String url = intent.getStringExtra("URL");
		String message = intent.getStringExtra("MESSAGE");
		success = intent.getStringExtra("SUCCESS");
		tan = intent.getStringExtra("TAN");
		tokenId = intent.getLongExtra("tokenId",-1);

		if(message != null){
			textViewProgressMessage.setText(message);
		}
		dm.setContext(this);
		ProgressController controller = new ProgressController(this, new NetworkManager(),this, this);
		controller.processTask(intent.getStringExtra("TASK"), url, tokenId);
	}

	/**
	 * The changed token is written back through addOrReplace on the shared Tokens singleton.
	 */
	private void saveStatus(Token token, Token.TokenStatus status) {
		token.setStatus(status);
		Tokens.getInstance().addOrReplace(token);
	}

}
