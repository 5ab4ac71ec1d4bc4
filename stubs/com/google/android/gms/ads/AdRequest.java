/*
 * Stand-in for the AdMob SDK's AdRequest. Ad services cannot be used here.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
