package org.telbenor.wearnotificationhelper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "org.telbenor.wearnotificationhelper";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2602110;
  public static final String VERSION_NAME = "1.10";
}
