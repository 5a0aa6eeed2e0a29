package com.cyvara.android.capecodarts;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
