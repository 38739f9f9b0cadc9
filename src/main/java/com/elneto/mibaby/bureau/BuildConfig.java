package com.elneto.mibaby.bureau;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
