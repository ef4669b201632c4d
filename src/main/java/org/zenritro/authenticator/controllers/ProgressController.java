/*
 * Runs one step of a token operation chosen by a method name. It uses the shared DataManager for
 * token state and the NetworkManager for requests, and reports results through the given response
 * handler and progress updater. REG_START pairs a token from QR data, REG_FINISH sends the
 * computed challenge response, and TAN posts the URL. The context must be an Activity, because
 * popups and resource lookups cast it.
 */
package org.zenritro.authenticator.controllers;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.activities.interfaces.ProgressUpdater;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.InvalidChallengeException;
import org.zenritro.authenticator.services.InvalidQrCodeException;
import org.zenritro.authenticator.services.NetworkManager;
import org.zenritro.authenticator.utils.Utils;

public class ProgressController {

    private static final String TAG = "ProgressController";

    private Context context;
    private ProgressUpdater progressUpdater;
    private NetworkResponseHandler responseHandler;
    private DataManager dataManager;
    private NetworkManager networkManager;

    public ProgressController(Context context, NetworkManager networkManager, NetworkResponseHandler responseHandler, ProgressUpdater progressUpdater) {
        this.context = context;
        this.networkManager = networkManager;
        // The network manager receives the context here, so it is ready before any processTask
        // call.
        this.networkManager.setContext(context);
        this.responseHandler = responseHandler;
        this.progressUpdater = progressUpdater;
        this.dataManager = DataManager.getInstance();
    }


    /**
     * A method name other than the three cases does nothing. A NetworkErrorException is forwarded
     * to onError with a null result, and every other exception is printed and swallowed, so
     * callers never see a throw.
     */
    public void processTask(String method, String url, long tokenId) {
        try {
            switch (method) {
                case "REG_FINISH":
                    try {
                        // The token is loaded before the challenge response is built from the URL.
                        // It is saved only after loadUrl returns, so a thrown request error skips
                        // the save.
                        dataManager.loadToken(tokenId);
                        networkManager.loadUrl(
                                dataManager.getQrTokenChallengeResponse(url, false,
                                        responseHandler, progressUpdater),
                                responseHandler, progressUpdater,
                                "GET");

                        dataManager.saveToken();
                    } catch (InvalidChallengeException ex) {
                        Utils.popup((Activity) context, R.string.message_invalid_qrtan);
                    }
                    break;

                case "REG_START":

                    // Fill token object with pairing information from QR code
                    try {
                        dataManager.loadToken(tokenId);
                        // A negative token id is passed to pair as 0. For example, -1 pairs as
                        // token 0, while the type lookup below still uses the original id.
                        dataManager.pair(url, tokenId < 0L ? 0L : tokenId, responseHandler, progressUpdater);

                        // Store token type locally
                        Tokens.getInstance().get(tokenId).setType(dataManager.getSecureTokenType());
                        dataManager.save();
                    } catch (InvalidQrCodeException ex) {
                        Utils.popup((Activity) context, R.string.message_invalid_qrtan);
                        // After the popup the exception is rethrown, which skips the save and
                        // lands in the general catch below.
                        throw ex;
                    }

                    break;

                case "TAN":
                    // Unlike the registration cases, the TAN URL is sent as a POST without loading
                    // or saving a token.
                    networkManager.loadUrl(url, responseHandler,
                            progressUpdater, "POST");

                    // allow the feedback request unless the app store rating was already offered
                    if (((Activity) context).getResources().getString(R.string.app_brand).equals("1822")
                            && !Utils.getAppStoreRatingOffered((Activity) context)) {
                        Utils.setFeedback1822BasedOnUrlAllowed((Activity) context);
                    }

                    break;
            }
        } catch (NetworkErrorException ex) {
            responseHandler.onError(ex.toString(), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
}
