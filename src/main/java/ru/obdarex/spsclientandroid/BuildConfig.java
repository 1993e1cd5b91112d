package ru.obdarex.spsclientandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
