package com.braravik.old;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
