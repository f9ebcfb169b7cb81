package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the crash-report service's start-up, which can't be had here: it does
 * nothing, so the screens run.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
