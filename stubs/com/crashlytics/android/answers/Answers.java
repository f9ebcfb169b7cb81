package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers (usage reports), which can't be had here: it reports nothing.
 */
public class Answers {
}
