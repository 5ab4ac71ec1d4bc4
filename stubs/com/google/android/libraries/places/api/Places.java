/*
 * Stand-in for the Google Places SDK's Places: the Places service cannot be used here, so
 * initializing only records the key.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
