/*
 * Displays a TAN for the user to copy, in a window flagged secure so the system blocks screenshots
 * of it. The Abort extra selects the message: when set it reports a send failure, otherwise it
 * asks for manual entry. Both the done and the back button delete the pending TAN preference
 * before closing. show() starts the screen from any context that has a TAN.
 */
package de.zalratec.zenritro.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.utils.Preference;
import de.zalratec.zenritro.utils.Utils;

/**
 * TAN is shown when something went wrong or to manually enter the TAN
 */
public class ShowTanActivity extends BaseActivity{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_tan_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(Utils.getViewId(this));
        createTopToolbar(savedInstanceState, R.string.tan_label, R.id.toolbar_container, getIcons(false,false,false));

        boolean isAbort = getIntent().getBooleanExtra("Abort",false);
        int textId = isAbort ? R.string.send_failure : R.string.manually_enter_tan;
        TextView message = (TextView) findViewById(R.id.textViewMessage);
        message.setText(textId);

		// Insert whitespace in the middle of a displayed TAN
		String tan_with_space = getIntent().getStringExtra("TAN");
		// Example: the 6-character TAN 123456 splits at 3 into "123 456". A 5-character TAN splits
		// at 2, which puts the longer half after the space.
		int blank_pos = tan_with_space.length() / 2;
		tan_with_space = tan_with_space.substring(0, blank_pos) + " " + tan_with_space.substring(blank_pos, tan_with_space.length());
		TextView tan = (TextView) findViewById(R.id.textViewTAN);
		tan.setText(tan_with_space);
    }

    public void onDone( View view ) {
    	// Delete pending TAN from prefs
		Preference.deleteSystemPreference(this, R.string.pref_key_tan);     	
    	finish();
    }
    
    public void onBackButton(View view){
        // Delete pending TAN from prefs
	    Preference.deleteSystemPreference(this, R.string.pref_key_tan);     	
        finish();
    }

    
	/**
	 * Starts the screen without the Abort flag, so it shows the manual-entry message.
	 */
	public static void show(Context context, String tan){
		Intent intent = new Intent(context, ShowTanActivity.class);
		intent.putExtra("TAN", tan);
		context.startActivity(intent);
	}
}
