/*
 * Supplies dialog text resource ids and receives positive and negative button clicks.
 */
package org.zenritro.authenticator.activities.Fragments;

public interface DialogHandler {
    int getMessage();
    int getPositiveButtonText();
    int getNegativeButtonText();
    void handlePositive();
    void handleNegative();
    int getTitle();
}
