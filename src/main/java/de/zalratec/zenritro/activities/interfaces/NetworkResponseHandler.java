package de.zalratec.zenritro.activities.interfaces;

import org.zenritro.authenticator.services.AsyncTaskResult;

import org.json.JSONObject;

/**
 * Interface for communication between activity and the network layer.
 */
public interface NetworkResponseHandler
        extends org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler {

	/**
	 * Enter point when request is successfully done.
	 *
	 * @param result - result of {@link android.os.AsyncTask}
	 */
    void onSuccess(AsyncTaskResult<JSONObject> result);

	/**
	 * When an error occurs
	 *
	 * @param error         - error description or target URL
	 * @param asyncResult 	- result of the failed task, may be null
	 */
    void onError(String error, AsyncTaskResult<JSONObject> asyncResult);
}
