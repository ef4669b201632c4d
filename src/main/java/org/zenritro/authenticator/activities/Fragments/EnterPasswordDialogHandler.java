/*
 * Receives the password entered on confirm, or a cancel notification.
 */
package org.zenritro.authenticator.activities.Fragments;

public interface EnterPasswordDialogHandler {
    void handlePositive(String password);
    void handleNegative();
}
