/*
 * Checked exception that carries only a detail message for its caller.
 */
package org.zenritro.authenticator.services;

public class InvalidURLException extends Exception {

	public InvalidURLException(String detailMessage) {
		super(detailMessage);
	}
}
