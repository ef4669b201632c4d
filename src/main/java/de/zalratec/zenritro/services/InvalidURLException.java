/*
 * Checked exception that carries only the message string it is given.
 */
package de.zalratec.zenritro.services;

public class InvalidURLException extends Exception {

    public InvalidURLException(String s) {
        super(s);
    }
}
