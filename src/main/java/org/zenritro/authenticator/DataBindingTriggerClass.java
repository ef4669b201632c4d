/*
 * Declares an empty public class with no members of its own.
 */
package org.zenritro.authenticator;

public class DataBindingTriggerClass {
}
