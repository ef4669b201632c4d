package org.zenritro.authenticator.controllers;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collections;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.activities.interfaces.UrlHandler;
import org.zenritro.authenticator.utils.Preference;
import org.zenritro.authenticator.utils.Utils;

public class ScanController {
    private Activity activity;
    /**
     * This starts empty, so an empty first result counts as a repeat and is dropped. Any other
     * first result is handled.
     */
    private String lastResult = "";
    private UrlHandler urlHandler;

    public ScanController(Activity activity, UrlHandler urlHandler) {
        this.activity = activity;
        this.urlHandler = urlHandler;
    }

    public void scan() {
        // Records in preferences that the scan was started from the app, before the scanner opens.
        Preference.setBooleanPreference(activity, "invoked_programmatically", true);
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(false);
        // Only QR codes are accepted.
        integrator.setDesiredBarcodeFormats(Collections.singletonList(BarcodeFormat.QR_CODE.toString()));
        integrator.initiateScan();
    }

    /**
     * Handle QR-Code scan results and pass new contents to the url handler.
     * A result equal to the last handled one is ignored.
     *
     * @param requestCode The request code
     * @param resultCode  The result code returned by the zxing qr code scanner
     * @param intent      An intent containing the scan result
     */
    public void qrScan(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results of other requests, and these are ignored.
        if (result != null) {
            // Get the result code from scanned QR-Code
            String contents = result.getContents();
            if (contents != null) {
                // Handle results from QR-Code
                if (lastResult.equals(contents)) {
                    return;
                }

                // The value is stored before handling, so the code stays marked as handled even if
                // handle throws.
                lastResult = contents;

                urlHandler.handle(contents);


            } else {
                // Popup: please retry scan
                Utils.popup(activity, R.string.message_scan_error);
            }
        }
    }

    /**
     * Parses like qrScan but skips the repeat check and the handler. Returns null when there is no
     * content.
     */
    public String getResultUrl(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Get the result code from scanned QR-Code
            String contents = result.getContents();
            if (contents != null) {
                return contents;
            }
        }
        return null;

    }

    /**
     * Lets callers reset the repeat check, e.g. with an empty string, so the same code can be
     * handled again.
     */
    public void setLastResult(String lastResult) {
        this.lastResult = lastResult;
    }
}
