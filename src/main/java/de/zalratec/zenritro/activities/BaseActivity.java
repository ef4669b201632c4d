/*
 * Keeps a shared boolean preference, INVOKED_PROGRAMMATICALLY, that records whether the app itself
 * opened or closed the current screen. Each startActivity, startActivityForResult and finish sets
 * it to true before delegating. The two-argument startActivity is the exception and stores the
 * caller's value instead. onResume clears the flag, unless ACTIVITY_RESULT was set (as
 * MainActivity does in onActivityResult); in that case only ACTIVITY_RESULT is reset, and the
 * invoked flag survives one resume.
 */
package de.zalratec.zenritro.activities;

import android.content.Intent;
import android.os.Bundle;

import de.zalratec.zenritro.utils.Preference;

/**
 * Base Activity that provides some cross-cutting functionality like the "invoked_programmatically" attribute
 */
public class BaseActivity extends ToolbarActivity {

    public static final String INVOKED_PROGRAMMATICALLY = "invoked_programmatically";
    protected static final String ACTIVITY_RESULT = "activity_result";

    /**
     * ExitActivity passes FALSE here when it hands off to the home screen.
     */
    public void startActivity(Intent intent, Boolean comingProgrammatically) {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, comingProgrammatically);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, Boolean.TRUE);
        super.startActivityForResult(intent, requestCode);
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean activityResult = Preference.getBooleanPreference(this, ACTIVITY_RESULT);
        if (activityResult)
          Preference.setBooleanPreference(BaseActivity.this, ACTIVITY_RESULT, false);
        else Preference.setBooleanPreference(BaseActivity.this, INVOKED_PROGRAMMATICALLY, false);
    }

    public void startActivity(Intent intent) {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, Boolean.TRUE);
        super.startActivity(intent);
    }

    public void finish() {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, Boolean.TRUE);
        super.finish();
    }

    /**
     * The extra keys match the ones ErrorActivity reads. Starting it through startActivity marks
     * the error screen as invoked programmatically.
     */
    protected void showError(String title, String message) {
        Intent errorIntent = new Intent(this, ErrorActivity.class);
        Bundle extras = new Bundle();
        extras.putString("error_message", title);
        extras.putString("detail_message", message);
        errorIntent.putExtras(extras);

        this.startActivity(errorIntent);
    }
}
