package se.selrilor.atak.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "se.selrilor.atak.plugin";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "civ";
  public static final int VERSION_CODE = 1791972202;
  public static final String VERSION_NAME = "0.1 (6629d05a) - [5.7.0]";
  public static final String DEFAULT_API_URL = "https://api-test.example";
  public static final String ATAK_PACKAGE_NAME = "com.atakmap.app.civ";
  public static final long WEBAPP_VERSION = 39032L;
  public static final String WEBAPP_UPDATES_KEY = "$(WEBAPP_UPDATES_KEY)";
}
