package de.selvolia.android.rokucontrol;

@SuppressWarnings("SameReturnValue")
public final class BuildConfig {

    public static final boolean DEBUG = true;

    public BuildConfig() {
    }
}
