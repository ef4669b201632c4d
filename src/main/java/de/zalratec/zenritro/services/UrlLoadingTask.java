/*
 * Loads a URL on a background thread and turns the response body into a JSONObject inside an
 * AsyncTaskResult. doInBackground opens an HttpURLConnection with the chosen method, reports
 * progress from 10 to 100 while reading, and stores any exception as the result's error. For POST,
 * the URL's query becomes the form body. onPostExecute then passes the result to the handler's
 * onSuccess or onError unless the task was cancelled, and onProgressUpdate forwards values to the
 * progress updater. setMethod only takes effect if called before execute.
 */
package de.zalratec.zenritro.services;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.google.common.base.Charsets;

import de.zalratec.zenritro.activities.interfaces.NetworkResponseHandler;
import de.zalratec.zenritro.activities.interfaces.ProgressUpdater;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenritro.authenticator.services.AsyncTaskResult;

public class UrlLoadingTask extends AsyncTask<String, Integer, AsyncTaskResult<JSONObject>> {

	public static final String POST = "POST";
	public static final String GET = "GET";
	/**
	 * Used as both the connect and read timeout, in milliseconds (15 s).
	 */
	private static final int TIMEOUT = 15000;

	private static final String TAG = UrlLoadingTask.class.getSimpleName();

	private NetworkResponseHandler responseHandler;
	private ProgressUpdater progressUpdater;
	/**
	 * Any value other than POST is passed to setRequestMethod unchanged and sends no body.
	 */
	private String method = GET;

	@Override
	protected AsyncTaskResult<JSONObject> doInBackground(String... urls) {

		if (Debug.isDebuggerConnected()) {
			Debug.waitForDebugger();
		}

		// The result carries the requested URL even when loading fails.
		AsyncTaskResult<JSONObject> taskResult = new AsyncTaskResult<>(urls[0]);
		try {
			URL url = new URL(urls[0]);

			/* For POST the query is moved from the URL into the request body */
			String query = null;
			if (method.equals(POST)) {
				query = url.getQuery();
				if (query != null) {
					url = new URL(urls[0].replace(query, ""));
				}
			}

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);

			connection.setRequestMethod(method);
			// Output is enabled only for POST, which is the only case that writes a body.
			connection.setDoOutput(method.equals(POST));
			connection.setDoInput(true);

			if (method.equals(POST)) {
				// A POST URL without a query sends an empty body.
				byte[] postData = (query == null ? "" : query).getBytes(StandardCharsets.UTF_8);
				int postDataLength = postData.length;

				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				// The length is the UTF-8 byte count of the body, e.g. "a=1&b=2" gives 7.
				connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));

				try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
					wr.write(postData);
				}
			}

			// 10 marks the request as sent before the response code is awaited.
			publishProgress(10);

			int responseCode = connection.getResponseCode();

			// Codes 200 to 299 read the normal stream and others, e.g. 404, read the error stream.
			// If getErrorStream returns null, building the reader throws and the catch below
			// records the error.
			InputStream inputStream = responseCode >= HttpURLConnection.HTTP_OK
					&& responseCode < HttpURLConnection.HTTP_MULT_CHOICE ?
					connection.getInputStream() : connection.getErrorStream();

			try (BufferedReader rd = new BufferedReader(new InputStreamReader(
					inputStream, Charsets.UTF_8))) {
				final int contentLength = connection.getContentLength();
				// Without a Content-Length (-1) the body is read all the same; the percentages then
				// stay at 10 until the 100 at the end.
				StringBuilder response = new StringBuilder();
				String line;
				int readChars = 0;
				int linePercent = 10;
				// readLine drops line breaks, so readChars excludes them and the JSON text is
				// joined without newlines.
				while ((line = rd.readLine()) != null) {
					response.append(line);
					readChars += line.length();

					// E.g. 500 characters read of a content length of 1000 gives 50. With -1 the
					// value is negative and never beats linePercent.
					int newPercent = (int) (readChars / (float) contentLength * 100f);
					if (newPercent > linePercent) {
						linePercent = newPercent;
					}
					publishProgress(linePercent);
				}
				publishProgress(100);

				try {
					// A body that is not a JSON object, such as an HTML page, yields an empty
					// JSONObject and still counts as success.
					taskResult.setResult(new JSONObject(response.toString()));
				} catch (JSONException e) {
					taskResult.setResult(new JSONObject());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			// Timeouts, malformed URLs and I/O failures all end here as the result's error.
			taskResult.setError(e);
		}
		return taskResult;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<JSONObject> taskResult) {
		// Cancelled tasks and tasks without a handler report nothing.
		if (!isCancelled() && responseHandler != null) {
			if (taskResult.getError() != null) {
				responseHandler.onError(taskResult.getError().toString(), taskResult);
			} else {
				responseHandler.onSuccess(taskResult);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (progressUpdater != null) {
			// Only the first value is forwarded; every publishProgress call here passes exactly
			// one.
			progressUpdater.updateProgress(values[0]);
		}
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
