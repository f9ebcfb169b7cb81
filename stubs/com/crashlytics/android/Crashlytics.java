package com.crashlytics.android;

/**
 * Stand-in for Crashlytics crash reports, which can't be had here: it records nothing.
 */
public class Crashlytics {
    public static void setString(String key, String value) {
    }
}
