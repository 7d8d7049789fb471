package com.symenex.icup.android.multi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
