/*
 * Checked exception carrying only a message, used when a challenge cannot be answered.
 */
package org.zenritro.authenticator.services;

public class InvalidChallengeException extends Exception {

	public InvalidChallengeException(String detailMessage) {
		super(detailMessage);
	}

}
