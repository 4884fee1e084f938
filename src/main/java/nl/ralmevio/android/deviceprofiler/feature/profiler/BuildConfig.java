package nl.ralmevio.android.deviceprofiler.feature.profiler;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.ralmevio.android.deviceprofiler.feature.profiler";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gaeUser";
  public static final int VERSION_CODE = 4321;
  public static final String VERSION_NAME = "4.3.2";
  public static final String BASE_URL = "https://profiles.example:443/v1/rest/";
  public static final String CONSUMERKEY = "CONSUMER_KEY_PLACEHOLDER";
  public static final String CONSUMERSECRET = "CONSUMER_SECRET_PLACEHOLDER";
  public static final int BUILD_NUMBER = 0;
  public static final String GIT_COMMIT = "null";
  public static final boolean IS_ADMIN = false;
}
