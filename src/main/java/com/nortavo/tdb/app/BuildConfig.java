package com.nortavo.tdb.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
