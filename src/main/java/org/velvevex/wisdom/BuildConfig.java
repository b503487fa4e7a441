package org.velvevex.wisdom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.velvevex.wisdom";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE = "08-09-26";
  public static final int VERSION_CODE = 14000;
  public static final String VERSION_NAME = "1.40";
}
