package com.jieli.ai_commonlib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jieli.ai_commonlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jingyi";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.0";
}
