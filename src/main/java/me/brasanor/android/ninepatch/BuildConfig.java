package me.brasanor.android.ninepatch;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
