/*
 * Shows a transaction challenge for one token, taken from the launching intent's extras, and lets
 * the user accept or cancel it. Accepting, or backing out when ORIGIN names PushTokenWorkflow,
 * sends the TAN through ProgressActivity to a callback URL or shows it in ShowTanActivity; the
 * callback domain and the AutoTAN flag decide which. For push origins the callback URL is rebuilt
 * with an accept or reject path segment and the matching signature from its query.
 */
package de.zalratec.zenritro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Token;
import de.zalratec.zenritro.Tokens;
import de.zalratec.zenritro.utils.Utils;
import org.zenritro.authenticator.workflows.PushTokenWorkflow;
import de.telvavex.secureobject.TkType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ValidateChallengeActivity extends BaseActivity {
    /**
     * Message prefix that, for one app_brand value, is cut from the shown message and changes the
     * OK label.
     */
    public static final String KOSTENPFLICHTIG = "##kostenpflichtig##";
    /**
     * At most this many leading characters of the TR extra are shown; for example, "ABCDEFGH"
     * shows "ABCDEF", and shorter values show in full.
     */
    private static final int TRANSACTION_ID_LENGTH = 6;
    private String tan;
    private boolean autoTAN;
    private String domain;
    private long tokenId;
    private String message;
    private Token token;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    
	super.onCreate(savedInstanceState);
	setContentView(R.layout.validate_challenge_activity);
	
	// FLAG_SECURE blocks screenshots and keeps the window content out of non-secure displays such
	// as the recent-apps thumbnail.
	getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);

	createTopToolbar(
	    savedInstanceState, 
	    R.string.details, 
	    R.id.toolbar_container, 
	    getIcons(false, false, false));
	    
	Intent intent = getIntent();
	this.tan = intent.getStringExtra("TAN");
	this.autoTAN = intent.getBooleanExtra("AutoTAN", false);
	this.domain = intent.getStringExtra("CB_DOMAIN");
	// tokenId defaults to 0 when the extra is absent; the token found here is used for its type in
	// expertMode and switchActivity.
	this.tokenId = intent.getLongExtra("tokenId", 0); 
	this.token = Tokens.getInstance().get(tokenId);

	// Transaction ID
	String tr = intent.getStringExtra("TR");
	int substringEnd = 
	    (tr.length()>TRANSACTION_ID_LENGTH)?TRANSACTION_ID_LENGTH:tr.length();   
	String tidText = getString(R.string.confirm_transaction_label) + tr.substring(0, substringEnd);
	txtTr().setText(tidText);
	
	// Must come after token and domain are set, since expertMode reads both.
	expertMode(intent.getBooleanExtra("ExpertMode", false));
	
	if (getIntent().getStringExtra("ORIGIN").equals(
		PushTokenWorkflow.class.getSimpleName())) {
	    buttonCancel().setText(R.string.deny);
	} else {
	    buttonCancel().setText(R.string.cancel);
	}

	this.message = intent.getStringExtra("MESSAGE");
	int substringBeginIndex = 0;
	// Only for that brand and a message starting with the marker is the marker cut off; for
	// example, marker + "Text" shows "Text", and OK gets a different label.
	if (getResources().getString(R.string.app_brand).equals("1822") && this.message.startsWith(KOSTENPFLICHTIG)) {
		substringBeginIndex = KOSTENPFLICHTIG.length();
		buttonOk().setText(R.string.kostenpflichtig_bestellen);
	}	

	txtMessage().setText(this.message.substring(substringBeginIndex));

	layout().requestFocus();
    }
    
    /**
     * Expert mode shows the domain, TAN, transaction id and callback-domain views. Otherwise all
     * but the transaction id are hidden, and that one is hidden too for QRTAN tokens.
     */
    private void expertMode(boolean enable) {
        EditText txtDomain = (EditText) findViewById(R.id.editTextDomain);
        if (enable) {
            txtDomain.setVisibility(View.VISIBLE);
            txtTan().setVisibility(View.VISIBLE);
            txtTr().setVisibility(View.VISIBLE);
            txtCallbackDomain().setVisibility(View.VISIBLE);
            txtDomain.setText(domain);
        } else {
            txtDomain.setVisibility(View.GONE);
            txtTr().setVisibility((TkType.QRTAN.equals(token.getType()))?View.GONE:View.VISIBLE);
            txtTan().setVisibility(View.GONE);
            txtCallbackDomain().setVisibility(View.GONE);
        }
    }

    /**
     * Backing out of a push challenge counts as a rejection and goes through
     * switchActivity(false); other origins just close.
     */
    public void onBackButton(View view) {
	if (getIntent().getStringExtra("ORIGIN").equals(
		PushTokenWorkflow.class.getSimpleName())) {
	    switchActivity(false);
	} else {
	    finish();
	}
    }
    
    public void onButtonOk(View view) {
    	switchActivity(true);
    }
    
    /**
     * Sends through ProgressActivity only when the callback domain is set, is not "localhost" and
     * AutoTAN is on. Push tokens also need a connection, or a popup shows and the activity stays.
     * Every other case shows the TAN in ShowTanActivity, whatever accept is.
     */
    public void switchActivity(boolean accept) {
    	if(domain != null && !domain.equals("localhost") && isAutoTAN()) {
    		if (Utils.isOnline(this) || !TkType.PUSHTK.equals(token.getType())) {
    		    showProgressActivity(accept);
    		    this.finish();
    		} else {
    		    Utils.popup(this, getString(R.string.pairing_network_error));
            }
    	} else {
    		ShowTanActivity.show(this, getTan());
    		this.finish();
    	}
    }
    
    public void showProgressActivity(boolean accept) {
    	Intent intent = new Intent(this, ProgressActivity.class);
	    intent.putExtra("TASK", "TAN");
	   
	    if (getIntent().getStringExtra("ORIGIN").equals(PushTokenWorkflow.class.getSimpleName())) {
	    	try {
			    URL url = new URL(getIntent().getStringExtra("CB_URL"));
			    Map<String, String> queryMap = getQueryMap(url.getQuery());
			    Uri.Builder builder = new Uri.Builder();
			    builder.scheme(url.getProtocol())
			            .authority(url.getAuthority())
			            .path(url.getPath())
			            .appendPath((accept)?"accept":"reject")
			            .appendQueryParameter("transactionId", queryMap.get("transactionId"))
			            .appendQueryParameter("signature", queryMap.get((accept)?"signatureAccept":"signatureDeny"));
			    intent.putExtra("URL", builder.build().toString());
			} catch (MalformedURLException e) {
			    intent.putExtra("URL", getIntent().getStringExtra("CB_URL"));
			}
		}  else {
		    intent.putExtra("URL", getIntent().getStringExtra("CB_URL"));
		}
	    
	    intent.putExtra("MESSAGE", getString(R.string.sending_tan));
	    intent.putExtra("SUCCESS", getString(R.string.send_success));
	    intent.putExtra("TAN", tan);
	    intent.putExtra("tokenId", tokenId);
	    startActivity(intent);
	    finish();
    }
    
    public boolean isAutoTAN() {
    	return this.autoTAN;
    }
    
    public String getTan() {
    	return this.tan;
    }

    private View layout() {
	return findViewById(R.id.mainLayout);
    }
    
    private TextView txtTan() {
	return (TextView) findViewById(R.id.textViewTan);
    }
    
    private TextView txtCallbackDomain() {
	return (TextView) findViewById(R.id.textViewDomain);
    }
    
    private Button buttonCancel() {
	return (Button) findViewById(R.id.buttonCancel);
    }

    private Button buttonOk() {
	return (Button) findViewById(R.id.buttonOk);
    }

    private EditText txtMessage() {
	return (EditText) findViewById(R.id.editTextMessage);
    }
    
    private TextView txtTr() {
	return (TextView) findViewById(R.id.textViewTid);
    }
    
    /**
     * Splits "a=1&b=x%3D" into {a=1, b=x=}: each pair at its first '=', with the value decoded. A
     * pair without '=' gets "", and a later duplicate name overwrites an earlier one.
     */
    private Map<String, String> getQueryMap(String query)  
	{  
	    String[] params = query.split("&");  
	    Map<String, String> map = new HashMap<String, String>();  
	    for (String param : params)  
	    {  
	        String name = param.split("=", 2)[0];  
	        String value = param.contains("=") ? Uri.decode(param.split("=", 2)[1]) : "";  
	        map.put(name, value);  
	    }  
	    return map;  
	}
}
