package nl.ralmevio.android.deviceprofiler.feature.base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.ralmevio.android.deviceprofiler.feature.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gaeUser";
  public static final int VERSION_CODE = 4321;
  public static final String VERSION_NAME = "4.3.2";
}
