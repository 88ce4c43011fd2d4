package ro.melberix.sharephotopuzzle;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
