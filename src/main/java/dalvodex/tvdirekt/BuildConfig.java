package dalvodex.tvdirekt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dalvodex.tvdirekt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googlePlayStore";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "1.2.86";
}
