/*
 * Welcome screen shown on first start; it inherits the double-back exit from ExitActivity and
 * moves on through Routes by screen name, either to password setup or to SecondStartActivity.
 */
package org.zenritro.authenticator.activities;

import android.os.Bundle;
import android.view.View;

import org.zenritro.authenticator.R;
import org.zenritro.authenticator.Routes;
import org.zenritro.authenticator.services.IntentFactory;

public class FirstStartActivity extends ExitActivity {

    private static final int PERMISSION_REQUEST_CAMERA = 42;
    private Routes routes = new Routes(new IntentFactory());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_start_activity);
        createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container,
                getIcons(false, false, true));
    }

    public void onNextButton(View v) {
        routes.navigateTo(this, "PasswordSetActivity");
    }

    /**
     * Both link buttons open SecondStartActivity and differ only in the STEP value passed in the
     * bundle, 1 here and 2 below.
     */
    public void onLink1Button(View view) {
        Bundle b = new Bundle();
        b.putInt("STEP", 1);
        routes.navigateTo(this, "SecondStartActivity", b);
    }

    public void onLink2Button(View view) {
        Bundle b = new Bundle();
        b.putInt("STEP", 2);
        routes.navigateTo(this, "SecondStartActivity", b);
    }
}
