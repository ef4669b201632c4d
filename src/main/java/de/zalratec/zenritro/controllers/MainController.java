/*
 * Drives the main screen for the one token identified by tokenId. The constructor binds the shared
 * data manager to the activity and loads that token; updateText then reads the token's status and
 * type to choose the title and hint strings and which scan and refresh buttons are shown, and for
 * push tokens in PAIRED or CONFIRMED status asks pushTokenWorkflow for challenges. Scanned QR
 * content arrives through handle, which makes sure the token list has an entry before passing the
 * string to the QR TAN workflow. executeChallenge passes signed challenges to the push workflow
 * only once the token is past NEW.
 */
package de.zalratec.zenritro.controllers;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Token;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.activities.interfaces.UrlHandler;
import de.zalratec.zenritro.services.DataManager;
import org.zenritro.authenticator.workflows.PushTokenWorkflow;
import org.zenritro.authenticator.workflows.QrTanWorkflow;
import de.telvavex.secureobject.TkType;

import java.util.ArrayList;

/**
 * Implements the logic for the main activity
 */
public class MainController implements UrlHandler{

    private Activity activity;
    private QrTanWorkflow qrTanWorkflow;
    private PushTokenWorkflow pushTokenWorkflow;
    private Tokens tokens;
    /**
     * Key used for every lookup in tokens; fixed at construction, so this controller always works
     * on the same token.
     */
    private long tokenId;
    /**
     * True when the embedded_qr_code_reader resource is false; both visibility helpers require it,
     * so with an embedded reader the scan and refresh buttons are always hidden.
     */
    private boolean externalQrCodeReader;

    public MainController(Activity activity,
                          QrTanWorkflow qrTanWorkflow,
                          PushTokenWorkflow pushTokenWorkflow,
                          DataManager dataManager,
                          Tokens tokens,
                          long tokenId) {

        this.activity = activity;
        this.qrTanWorkflow = qrTanWorkflow;
        this.pushTokenWorkflow = pushTokenWorkflow;
        this.tokens = tokens;
        this.tokenId = tokenId;

        // The data manager is only used here and is not kept as a field: it is bound to this
        // activity and loads the token for tokenId.
        dataManager.setContext(activity);
        dataManager.loadToken(tokenId);

        externalQrCodeReader =
                !this.activity.getResources().getBoolean(R.bool.embedded_qr_code_reader);
    }

    /**
     * Called with the scanned QR code content; creates a token if needed and starts the QR TAN workflow
     */
    @Override
    public void handle(String qrString) {
        // A scan can arrive before any token exists, so an entry is added first and the workflow
        // then runs with the raw QR string.
        createTokenIfNoneExists();
        qrTanWorkflow.execute(qrString);
    }

    public void updateText() {

        // May be null; the first branch treats a missing token the same as a NEW one.
        Token t = tokens.get(tokenId);
        // Always true, so button visibility here depends only on externalQrCodeReader, except
        // where false is passed directly.
        Boolean showButtons = true;
        setScanButtonVisible(showButtons);

        // Only the scan buttons and the two texts change here; refresh button visibility is left
        // as it was. A status other than NEW, PAIRED or CONFIRMED leaves both texts unchanged.
        if(t == null || t.getStatus().equals(Token.TokenStatus.NEW)) {

            setText(R.id.textViewStep, R.string.progress_1_hint);
            setText(R.id.textViewMainTitle, R.string.progress_1_label);

        } else if(t.getStatus().equals(Token.TokenStatus.PAIRED)) {

            // Push tokens replace scanning with refreshing, and every call to updateText fetches
            // challenges again.
            if (TkType.PUSHTK.equals(t.getType())) {
                setScanButtonVisible(false);
                setRefreshButtonVisible(showButtons);
                setText(R.id.textViewStep, R.string.main_reg_pushtoken);
                setText(R.id.textViewMainTitle, R.string.progress_2_label_push_token);
                pushTokenWorkflow.getChallenges();
            } else {
                setText(R.id.textViewStep, R.string.progress_2_hint);
                setText(R.id.textViewMainTitle, R.string.progress_2_label);
            }
        } else if (t.getStatus().equals(Token.TokenStatus.CONFIRMED)) {

            // NO_HINT_TEXT makes setText clear the hint instead of loading a string resource.
            setText(R.id.textViewStep, NO_HINT_TEXT);
            if (TkType.PUSHTK.equals(t.getType())) {
                setScanButtonVisible(false);
                setRefreshButtonVisible(showButtons);
                setText(R.id.textViewMainTitle, R.string.progress_3_label_push_token);
                pushTokenWorkflow.getChallenges();
            } else {
                // Confirmed non-push tokens keep the scan buttons from the earlier call but hide
                // refresh.
                setRefreshButtonVisible(false);
                setText(R.id.textViewMainTitle, R.string.progress_3_label);
            }
        }
    }

    /**
     * Acts only when the list is null or empty, and in both cases the new token gets 0 as its
     * first argument, e.g. an empty list gives new Token(0, "Token"). An existing list with
     * entries is left alone.
     */
    private void createTokenIfNoneExists() {
        ArrayList<Token> list = tokens.getTokenList();
        if (list == null || list.size() < 1) {
            Token t = new Token(list == null ? 0 : list.size(), "Token");
            tokens.addOrReplace(t);
        }
    }

    /**
     * Sentinel for setText: 0 is never passed as a resource id but means empty text.
     */
    private static final int NO_HINT_TEXT = 0;

    private void setText(int viewId, int stringId) {

        // The view must exist in the activity's current layout, otherwise textView is null.
        TextView textView = (TextView)activity.findViewById(viewId);
        if(stringId == NO_HINT_TEXT) {
            textView.setText("");
        } else {
            textView.setText(stringId);
        }
    }

    private void setScanButtonVisible(Boolean visible) {

        ImageButton imageButtonScan = (ImageButton)activity.findViewById(R.id.imageButtonScan);
        Button buttonScan = (Button)activity.findViewById(R.id.buttonScan);

        int visibility = View.GONE;
        // Both the caller's flag and externalQrCodeReader must hold; either false hides both
        // buttons.
        if (visible && externalQrCodeReader) {
            visibility = View.VISIBLE;
        }
        imageButtonScan.setVisibility(visibility);
        buttonScan.setVisibility(visibility);
    }

    private void setRefreshButtonVisible(Boolean visible) {

        ImageButton imageButtonRefresh = (ImageButton)activity.findViewById(R.id.imageButtonRefresh);
        Button buttonRefresh = (Button)activity.findViewById(R.id.buttonRefresh);

        // Same rule as for the scan buttons: visible only when the caller's flag and
        // externalQrCodeReader are both true, else GONE for both views.
        int visibility = View.GONE;
        if (visible && externalQrCodeReader) {
            visibility = View.VISIBLE;
        }
        imageButtonRefresh.setVisibility(visibility);
        buttonRefresh.setVisibility(visibility);
    }

    /**
     * A null or NEW token ignores the challenge; PAIRED and CONFIRMED both hand it unchanged to
     * pushTokenWorkflow.execute, and any other status does nothing.
     */
    public void executeChallenge(String signedChallenge) {
        Token t = tokens.get(tokenId);
        if (t == null || t.getStatus().equals(Token.TokenStatus.NEW)) {
            // nothing to do for missing or unpaired tokens
        } else if(t.getStatus().equals(Token.TokenStatus.PAIRED)) {
            pushTokenWorkflow.execute(signedChallenge);
        } else if(t.getStatus().equals(Token.TokenStatus.CONFIRMED)) {
            pushTokenWorkflow.execute(signedChallenge);
        }
    }
}
