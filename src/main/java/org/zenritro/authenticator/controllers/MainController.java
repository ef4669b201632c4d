/*
 * Drives the main screen from the state of one token chosen by id. The constructor loads that
 * token into the data manager, updateState maps the token status to a screen step, and URLs handed
 * in by the scanner start the QR-TAN workflow. Push tokens fetch challenges with the refresh
 * buttons shown and scanning stopped, while other tokens keep the scanner running with a
 * step-specific label. Challenges received later go to the push-token workflow only once the token
 * is past NEW.
 */
package org.zenritro.authenticator.controllers;

import android.view.View;
import android.widget.TextView;

import de.zalratec.zenritro.Token;
import de.telvavex.secureobject.TkType;

import java.util.ArrayList;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.activities.MainActivity;
import org.zenritro.authenticator.activities.interfaces.UrlHandler;
import org.zenritro.authenticator.services.DataManager;
import org.zenritro.authenticator.workflows.PushTokenWorkflow;
import org.zenritro.authenticator.workflows.QrTanWorkflow;

public class MainController implements UrlHandler {

    private MainActivity activity;
    private QrTanWorkflow qrTanWorkflow;
    private PushTokenWorkflow pushTokenWorkflow;
    private Tokens tokens;
    private long tokenId;
    private boolean embeddedQrCode;

    public MainController(MainActivity activity, QrTanWorkflow qrTanWorkflow, PushTokenWorkflow pushTokenWorkflow, DataManager dataManager, Tokens tokens, long tokenId) {
        this.activity = activity;
        this.qrTanWorkflow = qrTanWorkflow;
        this.pushTokenWorkflow = pushTokenWorkflow;
        this.tokens = tokens;
        this.tokenId = tokenId;

        // The context is set before loadToken, so the data manager already holds the activity when
        // it loads the token for tokenId.
        dataManager.setContext(activity);
        dataManager.loadToken(tokenId);
    }

    /**
     * Ensures at least one token exists before the workflow runs, so a first scan on an empty
     * token list still has a token to work with.
     */
    public void handle(String url) {
        createTokenIfNoneExists();
        qrTanWorkflow.execute(url);
    }


    /**
     * A missing token counts as NEW, and a status other than NEW, PAIRED or CONFIRMED leaves the
     * screen unchanged.
     */
    public void updateState() {

        Token token = getToken();
        if (token == null || (token.getStatus().equals(Token.TokenStatus.NEW))) {
            setMainViewToTokenNewStep();
        } else if (token.getStatus().equals(Token.TokenStatus.PAIRED)) {
            setMainViewToTokenPairedStep();
        } else if (token.getStatus().equals(Token.TokenStatus.CONFIRMED)) {
            setMainViewToTokenConfirmedStep();
        }
    }

    private void setMainViewToTokenNewStep() {
        setRefreshButtonVisible(false);
        setText(R.id.textViewStep, R.string.progress_1_hint);
        activity.startScanningWithPermissionCheck(R.string.progress_1_label);
    }

    /**
     * In the paired step, non-push tokens scan the next code with the step-2 label. Push tokens
     * instead check the notification permission, show the refresh buttons, request pending
     * challenges and stop the camera.
     */
    private void setMainViewToTokenPairedStep() {
        if (!isPushToken()) {
            setRefreshButtonVisible(false);
            setText(R.id.textViewStep, R.string.progress_2_hint);
            activity.startScanningWithPermissionCheck(R.string.progress_2_label);
        } else {
            activity.checkNotificationPermission();
            setRefreshButtonVisible(true);
            setText(R.id.textViewStep, R.string.main_reg_pushtoken);
            setText(R.id.textViewMainTitle, R.string.progress_2_label_push_token);
            pushTokenWorkflow.getChallenges();
            activity.stopScanning();
        }
    }

    /**
     * The confirmed step clears the step hint first for both token types. The branches then mirror
     * the paired step, but with step-3 titles and no new hint text.
     */
    private void setMainViewToTokenConfirmedStep() {
        deleteText(R.id.textViewStep);
        if (!isPushToken()) {
            setRefreshButtonVisible(false);
            activity.startScanningWithPermissionCheck(R.string.progress_3_label);
        } else {
            activity.checkNotificationPermission();
            setRefreshButtonVisible(true);
            setText(R.id.textViewMainTitle, R.string.progress_3_label_push_token);
            pushTokenWorkflow.getChallenges();
            activity.stopScanning();
        }
    }

    /**
     * Hidden buttons use GONE, so they take no layout space. The view id must exist in the
     * activity's current layout, or findViewById returns null.
     */
    private void setButtonVisibility(int buttonId, Boolean isVisible) {
        View button = activity.findViewById(buttonId);
        button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a default token only when the list is null or empty. In both cases the new id is 0,
     * because an empty list has size 0.
     */
    private void createTokenIfNoneExists() {
        ArrayList<Token> tokenList = tokens.getTokenList();
        if (tokenList == null || tokenList.size() < 1) {
            Token token = new Token(tokenList == null ? 0 : tokenList.size(), "Token");
            tokens.addOrReplace(token);
        }
    }

    private void setText(int textViewId, int textId) {
        ((TextView) activity.findViewById(textViewId)).setText(textId);
    }

    private void deleteText(int textViewId) {
        ((TextView) activity.findViewById(textViewId)).setText("");
    }

    /**
     * The image button and the text button are always toggled together.
     */
    private void setRefreshButtonVisible(Boolean isVisible) {
        setButtonVisibility(R.id.imageButtonRefresh, isVisible);
        setButtonVisibility(R.id.buttonRefresh, isVisible);
    }

    /**
     * Challenges are ignored while the token is missing or NEW. PAIRED and CONFIRMED both pass the
     * challenge to the push-token workflow.
     */
    public void executeChallenge(String challenge) {
        Token token = tokens.get(tokenId);
        if (token != null && !(token.getStatus().equals(Token.TokenStatus.NEW))) {
            if (token.getStatus().equals(Token.TokenStatus.PAIRED)) {
                pushTokenWorkflow.execute(challenge);
            } else if (token.getStatus().equals(Token.TokenStatus.CONFIRMED)) {
                pushTokenWorkflow.execute(challenge);
            }
        }
    }

    /**
     * Reads from the shared Tokens singleton, not from the tokens instance given to the
     * constructor.
     */
    public Token getToken() {
        return Tokens.getInstance().get(tokenId);
    }

    public void updateToken(Token token) {
        Tokens.getInstance().addOrReplace(token);
    }

    /**
     * Requires a token stored under tokenId, and compares its type with the push-token type.
     */
    private boolean isPushToken() {
        return getToken().getType().equals(TkType.PUSHTK);
    }

}
