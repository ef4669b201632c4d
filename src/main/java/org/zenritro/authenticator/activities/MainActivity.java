/*
 * Main scanning screen: the camera scans continuously for QR codes and each decoded text goes to
 * MainController, which runs the QR TAN workflow and, when the push_token_enabled resource is
 * true, the push token workflow. This activity also receives network results through onSuccess and
 * onError. onCreate loads Tokens, stores a push registration id when none is saved, may offer
 * biometrics once, configures the barcode view and then builds the controllers. onResume either
 * routes into the setup flow or binds the stored token and refreshes the controller's state. The
 * public methods startScanningWithPermissionCheck, stopScanning and checkNotificationPermission
 * drive the camera and notification prompts, and nothing in this class calls them.
 */
package org.zenritro.authenticator.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import de.zalratec.zenritro.Token;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.Fragments.OfferBiometricsAfterUpdateDialogFragment;
import org.zenritro.authenticator.activities.Fragments.OfferBiometricsAfterUpdateDialogHandler;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.controllers.MainController;
import org.zenritro.authenticator.controllers.ScanController;
import org.zenritro.authenticator.services.AsyncTaskResult;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.IntentFactory;
import org.zenritro.authenticator.utils.BiometricsHelper;
import org.zenritro.authenticator.utils.ZenriTroResponseParser;
import org.zenritro.authenticator.utils.Preference;
import org.zenritro.authenticator.utils.Utils;
import org.zenritro.authenticator.workflows.PushTokenWorkflow;
import org.zenritro.authenticator.workflows.QrTanWorkflow;

public class MainActivity extends PayloadActivity implements NetworkResponseHandler,
        BarcodeCallback, OfferBiometricsAfterUpdateDialogHandler {

    private static final String TAG = MainActivity.class.getName();

    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera answer from the
     * notification answer; REQUEST_APP_SETTINGS tags the trip to the system settings page.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 42;
    private static final int PERMISSION_POST_NOTIFICATIONS = 43;
    private static final int REQUEST_APP_SETTINGS = 168;

    private IntentFactory intentFactory = new IntentFactory();
    private Routes routes = new Routes(intentFactory);

    private CompoundBarcodeView barcodeView;
    private MainController mainController;
    private ScanController scanController;
    private boolean isPushTokenEnabled;
    /**
     * Stays 0: this screen works only with the token stored under id 0, which is passed to both
     * workflows and the controller and looked up again in onResume.
     */
    private long tokenId = 0;
    /**
     * Set while a camera permission request is open so repeated calls to
     * startScanningWithPermissionCheck don't stack requests; onStart clears it.
     */
    private boolean waitingForCameraPermission = false;
    private boolean notificationPermissionAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPushTokenEnabled = getResources().getBoolean(R.bool.push_token_enabled);
        notificationPermissionAsked = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container,
                getIcons(false, true, false));

        Tokens tokens = Tokens.getInstance();
        tokens.setContext(this);
        tokens.load();

        if (isPushTokenEnabled) {

            String gda = Preference.getGda(this);
            Log.d(TAG, "gda present: " + !(gda == null || gda.isEmpty()));

            // A push registration id is fetched only when none is stored, so an existing value is
            // kept across launches.
            if (gda == null || gda.isEmpty()) {
                Log.i(TAG, "gda is empty - requesting first one.");

                String gcmNewGda = FirebaseInstanceId.getInstance().getToken();
                Log.d(TAG, "Refreshed gda token received");

                Preference.setGda(this.getApplicationContext(), gcmNewGda);
            }
        }

        // All four conditions must hold: Android 6.0 or later, biometrics enabled in resources, a
        // device that can authenticate, and no earlier offer. Both dialog answers mark the offer
        // as made, so once answered it is not shown again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                this.getResources().getBoolean(R.bool.enable_biometrics) &&
                BiometricsHelper.canAuthenticateWithBiometrics(this) &&
                !BiometricsHelper.biometricsWereOffered(this)) {

            OfferBiometricsAfterUpdateDialogFragment wouldYouLikeUseBioDialogFragment =
                    new OfferBiometricsAfterUpdateDialogFragment();
            wouldYouLikeUseBioDialogFragment.setDialogHandler(this);
            wouldYouLikeUseBioDialogFragment.show(
                    getFragmentManager(),
                    OfferBiometricsAfterUpdateDialogFragment.TAG);
        }

        barcodeView = findViewById(R.id.barcode_view);
        // IntentIntegrator here only builds the scan settings (QR codes only, no beep, free
        // orientation) that the embedded view reads. decodeContinuous then calls barcodeResult for
        // every code it decodes rather than stopping after the first.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.setDesiredBarcodeFormats(Collections.singletonList(
                BarcodeFormat.QR_CODE.toString()
        ));
        barcodeView.initializeFromIntent(integrator.createScanIntent());
        barcodeView.decodeContinuous(this);

        // The push workflow is only built when push is enabled; otherwise the controller gets null
        // in its place.
        mainController = new MainController(
                this,
                new QrTanWorkflow(
                        this,
                        tokenId,
                        intentFactory,
                        this,
                        null
                ),
                isPushTokenEnabled ? new PushTokenWorkflow(this, this, null) : null,
                DataManager.getInstance(),
                tokens,
                tokenId
        );

        scanController = new ScanController(this, mainController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataManager dataManager = DataManager.getInstance();
        dataManager.setContext(this);
        // A pending push payload from PayloadActivity is handled first and then cleared, so the
        // same payload isn't handled again on the next resume.
        handlePayload(this.pushTokenUrl, tokenId);
        this.pushTokenUrl = null;
        // With no secure object, or one that is disabled, the user is sent to whichever screen
        // Routes.goToNext picks for the current DataManager state, and nothing else runs here.
        if (!dataManager.secureObjectExists() || !dataManager.isSecureObjectEnabled()) {
            routes.navigateTo(this, routes.goToNext(this, dataManager));
        } else {
            // If no token is stored under id 0, DataManager keeps whatever token it had before the
            // controller refreshes.
            Token token = Tokens.getInstance().get(tokenId);
            if (token != null) {
                dataManager.setToken(token.getSecureToken());
            }
            mainController.updateState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each return to the foreground, for example from the system settings page, allows a new
        // camera permission request.
        this.waitingForCameraPermission = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA) {

            // An empty grantResults array means the request was interrupted and is treated like a
            // rejection.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "user accepted camera permission");
                showScanner();

            } else {
                Log.i(TAG, "user rejected camera permission");

                // After a rejection the scanner is hidden and the title and grant button are
                // changed to lead to the app settings; grantPermission handles that button.
                TextView title = findViewById(R.id.textViewMainTitle);
                Button button = findViewById(R.id.buttonGrantPermission);

                barcodeView.setVisibility(View.GONE);

                title.setText(R.string.open_camera_settings_text);
                button.setText(R.string.open_camera_settings_button);
                button.setVisibility(View.VISIBLE);
            }
        }

        if (requestCode == PERMISSION_POST_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "user accepted notification permission");
            } else {
                Log.i(TAG, "user rejected notification permission");
            }
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // The view is paused while the controller handles the text so no further decodes arrive in
        // the middle, and it is resumed once handle returns.
        barcodeView.pause();
        mainController.handle(result.getText());
        barcodeView.resume();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    /**
     * The title is only changed when the camera is already allowed. Otherwise a permission request
     * is made unless one is still pending, and the scanner appears later from
     * onRequestPermissionsResult.
     */
    public void startScanningWithPermissionCheck(int titleResourceId) {
        if (getCameraPermission() == PackageManager.PERMISSION_GRANTED) {
            showScanner();
            TextView view = findViewById(R.id.textViewMainTitle);
            view.setText(titleResourceId);
        } else if (!waitingForCameraPermission) {
            requestCameraPermission();
        }
    }

    private void showScanner() {
        Button button = findViewById(R.id.buttonGrantPermission);
        barcodeView.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        // Pause followed by resume restarts the camera, so the preview runs even when the view was
        // paused or has just been made visible after a permission grant.
        barcodeView.pause();
        barcodeView.resume();
    }

    public void stopScanning() {
        barcodeView.pause();
        barcodeView.setVisibility(View.GONE);
    }

    /**
     * Handler of the grant button: if the permission was granted meanwhile, the controller's state
     * is refreshed; otherwise the app's system settings page opens in a new task. The call goes
     * through the overridden startActivityForResult, so the navigation flag is set.
     */
    public void grantPermission(View view) {

        if (this.getCameraPermission() == PackageManager.PERMISSION_GRANTED) {
            mainController.updateState();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + this.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivityForResult(intent, REQUEST_APP_SETTINGS);
        }
    }

    private int getCameraPermission() {
        return ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA);
    }

    /**
     * Shows the notification permission dialog only on Android 13 or later, when the permission is
     * denied, at most once per activity instance, and never after the user chose Ignore. Ignore is
     * offered only from the second time on, because the previously-asked preference is set after
     * the first showing. Cancel closes the dialog without recording anything, so the next instance
     * can ask again.
     */
    public void checkNotificationPermission() {
        if (notificationPermissionAsked || Preference.isPushPermissionIgnored(this)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // Permission is not granted
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.notification_dialog_title));
                builder.setMessage(this.getString(R.string.notification_dialog_message));

                final Activity ma = this;
                builder.setPositiveButton(this.getString(R.string.notification_dialog_button_enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(ma,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                PERMISSION_POST_NOTIFICATIONS);
                    }
                });
                builder.setNeutralButton(this.getString(R.string.notification_dialog_button_cancle), null);

                if (Preference.isPushPermissionPreviouslyAsked(this)) {
                    builder.setNegativeButton(this.getString(R.string.notification_dialog_button_ignore), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Preference.setPushPermissionIgnored(ma, true);
                        }
                    });
                }

                AlertDialog dialog = builder.create();
                dialog.show();

                this.notificationPermissionAsked = true;
                Preference.setPushPermissionPreviouslyAsked(this, true);
            }
        }
    }

    private void requestCameraPermission() {
        // Marks the request as pending before asking, so calls made while the system dialog is up
        // are ignored.
        waitingForCameraPermission = true;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CAMERA
        );
    }

    @Override
    public void onSuccess(AsyncTaskResult<JSONObject> taskResult) {
        // A challenge list starts only its first challenge, and an empty list does nothing. Any
        // other response is checked as a push pairing reply: for type "push" with a PAIRED token,
        // the status becomes CONFIRMED, is saved through the controller and a success popup
        // appears. Other types or statuses are ignored.
        ZenriTroResponseParser parser = new ZenriTroResponseParser(taskResult.getResult());

        if (parser.isChallengeList()) {
            List<String> challenges = parser.getChallengesList();

            if (!challenges.isEmpty()) {
                mainController.executeChallenge(challenges.get(0));
            }
        } else {
            Token token = mainController.getToken();

            if ("push".equals(parser.getTokenType())) {
                if (token != null && token.getStatus().equals(Token.TokenStatus.PAIRED)) {
                    token.setStatus(Token.TokenStatus.CONFIRMED);
                    mainController.updateToken(token);
                    Utils.popup(this, R.string.message_pairing_success);
                }
            }
        }
    }

    @Override
    public void onError(String message, AsyncTaskResult<JSONObject> taskResult) {
        // Any network failure leads to the generic error title, with the message shown as the
        // details.
        showError(getString(R.string.message_error), message);
        scanController.setLastResult("");
    }

    public void onButtonRefresh(View view) {
        mainController.updateState();
    }

    @Override
    public void handleToSettings() {
        // Records the offer as made before opening SettingsActivity with an empty bundle, so the
        // dialog isn't offered again after returning.
        Bundle b = new Bundle();
        BiometricsHelper.setBiometricsOffered(this, true);
        new Routes(new IntentFactory()).navigateTo(this, "SettingsActivity", b);
    }

    @Override
    public void handleNotNow() {
        // we dont ask again for now. The default behaviour is in onCreate()
        BiometricsHelper.setBiometricsOffered(this, true);
    }
}
