// Stand-in for Google Mobile Ads (not served by Maven Central): loads succeed at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public class AdSize {
    private final int widthDp;
    private final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    // an anchored adaptive banner: the given width, a height of about a sixth of it, 50 to 90 dp
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, Math.max(50, Math.min(90, widthDp / 6)));
    }

    public int getHeightInPixels(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp,
                context.getResources().getDisplayMetrics()));
    }
}
