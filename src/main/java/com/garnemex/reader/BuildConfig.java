package com.garnemex.reader;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
