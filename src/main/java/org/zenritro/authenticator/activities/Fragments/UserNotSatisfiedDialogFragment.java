/*
 * Shows a non-cancellable dialog with a bold custom title and a single cancel button. Tapping
 * cancel reports to a UserNotSatisfiedDialogHandler and then dismisses the dialog.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.zenritro.authenticator.R;

public class UserNotSatisfiedDialogFragment extends DialogFragment {

    /**
     * Tag to pass when showing the dialog through a fragment manager.
     */
    public static final String TAG = "UserNotSatisfiedDialogFragment";

    /**
     * Must be set before the cancel button is tapped, because it is called without a null check.
     */
    UserNotSatisfiedDialogHandler dialogHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // user should not be able to back press or click aside
        setCancelable(false);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A TextView is built as the custom title so it can use a bold medium text appearance,
        // which setTitle does not allow; the padding values are in pixels.
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.user_not_satisfied_title);
        textView.setTextAppearance(android.R.style.TextAppearance_Medium);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setPadding(80,60,80,40);
        builder.setCustomTitle(textView);


        // With no other button and cancelling turned off, this is the only way to close the
        // dialog.
        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
            dialogHandler.handleUserNotSatisfiedCancel();
            UserNotSatisfiedDialogFragment.this.dismiss();
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setDialogHandler(UserNotSatisfiedDialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

}
