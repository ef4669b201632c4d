/*
 * Shows a two-button alert dialog that offers to open the biometrics settings or to skip the offer
 * for now, and passes the choice to an OfferBiometricsAfterUpdateDialogHandler. The positive
 * button calls handleToSettings and the negative button calls handleNotNow, and each then
 * dismisses the dialog. setDialogHandler has to be called before either button is pressed. onStart
 * applies the all-caps resource flag to both buttons.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import org.zenritro.authenticator.R;

/**
 * Dialog offering to enable biometrics in the settings or to skip it for now
 */
public class OfferBiometricsAfterUpdateDialogFragment extends DialogFragment {
    public static final String TAG = "OfferBiometricsAfterUpdateDialogFragment";
    OfferBiometricsAfterUpdateDialogHandler dialogHandler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog cannot be dismissed by back press or an outside touch, so it closes only
        // through one of the two handler callbacks.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.offer_biometrics_after_upgrade_title);
        builder.setMessage(R.string.offer_biometrics_after_upgrade_description)
                .setPositiveButton(getString(R.string.offer_biometrics_after_upgrade_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialogHandler.handleToSettings();
                        dismiss();
                    }
                });

        builder.setNegativeButton(R.string.offer_biometrics_after_upgrade_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialogHandler.handleNotNow();
                dismiss();
            }
        });
        return builder.create();
    }

    public void setDialogHandler(OfferBiometricsAfterUpdateDialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

    // controls whether the positive/negative button texts are capitalized
    @Override
    public void onStart() {
        super.onStart();
        // Read after super.onStart(), which shows the dialog; its buttons only exist once it is
        // shown.
        boolean allCaps = getResources().getBoolean(R.bool.all_caps_dialog_buttons);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(allCaps);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(allCaps);
    }

}
