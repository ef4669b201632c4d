/*
 * Main screen of the authenticator. It loads the stored tokens, may offer fingerprint unlock, and
 * scans QR codes either with an embedded continuous scanner or with ScanController's button-driven
 * scan, as a resource flag decides. Decoded text goes to MainController, which is built with a
 * QR-TAN workflow and, when enabled, a push token workflow. Their network replies return here
 * through onSuccess and onError. onResume first handles any pending push payload. It then sends
 * the user to setup if no secure object exists; otherwise it binds the current token to
 * DataManager, refreshes the text and restarts scanning.
 */
package de.zalratec.zenritro.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.Token;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.activities.interfaces.NetworkResponseHandler;
import de.zalratec.zenritro.controllers.MainController;
import de.zalratec.zenritro.controllers.ScanController;
import org.zenritro.authenticator.services.AsyncTaskResult;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.FingerprintHelper;
import de.zalratec.zenritro.utils.ZenriTroResponseParser;
import de.zalratec.zenritro.utils.Preference;
import de.zalratec.zenritro.utils.Utils;
import org.zenritro.authenticator.workflows.PushTokenWorkflow;
import org.zenritro.authenticator.workflows.QrTanWorkflow;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends PayloadActivity implements NetworkResponseHandler, BarcodeCallback {
    private static final String TAG = MainActivity.class.getName();

    private static final int PERMISSION_REQUEST_CAMERA = 42;
    private ScanController scanController;
    private CompoundBarcodeView barcodeView;

    /**
     * Only token id 0 is used. The same value goes into the workflow, the controller and every
     * token lookup here.
     */
    private long tokenId = 0;

    private MainController mainController;
    private IntentFactory intentFactory = new IntentFactory();
    private Routes routes = new Routes(intentFactory);
    private boolean embeddedQrCode;
    private boolean cameraPermissionDenied;
    private boolean isPushTokenEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These resource flags choose the scanner mode and whether a push workflow is built below.
        embeddedQrCode = getResources().getBoolean(R.bool.embedded_qr_code_reader);
        isPushTokenEnabled = getResources().getBoolean(R.bool.push_token_enabled);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container, getIcons(false, true, false));

        DataManager dm = DataManager.getInstance();

        Tokens tokens = Tokens.getInstance();
        tokens.setContext(this);
        tokens.load();

        // Fingerprint is offered only on API 23+, with the feature enabled, and only while it
        // hasn't been offered yet. With hardware present, it asks only when a secure object is
        // enabled. With unsupported hardware, it shows a notice and marks the offer as made, so
        // this dialog does not repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getResources().getBoolean(R.bool.enable_fingerprint)) {
                FingerprintHelper fingerprintHelper = new FingerprintHelper(this);
                if (!fingerprintHelper.isFingerprintOffered()) {
                    if (fingerprintHelper.isHardwareDetected()) {
                        if (dm.isSecureObjectEnabled()) {
                            fingerprintHelper.askForFingerprint(null);
                        }
                    } else if (fingerprintHelper.isUnsupportedHardwareDetected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.fingerprint_unsupported)
                                .setTitle(R.string.fingerprint_support)
                                .setPositiveButton(R.string.ok, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        fingerprintHelper.setFingerprintOffered(true);
                    }
                }
            }
        }

        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_view);
        final View buttonScanView = findViewById(R.id.buttonScan);
        View imageButtonScanView = findViewById(R.id.imageButtonScan);
        if (embeddedQrCode) {
            barcodeView.setVisibility(View.VISIBLE);
            barcodeView.setStatusText("");

            // The integrator only builds a scan intent that configures the embedded view: QR codes
            // only, no beep, and orientation not locked.
            IntentIntegrator qrIntegrator = new IntentIntegrator(this);
            qrIntegrator.setOrientationLocked(false);
            qrIntegrator.setBeepEnabled(false);
            qrIntegrator.setDesiredBarcodeFormats(Collections.singletonList(BarcodeFormat.QR_CODE.toString()));

            barcodeView.initializeFromIntent(qrIntegrator.createScanIntent());
            // Each decoded code arrives in barcodeResult.
            barcodeView.decodeContinuous(this);

            buttonScanView.setVisibility(View.GONE);
            imageButtonScanView.setVisibility(View.GONE);
        } else {
            barcodeView.setVisibility(View.GONE);
            buttonScanView.setVisibility(View.VISIBLE);
            imageButtonScanView.setVisibility(View.VISIBLE);
        }

        // With push tokens disabled, the controller gets null in place of a push workflow.
        mainController = new MainController(this,
                                            new QrTanWorkflow(this,
                                                              tokenId,
                                                              intentFactory,
                                                              this,
                                                              null),
                                            isPushTokenEnabled ? new PushTokenWorkflow(this, this, null) : null,
                                            dm,
                                            tokens,
                                            tokenId);
        scanController = new ScanController(this, mainController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataManager dm = DataManager.getInstance();
        dm.setContext(this);

        // pushTokenUrl is inherited from PayloadActivity. Clearing it after handling keeps one
        // payload from being processed twice.
        handlePayload(pushTokenUrl, tokenId);
        pushTokenUrl = null;

        // Without a secure object, Routes picks the next setup screen and nothing else here runs.
        if (!dm.secureObjectExists()) {
            routes.navigateTo(this, routes.goToNext(this, dm));
        } else {
            Tokens tokens = Tokens.getInstance();
            Token token = tokens.get(tokenId);
            // If no token is stored under the id, DataManager keeps whatever token it already
            // held.
            if (token != null) {
                dm.setToken(token.getSecureToken());
            }

            mainController.updateText();

            if (embeddedQrCode && !cameraPermissionDenied) {
                // Scanning restarts, or permission is requested, on every resume until the user
                // denies it; then only the scan button asks again. onPause stops the preview.
                startScanningWithPermissionCheck();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera preview only runs in embedded mode.
        if (embeddedQrCode) {
            barcodeView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only a grant restarts scanning. After a denial, a resume no longer asks again.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty result array, which comes back when the request is interrupted, counts as a
            // denial.
            cameraPermissionDenied = grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED;
            if (!cameraPermissionDenied) {
                startScanningWithPermissionCheck();
            }
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Pausing first stops further decodes of the same code while MainController handles it.
        // Scanning then restarts, or permission is asked for again.
        barcodeView.pause();
        mainController.handle(result.getText());
        startScanningWithPermissionCheck();
    }

    /**
     * A pause followed by a resume restarts the preview whether or not it was already running.
     */
    private void startScanningWithPermissionCheck() {
        if (hasCameraPermission()) {
            barcodeView.pause();
            barcodeView.resume();
        } else {
            requestCameraPermission();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume. This flag therefore makes BaseActivity.onResume
        // consume it and leave the invoked flag set after returning from the external scanner.
        Preference.setBooleanPreference(this, ACTIVITY_RESULT, Boolean.TRUE);
        scanController.qrScan(requestCode, resultCode, data);
        mainController.updateText();
        scanController.setLastResult("");
        // The embedded preview is resumed directly, without the permission check.
        if (embeddedQrCode) {
            barcodeView.resume();
        }
    }

    @Override
    public void onSuccess(AsyncTaskResult<JSONObject> result) {
        // A challenge list triggers only its first challenge, and an empty list does nothing. Any
        // other reply confirms the stored token only when its type is push and the token is still
        // PAIRED; it then saves the token and shows a success popup. All other replies are
        // ignored.
        ZenriTroResponseParser responseParser = new ZenriTroResponseParser(result.getResult());

        if (responseParser.isChallengeList()) {
            List<String> challenges = responseParser.getChallengesList();
            if (!challenges.isEmpty()) {
                mainController.executeChallenge(challenges.get(0));
            }
        } else {
            Tokens tokens = Tokens.getInstance();
            Token token = tokens.get(tokenId);
            if ("push".equals(responseParser.getTokenType()) && token != null && token.getStatus().equals(Token.TokenStatus.PAIRED)) {
                token.setStatus(Token.TokenStatus.CONFIRMED);
                tokens.addOrReplace(token);
                mainController.updateText();
                Utils.popup(MainActivity.this, R.string.message_pairing_success);
            }
        }
    }

    @Override
    public void onError(String message, AsyncTaskResult<JSONObject> result) {
        // The message goes through BaseActivity.showError as the detail text under a generic
        // title. The scanner's last result is reset, as after a returned scan.
        showError(this.getString(R.string.message_error), message);
        scanController.setLastResult("");
    }

    /**
     * Event handling for the scan button.
     */
    public void onButtonScan(View view) {
        // In embedded mode this passes a fixed string literal to MainController between pausing
        // and restarting the preview. Otherwise ScanController starts its own scan.
        if (embeddedQrCode) {
            barcodeView.pause();
            mainController.handle("Your lseqr://.. string here");
            startScanningWithPermissionCheck();
        } else {
            scanController.scan();
        }
    }

    /**
     * Event handling for the refresh button.
     */
    public void onButtonRefresh(View view) {
        // Takes the same embedded-mode path as the scan button. Without the embedded reader, a
        // refresh only calls updateText.
        if (embeddedQrCode) {
            barcodeView.pause();
            mainController.handle("Your lseqr://.. string here");
            startScanningWithPermissionCheck();
        } else {
            mainController.updateText();
        }
    }
}
