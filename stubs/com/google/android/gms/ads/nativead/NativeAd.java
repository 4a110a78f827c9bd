// Stand-in for Google Mobile Ads (not served by Maven Central): loads succeed at once. The stand-in ad has a plain headline and no icon.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public String getHeadline() {
        return "Ad";
    }

    public Image getIcon() {
        return null;
    }
}
