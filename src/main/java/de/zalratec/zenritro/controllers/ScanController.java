/*
 * Starts a QR scan through ZXing's IntentIntegrator and turns the activity result into a call to
 * the UrlHandler. scan sets a preference flag and launches the scanner; the activity's result is
 * then passed to qrScan, or to getResultUrl to read the content without handling it. qrScan skips
 * content equal to lastResult, so the same code scanned twice in a row is handled once until
 * setLastResult changes it.
 */
package de.zalratec.zenritro.controllers;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.activities.interfaces.UrlHandler;
import de.zalratec.zenritro.utils.Preference;
import de.zalratec.zenritro.utils.Utils;

import java.util.Collections;

public class ScanController {

    private Activity activity;
    private UrlHandler urlHandler;

    /**
     * Starts empty, so a scan with empty content is ignored as a repeat.
     */
    private String lastResult = "";

    public ScanController(Activity activity, UrlHandler urlHandler) {
        this.activity = activity;
        this.urlHandler = urlHandler;
    }

    public void scan() {
        // The flag is stored before the scan starts.
        Preference.setBooleanPreference(activity, "invoked_programmatically", true);
        IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.setBeepEnabled(false);
        // Only QR codes are accepted by the scanner.
        scanIntegrator.setDesiredBarcodeFormats(Collections.singletonList(BarcodeFormat.QR_CODE.toString()));
        scanIntegrator.initiateScan();
    }

    /**
     * Called from calling class to process barcode result
     * @param requestCode int request code, for exact results
     * @param resultCode result code of qr scan
     * @param intent intent of qr scan
     */
    public void qrScan(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for a request code that is not the integrator's, and
        // then nothing happens.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        //we have a result
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();

            if (scanContent != null) {
                // A repeat of the last handled content is dropped without a popup.
                if (lastResult.equals(scanContent)) {
                    return;
                }
                lastResult = scanContent;

                urlHandler.handle(scanContent);
            } else {
                // Null content, e.g. a cancelled scan, shows an error popup instead.
                Utils.popup(activity, R.string.message_scan_error);
            }
        }
    }

    /**
     * Returns the content or null, without the repeat check and without changing lastResult.
     */
    public String getResultUrl(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();

            if (scanContent != null) {
                return scanContent;
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Lets a caller reset the repeat check, e.g. so the same code can be handled again.
     */
    public void setLastResult(String scanContent) {
        lastResult = scanContent;
    }
}
