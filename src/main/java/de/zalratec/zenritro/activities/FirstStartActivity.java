/*
 * Welcome screen with the double-back exit inherited from ExitActivity. On creation it asks for
 * camera permission when that is not yet granted, and it does not handle the answer here. Its
 * buttons route by activity name through Routes: next goes to PasswordSetActivity, and the two
 * link buttons open SecondStartActivity with STEP set to 1 or 2 as a Bundle parameter.
 */
package de.zalratec.zenritro.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.services.IntentFactory;

public class FirstStartActivity extends ExitActivity {
    /**
     * This is the same request code that MainActivity uses for its camera request.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 42;
    private Routes routes = new Routes(new IntentFactory());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_start_activity);

        createTopToolbar(savedInstanceState, R.string.app_name, R.id.toolbar_container, getIcons(false, false, true));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    public void onNextButton(View view) {
        routes.navigateTo(this, "PasswordSetActivity");
    }

    public void onLink1Button(View view) {
        Bundle parameters = new Bundle();
        parameters.putInt("STEP", 1);
        routes.navigateTo(this, "SecondStartActivity", parameters);
    }

    public void onLink2Button(View view) {
        Bundle parameters = new Bundle();
        parameters.putInt("STEP", 2);
        routes.navigateTo(this, "SecondStartActivity", parameters);
    }
}
