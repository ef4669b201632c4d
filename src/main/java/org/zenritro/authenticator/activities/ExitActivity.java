/*
 * Base for screens where back must be pressed twice within 1.5 seconds to leave the app. The first
 * press shows a toast and arms a flag that a delayed runnable clears. The second closes every
 * activity in the task and opens the home screen.
 */
package org.zenritro.authenticator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.zenritro.authenticator.R;

public class ExitActivity extends BaseActivity {

    private boolean doubleBackToExitPressedOnce;
    private Handler mHandler = new Handler();
    private Toast mExitToast;

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            doubleBackToExitPressedOnce = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExitToast = Toast.makeText(this, R.string.message_back_to_exit, Toast.LENGTH_SHORT);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            mExitToast.cancel();
            super.onBackPressed();

            // Go to the home screen if back button is pressed twice
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // finishAffinity runs before the home intent so no app screen remains behind it; the
            // false argument records this move as not programmatic.
            finishAffinity();
            startActivity(homeIntent, false);
        } else {
            this.doubleBackToExitPressedOnce = true;
            mExitToast.show();
            mHandler.postDelayed(mRunnable, 1500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending reset so the runnable never fires after the activity is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }
}
