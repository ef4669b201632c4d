/*
 * Asks the user whether to confirm with biometrics or with the password only, and passes the
 * choice to a UseBiometricsOrPasswordDialogHandler. The dialog cannot be cancelled by back or by
 * tapping outside, so it closes only through one of its two buttons. The button text case is set
 * in onStart from a boolean resource.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import org.zenritro.authenticator.R;

public class UseBiometricsOrPasswordDialogFragment extends DialogFragment {

    /**
     * Tag to pass when showing the dialog through a fragment manager.
     */
    public static final String TAG = "UseBiometricsOrPasswordDialogFragment";

    /**
     * Must be set with setDialogHandler before the dialog is shown, because both buttons call it
     * without a null check.
     */
    UseBiometricsOrPasswordDialogHandler dialogHandler;

    /**
     * Since the dialog is not cancellable, its buttons are the only way out, and each calls the
     * handler before dismissing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // user should not be able to back press or click aside
        setCancelable(false);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_biometrics_title);
        builder.setMessage(R.string.confirm_activate_biometrics_description)
                .setPositiveButton(getString(R.string.use_biometrics_to_authenticate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogHandler.handleSetBiometricsChoice();
                        UseBiometricsOrPasswordDialogFragment.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.use_password, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogHandler.handleSetPasswordOnlyChoice();
                        UseBiometricsOrPasswordDialogFragment.this.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setDialogHandler(UseBiometricsOrPasswordDialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

    /**
     * AlertDialog buttons exist only once the dialog is shown, which is why all-caps is applied
     * here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Update the button with configured state.
        final boolean allCaps = getResources().getBoolean(R.bool.all_caps_dialog_buttons);
        // Update the button for each Dialog.
        ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(allCaps);
        ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(allCaps);
    }
}
