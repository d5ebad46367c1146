package com.pellavo.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
