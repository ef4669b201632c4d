/*
 * Kinds of challenge that Challenge.getCt reports: free, pairing or auth.
 */
package de.telvavex.secureobject;

public enum ChalType {
    FREE,
    PAIRING,
    AUTH
}
