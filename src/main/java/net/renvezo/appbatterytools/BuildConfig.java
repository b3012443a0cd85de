package net.renvezo.appbatterytools;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.example.appbatterytools";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "0.6.10";
}
