/*
 * Gives subclasses a double-back-to-exit gesture. The first back press shows a toast and arms a
 * flag that a Runnable clears 1500 ms later. A second press within that window closes every
 * activity of the task's affinity and opens the home screen. onDestroy drops any pending reset.
 */
package de.zalratec.zenritro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import de.zalratec.zenritro.R;

public class ExitActivity extends BaseActivity {

    private boolean doubleBackToExitPressedOnce;
    private Handler mHandler = new Handler();
    private Toast mExitToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExitToast = Toast.makeText(ExitActivity.this, R.string.message_back_to_exit, Toast.LENGTH_SHORT);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            mExitToast.cancel();
            super.onBackPressed();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // The home intent goes through the two-argument startActivity with FALSE, so the
            // invoked flag is stored as false.
            ExitActivity.this.finishAffinity();
            this.startActivity(intent, Boolean.FALSE);
            return;
        }

        doubleBackToExitPressedOnce = true;
        mExitToast.show();

        mHandler.postDelayed(mRunnable, 1500);
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            doubleBackToExitPressedOnce = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }
}
