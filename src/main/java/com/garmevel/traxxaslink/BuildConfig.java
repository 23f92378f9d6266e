package com.garmevel.traxxaslink;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garmevel.traxxaslink";
  public static final String BUILD_TYPE = "release";
  public static final String svnRevision = "13169";
  public static final Date buildTime = new Date(1752591186096L);
  public static final int VERSION_CODE = 13169;
  public static final String VERSION_NAME = "10.2.3";
}
