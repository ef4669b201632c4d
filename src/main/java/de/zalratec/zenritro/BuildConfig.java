package de.zalratec.zenritro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.direkt1822.qrtanplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client1822";
  public static final int VERSION_CODE = 10210;
  public static final String VERSION_NAME = "1.2.1";
}
