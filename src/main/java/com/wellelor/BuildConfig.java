package com.wellelor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.wellelor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "patient";
  public static final int VERSION_CODE = 4202;
  public static final String VERSION_NAME = "@string/app_version";
}
