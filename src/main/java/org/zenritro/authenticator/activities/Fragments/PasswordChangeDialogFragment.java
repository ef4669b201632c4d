/*
 * Shows a confirm dialog for changing the password and passes the user's choice to a
 * PasswordChangeDialogHandler, then dismisses itself. The button text case is applied in onStart
 * from a boolean resource.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import org.zenritro.authenticator.R;

public class PasswordChangeDialogFragment extends DialogFragment {

    /**
     * Must be set through setDialogHandler before a button is tapped, because both buttons call it
     * without a null check.
     */
    PasswordChangeDialogHandler dialogHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_password_confirm_title);
        builder.setMessage(R.string.change_password_confirm_message)
                .setPositiveButton(getString(R.string.change_password_confirm_change), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The handler is called first and the dialog is dismissed after.
                        dialogHandler.handleChangePassword();
                        PasswordChangeDialogFragment.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.change_password_confirm_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogHandler.handleCancelChangePassword();
                        PasswordChangeDialogFragment.this.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setDialogHandler(PasswordChangeDialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

    /**
     * AlertDialog buttons exist only once the dialog is shown, so the all-caps setting is applied
     * here and not in onCreateDialog.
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
