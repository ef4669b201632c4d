package org.zenritro.authenticator.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import org.zenritro.authenticator.R;

/**
 * The handler must be set before onCreateDialog, which reads every text from it. A dialog that the
 * framework recreates, after a rotation or a restored process, has no handler and is closed.
 */
public class GenericDialogFragment extends DialogFragment {
    DialogHandler dialogHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialogHandler == null) {
            dismiss();
            return new AlertDialog.Builder(getActivity()).create();
        }
        // The dialog stays cancelable, so back or an outside tap closes it without calling either
        // handler method.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogHandler.getTitle());
        builder.setMessage(dialogHandler.getMessage()).setPositiveButton(dialogHandler.getPositiveButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The handler's action runs before the dialog is dismissed.
                dialogHandler.handlePositive();
                dismiss();
            }
        });
        builder.setNegativeButton(dialogHandler.getNegativeButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialogHandler.handleNegative();
                dismiss();
            }
        });
        return builder.create();
    }

    // controls whether the positive/negative button texts are capitalized
    @Override
    public void onStart() {
        // This runs after super.onStart(), which shows the dialog; AlertDialog buttons exist only
        // once the dialog is shown.
        super.onStart();
        boolean allCaps = getResources().getBoolean(R.bool.all_caps_dialog_buttons);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(allCaps);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(allCaps);
    }

    public void setDialogHandler(DialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }
}
