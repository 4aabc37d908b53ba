package com.evbetia.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.signage.android.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "signageRel";
  public static final int VERSION_CODE = 600902101;
  public static final String VERSION_NAME = "6.9.21-1-1";
  // Field from product flavor: signage
  public static final String FLAVOR_brand = "signage";
  // Field from product flavor: rel
  public static final String FLAVOR_distType = "rel";
}
