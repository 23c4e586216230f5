package com.ralnevan.chujian;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnevan.chujian";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "haiwei2";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "0.3.4";
}
