package com.lornevel.calendar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
