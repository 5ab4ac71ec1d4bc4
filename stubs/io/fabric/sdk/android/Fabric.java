/*
 * Stand-in for the Fabric SDK: crash reporting cannot be used here, so it starts no kit and
 * reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
