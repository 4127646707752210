package com.ralterex.etravel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
