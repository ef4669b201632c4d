package de.zalratec.zenritro.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zalratec.zenritro.R;

/**
 * Confirm/cancel dialog whose message and button actions come from a DialogHandler.
 * setDialogHandler must be called before the dialog is created. A dialog that the framework
 * recreates, after a rotation or a restored process, has no handler and is closed.
 */
public class GenericDialogFragment extends DialogFragment {

    DialogHandler dialogHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialogHandler == null) {
            dismiss();
            return new AlertDialog.Builder(getActivity()).create();
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(dialogHandler.getMessage())
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogHandler.handlePositive();
                        // Each button informs the handler first and then dismisses the dialog.
                        GenericDialogFragment.this.dismiss();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogHandler.handleNegative();
                        GenericDialogFragment.this.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        // The AlertDialog buttons exist only once the dialog is shown, which super.onStart() does.
        // So the all-caps setting is applied here and not in onCreateDialog.
        super.onStart();
            boolean allCaps = getResources().getBoolean(R.bool.all_caps_dialog_buttons);
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(allCaps);
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(allCaps);
    }


    public void setDialogHandler( DialogHandler dialogHandler ) {
        this.dialogHandler = dialogHandler;
    }
}
