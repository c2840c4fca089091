package com.brivaza.airpush.phone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.brivaza.airpush.phone";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1000022;
  public static final String VERSION_NAME = "1.0.22";
  public static final String AIRPUSH_API_ORIGIN = "https://test.api.example";
  public static final String DATA_PROCESSORS = "";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
  public static final boolean CANONICAL_FLEET_ENABLED = false;
  public static final boolean CANONICAL_IDENTITY_ENABLED = false;
  public static final boolean CANONICAL_MAILBOX_ENABLED = false;
  public static final boolean CANONICAL_SUPPORT_FEEDBACK_ENABLED = false;
  public static final boolean CANONICAL_TRANSFER_MEDIA_ENABLED = false;
  public static final String PRIVACY_OPERATOR = "";
  public static final String PRIVACY_POLICY_URL = "";
  public static final String LOG_RETENTION_PERIOD = "";
  public static final String ACCOUNT_DELETION_URL = "";
  public static final String MDM_BASE = "";
  public static final String MDM_TOKEN = "";
  public static final String PRIVACY_CONTACT_EMAIL = "";
}
