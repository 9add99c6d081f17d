package za.co.lannelor.wmagazine;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
