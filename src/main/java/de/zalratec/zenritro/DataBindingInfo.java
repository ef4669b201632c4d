/*
 * Declares an empty class with no fields or methods.
 */
package de.zalratec.zenritro;

public class DataBindingInfo {}
