package ngo82.ir;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ngo82.ir";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directlink";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.7.0";
}
