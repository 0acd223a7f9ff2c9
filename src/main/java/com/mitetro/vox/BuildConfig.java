package com.mitetro.vox;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitetro.vox";
  public static final String BUILD_TYPE = "release";
  public static final String MITETRO_ID_CLIENT_ID = "YOUR_MITETRO_ID_CLIENT_ID";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1";
}
