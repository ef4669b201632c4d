/*
 * Receives the user's choice between opening settings and postponing.
 */
package org.zenritro.authenticator.activities.Fragments;

public interface OfferBiometricsAfterUpdateDialogHandler {
    void handleToSettings();
    void handleNotNow();
}
