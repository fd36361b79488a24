package oops.gpsdistancemeter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
