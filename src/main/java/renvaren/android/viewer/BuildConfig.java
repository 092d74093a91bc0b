package renvaren.android.viewer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
