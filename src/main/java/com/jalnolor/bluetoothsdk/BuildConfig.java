package com.jalnolor.bluetoothsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnolor.bluetoothsdk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.2.8.9";
  public static final int VERSION_CODE = 146;
}
