package com.vallaren.miniworld;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
