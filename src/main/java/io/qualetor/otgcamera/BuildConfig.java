package io.qualetor.otgcamera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.qualetor.otgcamera";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "1.0.6";
  public static final boolean addCrashButton = false;
  public static final String googleOAuth2ClientId = "GOOGLE_OAUTH2_CLIENT_ID_PLACEHOLDER";
  public static final boolean enableHockeySDK = true;
  public static final String microsoftOAuth2ClientId = "MICROSOFT_OAUTH2_CLIENT_ID_PLACEHOLDER";
  public static final boolean sendDebugLogs = true;
}
