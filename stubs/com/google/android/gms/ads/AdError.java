// Stand-in for Google Mobile Ads (not served by Maven Central): loads succeed at once.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
