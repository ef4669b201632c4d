/*
 * Runs one network step picked by a type string. The constructor gives the network manager its
 * context and takes the DataManager singleton. processTask handles "REG_START" by pairing the
 * token and saving its secure type, "REG_FINISH" by computing a challenge response URL and loading
 * it with GET, and "TAN" by posting the URL; any other type does nothing. A NetworkErrorException
 * from any step goes to responseHandler.onError with a null result.
 */
package de.zalratec.zenritro.controllers;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.activities.interfaces.NetworkResponseHandler;
import de.zalratec.zenritro.activities.interfaces.ProgressUpdater;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.InvalidChallengeException;
import de.zalratec.zenritro.services.InvalidQrCodeException;
import de.zalratec.zenritro.services.NetworkManager;
import de.zalratec.zenritro.utils.Utils;

/**
 * Presents all business logic and data for network requests
 */
public class ProgressController {

    private static final String TAG = ProgressController.class.getSimpleName();

    /**
     * The popup calls cast this to Activity, so an invalid QR code or challenge needs an Activity
     * context.
     */
    private Context context;
    private NetworkManager networkManager;
    private NetworkResponseHandler responseHandler;
    private DataManager dataManager;
    private ProgressUpdater progressUpdater;

    public ProgressController(Context context,
                              NetworkManager networkManager,
                              NetworkResponseHandler responseHandler,
                              ProgressUpdater progressUpdater) {
        this.context = context;
        this.networkManager = networkManager;
        this.networkManager.setContext(context);
        this.responseHandler = responseHandler;
        this.progressUpdater = progressUpdater;
       
        this.dataManager = DataManager.getInstance();

    }

    public void processTask(String type, String url, long tokenId) {
        try {
            switch(type) {
                case "REG_START":
                    try {

                        dataManager.loadToken(tokenId);
                        // Only the pair call clamps a negative id to 0, e.g. -1 pairs as 0, while
                        // loadToken and Tokens.get receive the id as given.
                        dataManager.pair(url, tokenId < 0 ? 0: tokenId, responseHandler, progressUpdater);
                        // The secure token type is copied onto the token before save, so it is
                        // stored with the pairing.
                        Tokens.getInstance().get(tokenId).setType(dataManager.getSecureTokenType());
                        dataManager.save();
                    } catch(InvalidQrCodeException e) {
                        Utils.popup((Activity)context, R.string.message_invalid_qrtan);
                        // The invalid QR code is shown and then rethrown, unlike an invalid
                        // challenge below, which is only shown.
                        throw e;
                    }
                    break;

                case "REG_FINISH":
                    try {
                        dataManager.loadToken(tokenId);
                        String challengeResponse = dataManager.getQrTokenChallengeResponse(
                                url,
                                false,
                                responseHandler,
                                progressUpdater);
                        // The computed challenge response is itself loaded as the URL.
                        networkManager.loadUrl(challengeResponse, responseHandler, progressUpdater, "GET");
                        // The token is saved only when loadUrl returned without throwing.
                        dataManager.saveToken();
                    } catch(InvalidChallengeException e) {
                        Utils.popup((Activity)context, R.string.message_invalid_qrtan);
                    }
                    break;

                case "TAN":
                    networkManager.loadUrl(url, responseHandler, progressUpdater, "POST");
                    break;
            }

        } catch(NetworkErrorException e) {
            // No task result exists here, so onError receives null for it.
            responseHandler.onError(e.toString(), null);
        }
    }
}
