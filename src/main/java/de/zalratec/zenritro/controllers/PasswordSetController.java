/*
 * Validates a new password and applies it to the secure object. setPassword runs Password.check;
 * on a result of 1 it stores the new and current passwords in fields, then applies them at once
 * when no password exists yet, or opens a PasswordChangeDialogFragment that is given this
 * controller, the fingerprint callback and the navigation flag. doChangePassword reads those
 * fields, so setPassword must run first. The fingerprint listener methods do nothing here.
 */
package de.zalratec.zenritro.controllers;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.Routes;
import de.zalratec.zenritro.activities.Fragments.PasswordChangeDialogFragment;
import de.zalratec.zenritro.services.DataManager;
import de.zalratec.zenritro.services.IntentFactory;
import de.zalratec.zenritro.utils.FingerprintHelperListener;
import de.zalratec.zenritro.utils.FingerprintUiHelper;
import de.zalratec.zenritro.utils.Password;
import de.zalratec.zenritro.utils.Utils;

public class PasswordSetController implements FingerprintHelperListener{

    private String TAG = PasswordSetController.class.getSimpleName();
    private Activity activity;
    /**
     * Null means no password was set yet; doChangePassword then creates the secure object instead
     * of changing its password.
     */
    private String oldPassword;
    private String newPassword;
    private IntentFactory intentFactory;

    public PasswordSetController(Activity activity, IntentFactory intentFactory) {
        this.activity = activity;
        this.intentFactory = intentFactory;
    }

    /**
     * currentPassword is the current password, or null when none is set yet.
     */
    public void setPassword(String p1, String p2, String currentPassword, boolean shouldGoToMainActivity, FingerprintUiHelper.Callback fingerprintCallback) {

        // Any result other than 1 is passed to Utils.popup as the message to show.
        int check = Password.check(p1, p2, currentPassword, activity);

        try {
            // a check result of 1 means the password is valid
            if (check == 1) {
                newPassword = p1;
                oldPassword = currentPassword;

                // A first password needs no confirmation; changing an existing one goes through
                // the dialog.
                if(oldPassword == null) {
                    doChangePassword(shouldGoToMainActivity);
                } else {
                    showChangeConfirmationDialog(fingerprintCallback, shouldGoToMainActivity);
                }

            } else {
                Utils.popup(activity,check);
            }
        } catch(Exception e) {
            Log.i(TAG, "Error opening " + activity.getResources().getString(R.string.secobj_filename));
            Log.e(TAG, e.toString());
        }
    }

    public void setPassword(String p1, String p2, String oldPW, boolean goToMainActivity) {
        // Convenience form without a fingerprint callback.
        setPassword(p1, p2, oldPW, goToMainActivity, null);
    }

    @Override
    public void authenticationSucceeded(FingerprintManager.AuthenticationResult result) {

    }

    @Override
    public void authenticationFailed(String error, boolean isDone) {

    }

    @Override
    public void waitingSensor(String waitType) {

    }

    /**
     * Takes the passwords from the fields set by setPassword. On first setup an init failure is
     * only logged and navigation still follows; a failed change shows a popup and returns before
     * navigating.
     */
    public void doChangePassword(boolean shouldGoToMainActivity) {

        DataManager dm = DataManager.getInstance();

        if(oldPassword == null) {
            try {
                dm.setContext(activity);
                dm.initSecureObject(newPassword);
            } catch(Exception e){
                Log.e(TAG, e.toString());
            }
        } else if (!dm.changeSecobjPassword(newPassword, oldPassword)) {
            // Argument order is new password first, then old. A failed change stays here.
            Utils.popup(activity, R.string.password_change_failed_text);
            return;
        }

        if (shouldGoToMainActivity) {
            goToMainActivity();
        }
    }

    private void goToMainActivity() {
        Routes routes = new Routes(intentFactory);
        // Navigation goes through Routes by the name "MainActivity".
        routes.navigateTo(activity, "MainActivity");
    }

    private void showChangeConfirmationDialog(FingerprintUiHelper.Callback callback, boolean shouldGoToMainActivity) {

        PasswordChangeDialogFragment dialog = new PasswordChangeDialogFragment();
        dialog.setPasswordSetController(this);
        // The dialog receives the callback and flag so it can carry them into the later change.
        dialog.setFingerprintCallback(callback);
        dialog.setShouldGoToMainActivity(shouldGoToMainActivity);

        String title = activity.getString(R.string.change_confirm_title);
        dialog.show(activity.getFragmentManager(), title);
    }
}
