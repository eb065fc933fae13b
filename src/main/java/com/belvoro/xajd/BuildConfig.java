package com.belvoro.xajd;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
