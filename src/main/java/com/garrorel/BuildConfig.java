package com.garrorel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garrorel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.2";
  public static final String LOVEBOARD_API_BASE_URL = "https://api.product-site.example";
  public static final boolean LOVEBOARD_ALLOW_HTTP_API = false;
  public static final String LOVEBOARD_API_URL = "https://api.product-site.example/api/generate-reply";
  public static final String LOVEBOARD_API_TOKEN = "";
  public static final String LOVEBOARD_PRIVACY_POLICY_URL = "https://product-site.example/privacy";
  public static final String LOVEBOARD_TERMS_URL = "https://product-site.example/terms";
  public static final String GARROREL_DISTRIBUTION_CHANNEL = "direct";
  public static final String GARROREL_GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
