/*
 * Holds the data-binding property id table, with only the catch-all id.
 */
package org.zenritro.authenticator;

public class BR {
  public static final int _all = 0;
}
