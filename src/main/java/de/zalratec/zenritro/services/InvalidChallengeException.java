/*
 * Checked exception holding only a message; DataManager's challenge methods wrap their failures in
 * it.
 */
package de.zalratec.zenritro.services;

public class InvalidChallengeException extends Exception {

    public InvalidChallengeException(String s) {
        super(s);
    }
}
