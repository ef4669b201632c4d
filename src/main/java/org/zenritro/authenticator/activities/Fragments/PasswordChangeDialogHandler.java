/*
 * Receives the confirm or cancel choice from PasswordChangeDialogFragment.
 */
package org.zenritro.authenticator.activities.Fragments;

public interface PasswordChangeDialogHandler {
    public void handleChangePassword();
    public void handleCancelChangePassword();
}
