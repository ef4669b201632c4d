/*
 * Receives the yes, no or later choice from UserSatisfiedDialogFragment.
 */
package org.zenritro.authenticator.activities.Fragments;

public interface UserSatisfiedDialogHandler {

    void handleUserSatisfiedYes();

    void handleUserSatisfiedNo();

    void handleUserSatisfiedLater();

}
