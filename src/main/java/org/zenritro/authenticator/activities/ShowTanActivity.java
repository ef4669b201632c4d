/*
 * Displays a TAN from the "TAN" intent extra, split into two halves, under a message chosen by the
 * "Abort" extra, on a window that cannot be captured in screenshots. show() starts the activity
 * with only the TAN extra, so launches made through it get the manual-entry message. onDone and
 * onBackButton both delete the stored TAN preference before finishing.
 */
package org.zenritro.authenticator.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.utils.Preference;
import org.zenritro.authenticator.utils.Utils;

public class ShowTanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_tan_activity);

        // FLAG_SECURE keeps the TAN out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(Utils.getViewId(this));

        // Only the back button is shown.
        Boolean showEdit = false;
        Boolean showOptions = false;
        Boolean showExtra = false;
        createTopToolbar(savedInstanceState,
                R.string.tan_label,
                R.id.toolbar_container,
                getIcons(showEdit, showOptions, showExtra));

        // shall the TAN be interpreted as an error ?
        int string_id = getIntent().getBooleanExtra("Abort", false) ? R.string.send_failure
                : R.string.manually_enter_tan;

        TextView textView = (TextView) findViewById(R.id.textViewMessage);
        textView.setText(string_id);

        // put some space between the first and second half of the TAN
        String tan = getIntent().getStringExtra("TAN");
        // For "123456", pos is 3, giving "123 456"; for the odd length "1234567", pos is also 3,
        // so the second half is longer: "123 4567". A missing extra makes tan null and throws
        // here.
        int pos = tan.length() / 2;
        tan = tan.substring(0, pos) + " " + tan.substring(pos, tan.length());

        textView = (TextView) findViewById(R.id.textViewTAN);
        textView.setText(tan);
    }

    public void onDone(View view) {

        // remove TAN
        Preference.deleteSystemPreference(this, R.string.pref_key_tan);
        finish();
    }

    /**
     * Defines a click action for the back button in the top toolbar
     *
     * @param view
     */
    public void onBackButton(View view) {

        // Clears the stored TAN here too, so leaving through the back button also removes it.
        Preference.deleteSystemPreference(this, R.string.pref_key_tan);
        finish();
    }

    public static void show(Context context, String tan) {
        Intent intent = new Intent(context, ShowTanActivity.class);
        intent.putExtra("TAN", tan);
        context.startActivity(intent);
    }
}
