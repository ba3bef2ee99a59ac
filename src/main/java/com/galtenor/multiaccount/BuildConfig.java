package com.galtenor.multiaccount;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galtenor.multiaccount";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "unknownMainUi";
  public static final int VERSION_CODE = 528;
  public static final String VERSION_NAME = "4.3.8";
  public static final String FLAVOR_ui = "mainUi";
  public static final String FLAVOR_appStore = "unknown";
}
