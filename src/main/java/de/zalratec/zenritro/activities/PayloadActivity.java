/*
 * Base for activities that carry a push-token URL and can run a push-token workflow on a received
 * payload. onCreate copies the "push_token_url" extra into pushTokenUrl for subclasses to read.
 */
package de.zalratec.zenritro.activities;

import android.os.Bundle;

import de.zalratec.zenritro.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.services.AsyncTaskResult;
import de.zalratec.zenritro.services.DataManager;
import org.zenritro.authenticator.workflows.PushTokenWorkflow;

import org.json.JSONObject;

public class PayloadActivity extends ExitActivity implements NetworkResponseHandler {

	protected String pushTokenUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pushTokenUrl = getIntent().getStringExtra("push_token_url");
	}

	/**
	 * A null payload does nothing. Otherwise the given token is loaded into the DataManager
	 * singleton before PushTokenWorkflow starts, with this activity as its response handler; the
	 * handler's callbacks here are empty.
	 */
	protected void handlePayload(String payload, long tokenId){
		if (payload != null) {
			DataManager dataManager = DataManager.getInstance();
			dataManager.loadToken(tokenId);
			PushTokenWorkflow workflow = new PushTokenWorkflow(this,this, null);
			workflow.execute(payload);
		}
	}

	@Override
	public void onSuccess(AsyncTaskResult<JSONObject> result) {

	}

	@Override
	public void onError(String message, AsyncTaskResult<JSONObject> result) {

	}
}
