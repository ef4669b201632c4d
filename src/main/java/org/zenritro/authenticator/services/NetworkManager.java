/*
 * Checks connectivity and, when online, starts one UrlLoadingTask for a request, passing it the
 * progress callback, the response handler and the HTTP method. setContext must run first, because
 * isOnline gets the connectivity service from the context. When offline, the caller gets
 * NetworkErrorException at once and the handler is never called.
 */
package org.zenritro.authenticator.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.activities.interfaces.ProgressUpdater;

/**
 * Determine status of network connection.
 */
public class NetworkManager {
	
	private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

	/**
	 * Returns at once and the outcome goes to responseHandler. When offline it throws before any task
	 * is created.
	 */
	public void loadUrl(String loadUrl, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater, String method) throws NetworkErrorException {
        if (isOnline()) {
        	UrlLoadingTask task = new UrlLoadingTask();
        	task.setProgressUpdater(progressUpdater);
        	task.setResponseHandler(responseHandler);
        	task.setMethod(method);
        	task.execute(loadUrl);
        } else {
        	throw new NetworkErrorException();
        }
    }

    /**
     * A network that is still connecting counts as online, so a request may start before the link
     * is up.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
