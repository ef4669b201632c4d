/*
 * Base activity for screens that react to a push challenge. onCreate stores the push_token_url
 * intent extra. handlePayload loads the token by id into the shared DataManager and runs a
 * PushTokenWorkflow on the challenge, with this activity as both its context and its response
 * handler. Both response callbacks do nothing at this level.
 */
package org.zenritro.authenticator.activities;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.services.AsyncTaskResult;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.workflows.PushTokenWorkflow;

public class PayloadActivity extends ExitActivity implements NetworkResponseHandler
{

    /**
     * Null when the starting intent has no push_token_url extra.
     */
    protected String pushTokenUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent  = getIntent();
        pushTokenUrl = intent.getStringExtra("push_token_url");
    }

    protected void handlePayload(String pushChallenge, long tokenId)
    {
        // A null challenge does nothing: no token is loaded and no workflow starts.
        if(pushChallenge != null)
        {
            DataManager dataManager = DataManager.getInstance();

            // Load the token
            dataManager.loadToken(tokenId);

            PushTokenWorkflow pushTokenWorkflow;
            pushTokenWorkflow = new PushTokenWorkflow(
                    this,
                    this,
                    null);

            pushTokenWorkflow.execute(pushChallenge);
        }
    }

    @Override
    public void onSuccess(AsyncTaskResult<JSONObject> result) {

    }

    @Override
    public void onError(String message, AsyncTaskResult<JSONObject> result) {

    }

}
