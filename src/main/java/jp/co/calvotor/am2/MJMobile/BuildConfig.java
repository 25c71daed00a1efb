package jp.co.calvotor.am2.MJMobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.calvotor.am2.MJMobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.0.0";
  public static final int VERSION_CODE = 2008000000;
}
