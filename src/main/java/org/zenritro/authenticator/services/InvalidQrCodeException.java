package org.zenritro.authenticator.services;

/**
 * The value read from a QR code could not be decoded. The user should scan a valid one.
 */
public class InvalidQrCodeException extends RuntimeException {
}
