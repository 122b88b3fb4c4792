package com.briveza.freecamp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
