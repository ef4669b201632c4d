/*
 * Asks the user to confirm a password change. Confirm calls PasswordSetController.doChangePassword
 * with shouldGoToMainActivity and then reports success to the optional fingerprint callback.
 * Cancel reports an error to that callback instead. The controller must be set before confirm is
 * pressed, while the callback and the flag are optional, the flag defaulting to true.
 */
package de.zalratec.zenritro.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zalratec.zenritro.R;
import de.zalratec.zenritro.controllers.PasswordSetController;
import de.zalratec.zenritro.utils.FingerprintUiHelper;

public class PasswordChangeDialogFragment extends DialogFragment {

    /**
     * Required before the confirm button is pressed; the click handler uses it without a null
     * check.
     */
    PasswordSetController passwordSetController;
    FingerprintUiHelper.Callback fingerprintCallback = null;
    /**
     * Defaults to true and is passed unchanged to doChangePassword.
     */
    private boolean shouldGoToMainActivity = true;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.change_confirm_title)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The change runs before the callback, so onSuccess is only reported after
                        // doChangePassword has returned; onSuccess gets null because there is no
                        // result object to pass.
                        passwordSetController.doChangePassword( shouldGoToMainActivity );
                        if( fingerprintCallback != null ) {
                            fingerprintCallback.onSuccess( null );
                        }
                        PasswordChangeDialogFragment.this.dismiss();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if( fingerprintCallback != null ) {
                            fingerprintCallback.onError();
                        }
                        PasswordChangeDialogFragment.this.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setPasswordSetController( PasswordSetController passwordSetController ) {
        this.passwordSetController = passwordSetController;
    }

    @Override
    public void onStart() {
        super.onStart();
            // AlertDialog buttons exist only once the dialog has been created and shown, which
            // super.onStart() has done by this point, so the caps setting is applied here.
            boolean allCaps = getResources().getBoolean(R.bool.all_caps_dialog_buttons);
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(allCaps);
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(allCaps);
    }

    public void setFingerprintCallback( FingerprintUiHelper.Callback fingerprintCallback) {
        this.fingerprintCallback = fingerprintCallback;
    }

    public void setShouldGoToMainActivity( boolean shouldGoToMainActivity ) {
        this.shouldGoToMainActivity = shouldGoToMainActivity;
    }
}
