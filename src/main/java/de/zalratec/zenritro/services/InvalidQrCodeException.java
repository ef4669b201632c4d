/*
 * Unchecked exception that adds no constructor, message or field of its own.
 */
package de.zalratec.zenritro.services;

public class InvalidQrCodeException extends RuntimeException {

}
