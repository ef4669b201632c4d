/*
 * Shows the progress of a token task (pairing or challenge) described by the intent extras, then
 * updates the token's status from the server's answer. handleIntent reads the extras and hands
 * TASK, URL and tokenId to a ProgressController, which reports back through updateProgress,
 * onSuccess(result) and onError. onSuccess(result) parses the response and, depending on the
 * token's current status, either moves the status one step forward (NEW to PAIRED, PAIRED to
 * CONFIRMED) or shows a failure message. Token state lives in the Tokens singleton and is looked
 * up by tokenId each time. For one brand, a successful confirmed challenge turns the done button
 * into an optional app-rating flow using dialogs and the Play review API.
 */
package org.zenritro.authenticator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import de.zalratec.zenritro.Token;
import de.telvavex.secureobject.TkType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.Fragments.UserNotSatisfiedDialogFragment;
import org.zenritro.authenticator.activities.Fragments.UserNotSatisfiedDialogHandler;
import org.zenritro.authenticator.activities.Fragments.UserSatisfiedDialogFragment;
import org.zenritro.authenticator.activities.Fragments.UserSatisfiedDialogHandler;
import org.zenritro.authenticator.activities.interfaces.NetworkResponseHandler;
import org.zenritro.authenticator.activities.interfaces.ProgressUpdater;
import org.zenritro.authenticator.controllers.ProgressController;
import org.zenritro.authenticator.services.AsyncTaskResult;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.services.InvalidQrCodeException;
import org.zenritro.authenticator.services.NetworkManager;
import org.zenritro.authenticator.utils.ZenriTroResponseParser;
import org.zenritro.authenticator.utils.Utils;

public class ProgressActivity extends BaseActivity
        implements NetworkResponseHandler,
        ProgressUpdater,
        UserSatisfiedDialogHandler,
        UserNotSatisfiedDialogHandler {

    private static final String TAG = ProgressActivity.class.getCanonicalName();

    private TextView textViewProgressMessage;
    /**
     * Text from the SUCCESS extra, shown by onSuccess().
     */
    private String success;

    private Button buttonProgress;

    /**
     * Value of the TAN extra, passed on to ShowTanActivity when an error hits a token that is no
     * longer new.
     */
    private String tan;
    private long tokenId;
    private DataManager dm = DataManager.getInstance();

    /**
     * Holds the result of the last review-flow request; set back to null if that request fails.
     */
    private ReviewInfo reviewInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getViewId(this));
        setContentView(R.layout.progress_activity);

        Boolean hidden = false;

        createTopToolbar(savedInstanceState, "",  R.id.progress_toolbar_container, getIcons(hidden, hidden, hidden));

        this.textViewProgressMessage = (TextView)findViewById(R.id.textViewProgressMessage);
        this.buttonProgress = (Button)findViewById(R.id.buttonProgress);
        // The button starts as Cancel and becomes Done as soon as any result or error arrives.
        this.buttonProgress.setText(R.string.cancel);

        // If the intent cannot be processed as a valid QR code task, the screen closes at once.
        try
        {
            handleIntent();
        }
        catch (InvalidQrCodeException e)
        {
            this.finish();
        }
    }

    @Override
    public void updateProgress(Integer progress)
    {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setProgress(progress);
    }

    /**
     * Success callback
     *
     * @param result
     */
    @Override
    public void onSuccess(AsyncTaskResult<JSONObject> result)
    {
        this.buttonProgress.setText(R.string.done);

        // A missing result, or a result with no JSON, goes to onError with the same parse-error
        // text as a JSONException.
        if(result != null && result.getResult() != null) {
            try
            {
                JSONObject response = result.getResult();
                ZenriTroResponseParser responseParser
                        = new ZenriTroResponseParser(response);

                // A timed-out challenge is checked before the token status and only shows the
                // expired message; the token's status is left as it is.
                if(responseParser.challengeTimeout()) {
                    onChallengeTimeout();
                } else {

                    Tokens tokens = Tokens.getInstance();
                    Token token = tokens.get(this.tokenId);

                    if(token != null)
                    {
                        // The status decides which check counts: NEW uses isPairingSuccessful,
                        // while PAIRED and CONFIRMED use isChallengeSuccessful. Any other status,
                        // or a token that is not found, changes nothing beyond the button text.
                        switch (token.getStatus())
                        {
                            case NEW:
                                if(responseParser.isPairingSuccessful()) {
                                    onSuccess();
                                } else {
                                    onFailed();
                                }
                                break;
                            case PAIRED:


                                if(responseParser.isChallengeSuccessful()) {

                                    onSuccess();
                                } else {
                                    onFailed();
                                }
                                break;
                            case CONFIRMED:
                                if(responseParser.isChallengeSuccessful()) {
                                    // Only for this brand value, and only on a successful
                                    // confirmed challenge, does the button click go to the rating
                                    // check instead of the layout's own handler.
                                    if(this.getResources().getString(R.string.app_brand).equals("1822")){
                                        buttonProgress.setOnClickListener(adjustNextButtonBasedOnAppRateCondition());
                                    }
                                    onSuccess();
                                } else {
                                    onFailed();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                this.onError(this.getString(R.string.error_parse_json), null);
            }
        } else {
            this.onError(this.getString(R.string.error_parse_json), null);
        }
    }

    /**
     * Error callback
     *
     * @param errorMessage
     * @param result
     */
    @Override
    public void onError(String errorMessage, AsyncTaskResult<JSONObject> result)
    {
        // A new token, or any token during the REG_FINISH task, is treated as a failed
        // registration: the error is shown and the token is deleted. Any other token opens
        // ShowTanActivity with the stored TAN and Abort set to true. In every case the screen then
        // finishes.
        Tokens  tokens = Tokens.getInstance();
        Token token = tokens.get(this.tokenId);

        this.buttonProgress.setText(R.string.done);

        if(token != null) {

            boolean isRegFinish = this.getIntent().getStringExtra("TASK").equals("REG_FINISH");

            if(token.getStatus().equals(Token.TokenStatus.NEW) || isRegFinish) {
                showError(getString(R.string.message_error), errorMessage);

                // The token is removed from the list and save is then called, so the partial
                // registration does not remain in the token list.
                tokens.getTokenList().remove(token);
                tokens.save();
            }
            else{
                Intent showTanIntent = new Intent(this, ShowTanActivity.class);
                showTanIntent.putExtra("TAN", this.tan);
                showTanIntent.putExtra("Abort", true);
                startActivity(showTanIntent);
            }
        }

        finish();
    }

    /**
     * Shows the success text and advances the token's status by one step. NEW becomes PAIRED, and
     * a push token then shows the start-push text instead. PAIRED becomes CONFIRMED, the check
     * mark and OK label appear and the progress bar is hidden. A CONFIRMED token keeps its status.
     */
    public void onSuccess()
    {
        this.textViewProgressMessage.setText(this.success);
        Tokens tokens = Tokens.getInstance();
        Token token = tokens.get(this.tokenId);

        if(token != null) {
            if (token.getStatus().equals(Token.TokenStatus.NEW)) {
                saveStatus(token, Token.TokenStatus.PAIRED);

                if(token.getType().equals(TkType.PUSHTK)){
                    this.textViewProgressMessage.setText(R.string.main_reg_start_push);
                }

            } else if (token.getStatus().equals(Token.TokenStatus.PAIRED)) {
                saveStatus(token, Token.TokenStatus.CONFIRMED);

                ImageView successCheck = (ImageView) findViewById(R.id.successCheck);
                successCheck.setVisibility(ImageView.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                buttonProgress.setText("OK");

                if(token.getType().equals(TkType.PUSHTK)){
                    textViewProgressMessage.setText(R.string.activation_successful);
                }
            }
        }

    }

    /**
     * A NEW token gets the pairing-failed message, while PAIRED and CONFIRMED tokens both reuse
     * the challenge-expired text.
     */
    public void onFailed()
    {

        Tokens tokens = Tokens.getInstance();
        Token token = tokens.get(this.tokenId);

        if(token != null) {
            switch (token.getStatus())
            {
                case NEW:
                    onPairingQRCodeFailed();
                    break;
                case PAIRED:
                    onChallengeTimeout();
                    break;

                case CONFIRMED:
                    onChallengeTimeout();
                    break;

                default:
                    break;
            }
        }
    }

    public void onChallengeTimeout()
    {
        this.textViewProgressMessage.setText(R.string.challenge_expired);
    }

    public void onPairingQRCodeFailed()
    {
        this.textViewProgressMessage.setText(R.string.message_pairing_request_fail);
    }

    public void onBackButton(View view)
    {
        this.finish();
    }

    /**
     * Handle the call intent with the parameters
     */
    private void handleIntent() throws InvalidQrCodeException
    {
        Intent callIntent = this.getIntent();
        String url = callIntent.getStringExtra("URL");
        String message = callIntent.getStringExtra("MESSAGE");
        this.success = callIntent.getStringExtra("SUCCESS");

        this.tan  = callIntent.getStringExtra("TAN");

        // Defaults to -1 when the intent has no tokenId extra.
        this.tokenId
                = callIntent.getLongExtra("tokenId", -1);

        if (message != null) {
            this.textViewProgressMessage.setText(message);
        }

        // The shared DataManager gets this activity as its context before the controller starts
        // the task.
        this.dm.setContext(this);

        ProgressController
                progressController
                = new ProgressController(this,
                                        new NetworkManager(),
                                        this,
                                        this);

        String task = callIntent.getStringExtra("TASK");
        // Starts the task. Results arrive later through the NetworkResponseHandler and
        // ProgressUpdater callbacks on this activity.
        progressController.processTask(task, url, tokenId);

    }

    /**
     * Changes the status on the token object, then puts the token back into Tokens with
     * addOrReplace.
     */
    private void saveStatus(Token token, Token.TokenStatus newStatus)
    {
        token.setStatus(newStatus);
        Tokens tokens = Tokens.getInstance();
        tokens.addOrReplace(token);

    }

    /**
     * Reads the whole settings document line by line into one string (line breaks are dropped) and
     * parses it as JSON. Returns true only when "feedback" holds the string "true". Any failure,
     * such as a network or parse error, a missing key or a non-string value, is logged and gives
     * false.
     */
    private boolean feedback1822IsEnabled() {
        try {
            URL feedbackPath = new URL(
                    "https://www.bank.example/app/tanapp/settings/");
            String response = "";
            String line;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(feedbackPath.openStream(), "UTF-8"))) {
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
            }
            JSONObject settings = new JSONObject(response);
            return ((String)settings.get("feedback")).equals("true");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void handleUserSatisfiedYes() {
        triggerReview();
        try {
            Utils.setAppStoreRatingOffered(Utils.getActivity(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleUserSatisfiedNo() {
        try {
            Utils.setAppStoreRatingOffered(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserNotSatisfiedDialogFragment notSatisfiedDialog = new UserNotSatisfiedDialogFragment();
        notSatisfiedDialog.setDialogHandler(this);
        notSatisfiedDialog.show(this.getFragmentManager(), UserNotSatisfiedDialogFragment.TAG);
    }

    @Override
    public void handleUserSatisfiedLater() {
        // 1000L × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which is 30 days. The L suffix keeps the
        // product a long, since as an int it would exceed 2,147,483,647.
        long date30DaysPostponed = System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 30);
        try {
            Utils.setAppStoreRatingPostponedUntil(this, date30DaysPostponed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.finish();
    }

    @Override
    public void handleUserNotSatisfiedCancel() {
        this.finish();
    }

    /**
     * The button is disabled first, so repeated taps cannot open more than one dialog. The
     * satisfied dialog appears only if no rating was offered yet, the postponement time has passed
     * and feedback is allowed. For example, after "later" the postponement is now plus 30 days, so
     * the screen just finishes. Every other case, and any exception, finishes the activity.
     */
    private View.OnClickListener adjustNextButtonBasedOnAppRateCondition() {
        return v -> {
            this.buttonProgress.setEnabled(false);
            if (!Utils.getAppStoreRatingOffered(this)) {
                try {
                    long now = System.currentTimeMillis();
                    if (now >= Utils.getAppStoreRatingPostponedUntil(this)) {
                        // Ask user to rate app on Android Play Store
                        if (Utils.getFeedback1822Allowed(this)) {
                            UserSatisfiedDialogFragment userSatisfiedDialog = new UserSatisfiedDialogFragment();
                            userSatisfiedDialog.setDialogHandler(this);
                            userSatisfiedDialog.show(this.getFragmentManager(), UserSatisfiedDialogFragment.TAG);
                        } else {
                            this.finish();
                        }
                    } else {
                        this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.finish();
                }
            } else {
                this.finish();
            }
        };
    }

    /**
     * Asks Play for review info, launches the review flow on success and finishes once that flow
     * completes. If the request fails, it clears reviewInfo and finishes right away.
     */
    void triggerReview() {

        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            // We can get the ReviewInfo object
                                             this.reviewInfo = task.getResult();
                                            Task<Void> flow = manager.launchReviewFlow(this, this.reviewInfo);
                                            flow.addOnCompleteListener(task1 -> {
                                                                        // The flow has finished. The APP does not care about the result of the task.
                                                                        this.finish();
                                                                    });
                                        } else {
                                            this.reviewInfo = null;
                                            this.finish();
                                        }
                                    }
        );
    }
}
