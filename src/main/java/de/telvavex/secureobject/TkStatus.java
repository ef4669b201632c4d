/*
 * Token lifecycle states, read by getStatus and written by setStatus.
 */
package de.telvavex.secureobject;

public enum TkStatus {
    UNREADY,
    PAIRING,
    READY
}
