package com.jd.systempal.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.jd.systempal.core";
  public static final String BUILD_TYPE = "release";
}
