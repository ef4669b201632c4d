/*
 * Callback contract for network requests: success delivers the JSON task result, and failure adds
 * an error message.
 */
package org.zenritro.authenticator.activities.interfaces;

import org.json.JSONObject;
import org.zenritro.authenticator.services.AsyncTaskResult;

public interface NetworkResponseHandler {
    void onSuccess(AsyncTaskResult<JSONObject> responseAsyncTaskResult);
    void onError(String error, AsyncTaskResult<JSONObject> responseAsyncTaskResult);

}
