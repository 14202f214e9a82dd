package com.elvilor.s520watch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
