package com.seltaren.officespin;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
