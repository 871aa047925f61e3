package com.velvavio.iclinicsalud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvavio.iclinicsalud";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.52-native";
  public static final int VERSION_CODE = 56;
}
