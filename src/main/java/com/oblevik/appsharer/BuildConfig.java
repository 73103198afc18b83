package com.oblevik.appsharer;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
