package jp.ne.obbelor.googleplay_heaven;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
