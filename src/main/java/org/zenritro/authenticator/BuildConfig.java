package org.zenritro.authenticator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.direkt1822.qrtanplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client1822";
  public static final int VERSION_CODE = 2040000;
  public static final String VERSION_NAME = "2.4.0";
}
