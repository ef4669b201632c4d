/*
 * Builds an alert dialog with a password field whose text can be shown or hidden, and passes the
 * typed text to an EnterPasswordDialogHandler on confirm or calls handleNegative on cancel,
 * dismissing the dialog after either. Both button listeners call the handler directly, so
 * setDialogHandler must be called before the user can press a button. onStart then applies the
 * all-caps resource flag to both buttons once the dialog is shown.
 */
package org.zenritro.authenticator.activities.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.zenritro.authenticator.R;

public class EnterPasswordDialogFragment extends DialogFragment {
    public static final String TAG = "EnterPasswordDialogFragment";
    EnterPasswordDialogHandler dialogHandler;
    public Button okButton;
    private Button cancelButton;
    public EditText password;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the dialog, so it only closes through the
        // two buttons, and each of them reaches the handler.
        setCancelable(false);
        Activity currentActivity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.enter_password_title);

        // Declared final so the positive button's listener can read the field's text when it is
        // clicked.
        final TextInputEditText passwordInput = new TextInputEditText(currentActivity);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setPaddingRelative(8, 8, 8, 8);

        TextInputLayout passwordLayout = new TextInputLayout(currentActivity);
        passwordLayout.setPasswordVisibilityToggleEnabled(true);
        passwordLayout.setPadding(50, 0, 50, 0);
        // The input sits inside a TextInputLayout because the show/hide toggle set above belongs
        // to the layout, not to the field.
        passwordLayout.addView(passwordInput);
        builder.setView(passwordLayout);

        builder.setMessage(R.string.enter_password_info);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text is read at click time, so an untouched field passes an empty string.
                dialogHandler.handlePositive(passwordInput.getText().toString());
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialogHandler.handleNegative();
                dismiss();
            }
        });
        return builder.create();
    }

    public void setDialogHandler(EnterPasswordDialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

    // controls whether the positive/negative button texts are capitalized
    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() shows the dialog, and AlertDialog creates its buttons only when shown,
        // so getButton must come after that call.
        boolean allCaps = getResources().getBoolean(R.bool.all_caps_dialog_buttons);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(allCaps);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(allCaps);
    }

}
