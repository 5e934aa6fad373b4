package com.allelia.care.novo_care_app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.allelia.care.novo_care_app";
  public static final String BUILD_TYPE = "release";
  public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
  public static final int VERSION_CODE = 448;
  public static final String VERSION_NAME = "1.0.36";
}
