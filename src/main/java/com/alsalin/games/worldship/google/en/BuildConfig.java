package com.alsalin.games.worldship.google.en;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
