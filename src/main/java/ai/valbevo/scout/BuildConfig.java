package ai.valbevo.scout;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.valbevo.scout";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.8.0";
  public static final boolean DEBUG_PANEL = false;
  public static final String DEFAULT_SIM_HOST = "";
}
