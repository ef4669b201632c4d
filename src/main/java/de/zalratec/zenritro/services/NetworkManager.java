/*
 * Starts a request only when the device reports a network. loadUrl checks connectivity through the
 * context set by setContext, then hands the URL, HTTP method, progress updater and response
 * handler to a new UrlLoadingTask and calls execute. setContext must be called first, because
 * isOnline reads the context.
 */
package de.zalratec.zenritro.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.zalratec.zenritro.activities.interfaces.NetworkResponseHandler;
import de.zalratec.zenritro.activities.interfaces.ProgressUpdater;

public class NetworkManager {

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void loadUrl(String url, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater, String method) throws NetworkErrorException {

        // When offline, the call fails at once and no task is created.
        if (!isOnline()) {
            throw new NetworkErrorException();
        }

        // Each call builds its own task with its own handler, updater and method.
        UrlLoadingTask urlLoadingTask = new UrlLoadingTask();

        urlLoadingTask.setProgressUpdater(progressUpdater);
        urlLoadingTask.setResponseHandler(responseHandler);
        urlLoadingTask.setMethod(method);

        urlLoadingTask.execute(url);
    }

    /**
     * A network that is still connecting counts as online; no active network means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
