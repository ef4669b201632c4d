/*
 * Shows a non-cancellable dialog with yes, no and later buttons. Each button calls its own method
 * on a UserSatisfiedDialogHandler and then dismisses the dialog.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import org.zenritro.authenticator.R;

public class UserSatisfiedDialogFragment extends DialogFragment {

    /**
     * Tag to pass when showing the dialog through a fragment manager.
     */
    public static final String TAG = "UserSatisfiedDialogFragment";

    /**
     * Must be set before any button is tapped, because all three buttons call it without a null
     * check.
     */
    UserSatisfiedDialogHandler dialogHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // user should not be able to back press or click aside
        setCancelable(false);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.user_satisfied_title);

        builder.setPositiveButton(getString(R.string.user_satisfied_yes), (dialog, id) -> {
                    dialogHandler.handleUserSatisfiedYes();
                    UserSatisfiedDialogFragment.this.dismiss();
                });

        builder.setNegativeButton(R.string.user_satisfied_no, (dialog, id) -> {
                    dialogHandler.handleUserSatisfiedNo();
                    UserSatisfiedDialogFragment.this.dismiss();
                });

        // The neutral slot holds "later", so it is placed apart from the yes and no buttons.
        builder.setNeutralButton(R.string.user_satisfied_later, (dialog, id) -> {
                    dialogHandler.handleUserSatisfiedLater();
                    UserSatisfiedDialogFragment.this.dismiss();
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setDialogHandler(UserSatisfiedDialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

}
