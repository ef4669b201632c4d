/*
 * Runs one HTTP GET or POST on a background thread and turns the reply into a JSONObject wrapped
 * in AsyncTaskResult. doInBackground reports progress 10 before reading the response and 100
 * after, and onProgressUpdate passes these to the optional ProgressUpdater. onPostExecute then
 * hands the result to the response handler, calling onError when an exception was recorded and
 * onSuccess otherwise. The setters must run before execute, as NetworkManager does.
 */
package org.zenritro.authenticator.services;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.activities.interfaces.ProgressUpdater;

/**
 * Asynchronously loads data from a URL.
 */
public class UrlLoadingTask extends AsyncTask<String, Integer, AsyncTaskResult<JSONObject>> {
	
	private static final String TAG = UrlLoadingTask.class.getSimpleName();
	public static final String POST = "POST";
	public static final String GET = "GET";
	/**
	 * Defaults to GET; any value other than "POST" skips the body handling.
	 */
	private String method = GET;
	
	private ProgressUpdater progressUpdater;
	private NetworkResponseHandler responseHandler;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15000; // 15 seconds
	
	@Override
    protected AsyncTaskResult<JSONObject> doInBackground(String... params) {
        // While a debugger is attached, waits for it before the request starts.
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();
        AsyncTaskResult<JSONObject> taskResult = new AsyncTaskResult<>(params[0]);
        
        InputStream is = null;
        try {

            URL u = new URL(params[0]);
            String queryUrl = null;
            if(method.equals(POST)) {
                // For POST the query is sent as the request body instead of in the URL
                queryUrl = u.getQuery();
                if (queryUrl != null) {
                    // The query text is cut out of the URL, so for a URL ending in
                    // challenges?gda=x the body becomes gda=x and the URL keeps its trailing
                    // question mark.
                    u = new URL(params[0].replace(queryUrl, ""));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            // Only POST opens an output stream for the body.
            conn.setDoOutput(method.equals(POST));
            conn.setDoInput(true);

            if(method.equals(POST)) {
                // A POST URL without a query sends an empty body.
                byte[] postData = (queryUrl == null ? "" : queryUrl).getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                    wr.write(postData);
                }
            }
            
            publishProgress(10);
            // Codes outside 200 to 299 still read a body, from the error stream, so a server error
            // with a JSON body reaches onSuccess; only exceptions reach onError.
            int httpCode = conn.getResponseCode();
            if(httpCode >= 200 && httpCode < 300 ){
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8));
            ) {
                String line;
                StringBuilder result = new StringBuilder();
                // Lines are joined without their line breaks, which does not stop the JSON from
                // parsing.
                while ((line = reader.readLine()) != null) {
                        result.append(line);
                }
                publishProgress(100);

                try {
                        taskResult.setResult(new JSONObject(result.toString()));
                } catch (JSONException e) {
                        // A response that is not JSON yields an empty object.
                        taskResult.setResult(new JSONObject());
                }

                return taskResult;
            }

        } catch (Exception e) {
                // Any failure, such as a timeout or a missing error stream, is stored in the
                // result instead of being thrown.
                Log.e(TAG, e.toString());
                taskResult.setError(e);
                return taskResult;
        }
    }
	
    @Override
    protected void onPostExecute(AsyncTaskResult<JSONObject> data) {
    	// A cancelled task, or one with no handler, drops its result without notice.
    	if (isCancelled() || responseHandler == null)
    		return;
    	
    	if (data.getError() != null)
    		responseHandler.onError(data.getError().toString(), data);
    	else
    		responseHandler.onSuccess(data);
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
    	super.onProgressUpdate(values);
    	// values[0] is the 10 or 100 published in doInBackground.
    	if (progressUpdater != null)
    		progressUpdater.updateProgress(values[0]);
    }
    
    @Override
    protected void onCancelled() {
    }
	
	public void setResponseHandler(NetworkResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}
	
	public void setProgressUpdater(ProgressUpdater progressUpdater) {
		this.progressUpdater = progressUpdater;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}

}
