// Stand-in for Google Mobile Ads (not served by Maven Central): loads succeed at once.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
