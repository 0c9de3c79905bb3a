package com.norvalio.videodownloader;

/** خلية الاستعلام عن إعدادات البناء. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.norvalio.videodownloader";
  /** الاسم المختصر لإعدادات بناء Gradle. */
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  /** رقم إصدار البناء. */
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
}
