package com.alnetro.errorbook;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alnetro.errorbook";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6";
  public static final int VERSION_CODE = 5;

  // The system property errorbook.api points the app at another backend, such as the local stand-in.
  public static final String API_BASE_URL = System.getProperty("errorbook.api", "https://www.company.example/api/");
}
