/*
 * Keeps a shared boolean preference, INVOKED_PROGRAMMATICALLY, that tells whether the screen now
 * showing was reached through the app's own navigation, and registers each activity class with
 * MainApplication while it is alive. Every outgoing move (startActivity, startActivityForResult,
 * finish) sets the flag to true before handing over to the framework. onResume clears it again, so
 * it stays true only across the switch between two screens. The ACTIVITY_RESULT preference lets
 * one resume skip that clearing.
 */
package org.zenritro.authenticator.activities;

import android.content.Intent;
import android.os.Bundle;

import org.zenritro.authenticator.MainApplication;
import org.zenritro.authenticator.utils.Preference;

public class BaseActivity extends ToolbarActivity {

    public static final String INVOKED_PROGRAMMATICALLY = "invoked_programmatically";
    protected static final String ACTIVITY_RESULT = "activity_result";
    protected MainApplication mMainApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainApplication = (MainApplication) getApplicationContext();
        ((MainApplication) getApplication()).addThisActivityToRunningActivities(this.getClass());
    }

    /**
     * Overload for callers that must record a navigation as not programmatic, as ExitActivity does
     * when it sends the user to the home screen.
     */
    public void startActivity(Intent intent, Boolean comingProgrammatically) {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, comingProgrammatically);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A set ACTIVITY_RESULT is consumed here and leaves INVOKED_PROGRAMMATICALLY untouched for
        // this one resume.
        if (Preference.getBooleanPreference(this, ACTIVITY_RESULT)) {
            Preference.setBooleanPreference(this, ACTIVITY_RESULT, false);
        } else {
            Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, false);
        }
    }

    @Override
    protected void onDestroy() {
        ((MainApplication) getApplication()).removeThisActivityFromRunningActivities(this.getClass());
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, true);
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        Preference.setBooleanPreference(this, INVOKED_PROGRAMMATICALLY, true);
        super.finish();
    }

    /**
     * The extras keys are the ones ErrorActivity reads, and going through startActivity sets the
     * navigation flag like any other move.
     */
    protected void showError(String errorMessage, String errorDetails) {
        Intent error = new Intent(this, ErrorActivity.class);
        Bundle b = new Bundle();
        b.putString("error_message", errorMessage);
        b.putString("detail_message", errorDetails);
        error.putExtras(b);
        startActivity(error);
    }
}
