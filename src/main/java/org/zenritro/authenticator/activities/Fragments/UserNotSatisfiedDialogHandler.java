/*
 * Receives the cancel tap from UserNotSatisfiedDialogFragment.
 */
package org.zenritro.authenticator.activities.Fragments;

public interface UserNotSatisfiedDialogHandler {

    void handleUserNotSatisfiedCancel();

}
