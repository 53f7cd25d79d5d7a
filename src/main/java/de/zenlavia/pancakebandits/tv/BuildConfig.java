package de.zenlavia.pancakebandits.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.zenlavia.pancakebandits.tv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.0";
  public static final int VERSION_CODE = 29781150;
  public static final String SERVER_URL = "https://game-server.example";
}
