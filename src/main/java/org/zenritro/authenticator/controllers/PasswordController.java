/*
 * Wraps the password operations of the shared DataManager's secure object, turning each outcome
 * into a boolean.
 */
package org.zenritro.authenticator.controllers;

import android.app.Activity;
import android.util.Log;

import org.zenritro.authenticator.services.DataManager;

public class PasswordController {

    private String TAG = "PasswordController";
    private Activity activity;

    public PasswordController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false at once if either password is null. Otherwise it returns the result of
     * changing the secure-object password from the old value to the new one.
     */
    public boolean changePassword(String newPassword, String oldPassword) {
        if (newPassword == null || oldPassword == null) {
            return false;
        }

        DataManager dataManager = DataManager.getInstance();

        if (dataManager.changeSecobjPassword(newPassword, oldPassword)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean setPassword(String password) {
        if (password == null) {
            return false;
        }

        DataManager dataManager = DataManager.getInstance();
        try {
            // The context is set before initialization. Any exception during initialization is
            // logged and reported as false instead of thrown.
            dataManager.setContext(activity);
            dataManager.initSecureObject(password);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }

        return true;
    }

    public boolean verifyPassword(String password) {
        DataManager dataManager = DataManager.getInstance();
        return dataManager.verifyPassword(password);
    }
}
