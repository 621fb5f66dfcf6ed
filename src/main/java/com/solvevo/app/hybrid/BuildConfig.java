package com.solvevo.app.hybrid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.nowon.mcaller";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mcallerNowon";
  public static final int VERSION_CODE = 20240408;
  public static final String VERSION_NAME = "1.0.0";
  public static final String APP_UPDATE_URL = "https://update.example/api/verctrl/v1/check/sample_app/ANDROID";
  public static final String CALLGATE_USER_ID = "";
  public static final String CALLGATE_USER_NAME = "";
  public static final String CONTENTS_UPDATE_URL = "https://update.example/api/verctrl/v1/check/sample_contents/ANDROID";
  public static final boolean USE_CALLGATE = false;
  public static final boolean VISIBLE_ARS = true;
}
