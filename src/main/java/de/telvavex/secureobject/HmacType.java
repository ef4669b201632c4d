/*
 * HMAC hash choices that Token accepts through setHmacType and reports back.
 */
package de.telvavex.secureobject;

public enum HmacType {
    HMAC_SHA1,
    HMAC_SHA256,
    HMAC_SHA512
}
