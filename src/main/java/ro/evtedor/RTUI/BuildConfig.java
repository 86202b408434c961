package ro.evtedor.RTUI;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
