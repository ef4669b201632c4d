package org.zenritro.authenticator.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.zalratec.zenritro.Token;
import de.telvavex.secureobject.TkType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Tokens;
import org.zenritro.authenticator.utils.Utils;

/**
 *
 * Shows the data of a challenge and offers the choice of
 * canceling or sending the tan
 *
 */
public class ValidateChallengeActivity extends BaseActivity {

    /** length of the transaction id */
    private final static int TRANSACTION_ID_LENGTH = 6;

    /** The message that is prefixed to the challenge message to indicate
     * that the inner text of the message string contains a description of
     * the monetary charge associated with the visible text. **/
    public static final String KOSTENPFLICHTIG = "##kostenpflichtig##";

    /** contains the automatically generated tan */
    private String tan;

    /** determines whether the tan should be sent automatically once it was generated */
    private boolean autoTAN;

    /** the domain name provided in the push service URL */
    private String domain;

    /** the message from the validate/check request. Used to avoid having to
     * parse the message from the text view
     */
    private String message;

    /** the token that initiated this activity */
    private Token token;

    /** the tokenId of the token that initiated this activity */
    private long tokenId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.validate_challenge_activity);

        // FLAG_SECURE keeps the TAN and challenge data out of screenshots and the recent-apps
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Only the back button is shown.
        Boolean showEdit = false;
        Boolean showOptions = false;
        Boolean showExtra = false;

        createTopToolbar(savedInstanceState,
                R.string.details,
                R.id.toolbar_container,
                getIcons(showEdit, showOptions, showExtra));

        // retrieve tan  from auth response
        final Intent intent = getIntent();
        tan = intent.getStringExtra("TAN");
        autoTAN = intent.getBooleanExtra("AutoTAN", false);
        domain = intent.getStringExtra("CB_DOMAIN");
        // A missing tokenId reads as 0.
        tokenId = intent.getLongExtra("tokenId", 0L);

        // look up the token by the id passed in the intent
        token = Tokens.getInstance().get(tokenId);

        String tr = intent.getStringExtra("TR");

        // Only the first six characters are shown: "1234567890" becomes "123456". Shorter ids are
        // shown whole.
        final int maxTIDLength = tr.length() <= TRANSACTION_ID_LENGTH ? tr.length() : TRANSACTION_ID_LENGTH;
        String transaction_id_text = this.getString(R.string.confirm_transaction_label) + tr.substring(0, maxTIDLength);
        txtTr().setText(transaction_id_text);

        // get the expert mode flag and configure the layout accordingly
        expertMode(intent.getBooleanExtra("ExpertMode", false));

        // In the push workflow, cancelling counts as a rejection that is sent to the server, so
        // the button reads "deny".
        if (getIntent().getStringExtra("ORIGIN").equals("PushTokenWorkflow")) {
            buttonCancel().setText(R.string.deny);
        } else {
            buttonCancel().setText(R.string.cancel);
        }

        message = intent.getStringExtra("MESSAGE");
        // With 0, the whole message is shown.
        int prefixLength = 0;

        // The charge prefix is checked only for the "1822" brand; other brands show any such
        // prefix as text.
        if (getResources().getString(R.string.app_brand).equals("1822")) {
            // a message with the KOSTENPFLICHTIG prefix describes a monetary charge;
            // the prefix itself is not displayed
            if (message.startsWith(KOSTENPFLICHTIG)) {
                buttonOk().setText(R.string.kostenpflichtig_bestellen);
                // The prefix is 19 characters, so "##kostenpflichtig##Abo" is shown as "Abo".
                prefixLength = KOSTENPFLICHTIG.length();
            }
        }
        txtMessage().setText(message.substring(prefixLength));

        layout().requestFocus(); // keeps the initial focus off the input fields
    }


    /**
     * en/disable the expert mode display items
     * @param expertMode
     */
    private void expertMode(boolean expertMode) {
        // Expert mode shows the TAN, the transaction id, the callback domain and the domain field.
        // The domain field is filled only in this mode.
        EditText domainTxt = (EditText) findViewById(R.id.editTextDomain);
        if (expertMode) {
            domainTxt.setVisibility(View.VISIBLE);
            txtTan().setVisibility(View.VISIBLE);
            txtTan().setText(tan);
            txtTr().setVisibility(View.VISIBLE);
            txtCallbackDomain().setVisibility(View.VISIBLE);
            domainTxt.setText(domain);
        } else {
            domainTxt.setVisibility(View.GONE);
            // the transaction id is hidden for QRTan tokens
            txtTr().setVisibility(TkType.QRTAN.equals(token.getType()) ? View.GONE : View.VISIBLE);
            txtTan().setVisibility(View.GONE);
            txtCallbackDomain().setVisibility(View.GONE);
        }
    }

    /**
     * Defines a click action for the back button in the top toolbar
     * @param view
     */
    public void onBackButton(View view) {

        // For push, leaving the screen rejects the challenge rather than just closing it.
        if(getIntent().getStringExtra("ORIGIN").equals("PushTokenWorkflow")) {
            // reject button directly performs action
            switchActivity(false);
        } else {
            finish();
        }
    }

    /**
     * Ok button click action
     * @param view
     */
    public void onButtonOk(View view) {
        switchActivity(true);
    }

    /**
     * Switch to a different activity based on the preferences and currently available connection
     */
    public void switchActivity(boolean isAccepted) {

        // Automatic sending needs a callback domain other than "localhost" and the AutoTAN flag.
        // in case we have automatic send of the TAN, we need to launch an
        // asynchronous task, else we show the TAN to the user for manually
        // entering it
        if (domain != null && !domain.equals("localhost") && isAutoTAN()) {

            // Only push tokens are held back when offline: a popup is shown and the screen stays
            // open. Other types go to the progress screen even offline.
            if (!Utils.isOnline(this) && TkType.PUSHTK.equals(token.getType())) {
                Utils.popup(this, getString(R.string.pairing_network_error));
            } else {
                // activity to show message
                showProgressActivity(isAccepted);
                finish();
            }
        } else {

            // No abort flag is passed, so the TAN is shown with the manual-entry message.
            ShowTanActivity.show(this, getTan());
            finish();
        }
    }

    public void showProgressActivity(boolean isAccepted) {
        // send TAN over network
        final Intent progressIntent = new Intent(this, ProgressActivity.class);

        progressIntent.putExtra("TASK", "TAN");

        // Activity called from PUSH service
        if(getIntent().getStringExtra("ORIGIN").equals("PushTokenWorkflow")){
            // build the accept/reject URL for the push server
            try {
                // The push URL becomes <path>/accept or <path>/reject with only two query
                // parameters, e.g. ".../cb?transactionId=7&signatureAccept=a&signatureDeny=d"
                // accepted gives ".../cb/accept?transactionId=7&signature=a".
                URL callbackUrl = new URL(getIntent().getStringExtra("CB_URL"));
                Map<String, String> queryMap = getQueryMap(callbackUrl.getQuery());

                Uri.Builder builder = new Uri.Builder();
                builder.scheme(callbackUrl.getProtocol())
                        .encodedAuthority(callbackUrl.getAuthority())
                        .path(callbackUrl.getPath())
                        .appendPath(isAccepted ? "accept" : "reject")
                        .appendQueryParameter("transactionId", queryMap.get("transactionId"))
                        .appendQueryParameter("signature", queryMap.get(isAccepted ? "signatureAccept" : "signatureDeny"));

                progressIntent.putExtra("URL", builder.build().toString());

            } catch (MalformedURLException e) {
                // fall back to the unmodified callback URL
                progressIntent.putExtra("URL", getIntent().getStringExtra("CB_URL"));
            }
        }else {
            // Outside the push workflow the callback URL is passed on unchanged.
            progressIntent.putExtra("URL", getIntent().getStringExtra("CB_URL"));
        }
        progressIntent.putExtra("MESSAGE", getString(R.string.sending_tan));
        progressIntent.putExtra("SUCCESS", getString(R.string.send_success));
        // The TAN and token id are forwarded so the progress screen can send for this token.
        progressIntent.putExtra("TAN", tan);
        progressIntent.putExtra("tokenId",tokenId);

        startActivity(progressIntent);
        finish();

    }

    public boolean isAutoTAN() {
        return autoTAN;
    }

    public String getTan() {
        return tan;
    }

    private View layout() {
        return this.findViewById(R.id.mainLayout);
    }

    private TextView txtTan() {
        return (TextView) this.findViewById(R.id.textViewTan);
    }

    private TextView txtCallbackDomain() {
        return (TextView) this.findViewById(R.id.textViewDomain);
    }

    private Button buttonCancel() {
        return (Button) this.findViewById(R.id.buttonCancel);
    }

    private Button buttonOk() {
        return (Button) this.findViewById(R.id.buttonOk);
    }

    private EditText txtMessage() {
        return (EditText) this.findViewById(R.id.editTextMessage);
    }

    private TextView txtTr() {
        return (TextView) this.findViewById(R.id.textViewTid);
    }

    /**
     * Splits on "&" and on the first "=" and decodes each value, e.g. "a=1&b=x%3D" gives
     * {a=1, b=x=}. A pair without "=" gets "", and a repeated key keeps its last value.
     */
    private Map<String, String> getQueryMap(String query){
        String[] params  = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for(String param : params){
            map.put(param.split("=", 2)[0], param.contains("=") ? Uri.decode(param.split("=", 2)[1]) : "");
        }

        return map;
    }

}
