/*
 * Contract for a dialog's positive and negative actions and the int message it shows.
 */
package de.zalratec.zenritro.activities.Fragments;

public interface DialogHandler {

    void handlePositive();

    void handleNegative();

    int getMessage();
}
