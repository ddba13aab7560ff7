package at.ekey.oem;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "at.ekey.oem";
  public static final String BUILD_TYPE = "releaseOem";
  public static final String FLAVOR = "oem";
  public static final int VERSION_CODE = 20091502;
  public static final String VERSION_NAME = "1.2.5";
}
