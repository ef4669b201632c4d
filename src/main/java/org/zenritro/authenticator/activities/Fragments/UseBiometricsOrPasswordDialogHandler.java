/*
 * Receives the choice made in UseBiometricsOrPasswordDialogFragment.
 */
package org.zenritro.authenticator.activities.Fragments;

public interface UseBiometricsOrPasswordDialogHandler {

    void handleSetBiometricsChoice();

    void handleSetPasswordOnlyChoice();
}
