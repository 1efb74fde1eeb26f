package com.example.zebrapoc;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.cyletra.uxi.android";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "app";

  public static final int VERSION_CODE = 62;

  public static final String VERSION_NAME = "1.2.0";
}
