package com.ixtaro.mapover.utils;

import com.google.android.gms.ads.AdRequest;

/**
 * Ad helpers.
 */
public class AdUtils {

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
}
