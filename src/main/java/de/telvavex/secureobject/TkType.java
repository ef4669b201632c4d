package de.telvavex.secureobject;

/**
 * Token kinds. The zenritro Token can only map HOTP, TOTP, PUSHTK and QRTAN to int codes; every
 * other kind yields 0.
 */
public enum TkType {
    HOTP,
    TOTP,
    QRTAN,
    QRTAN_P256,
    PUSHTK
}
