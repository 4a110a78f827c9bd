/*
 * Builds an adaptive banner ad at run time and places it in the activity's adView_container
 * layout. loadBanner starts Mobile Ads initialization, adds a new AdView, sizes the container to
 * the banner's height for the current width and orientation, then requests the ad. getAdSize
 * converts the display width from pixels to density-independent units, which the adaptive size
 * call expects.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.garvivo.android.mochipanmemo.R;

public class BannerAdLoader {
    private Activity activity;

    public BannerAdLoader(Activity activity) {
        this.activity = activity;
    }

    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Example: 1080 px at density 2.75 gives 392.7, truncated by the cast to a 392 dp banner
        // width.
        int adWidth = (int) (widthPixels / density);
        // adaptive size
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public void loadBanner() {
        // Completion is not awaited; the ad request below is made right away.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        LinearLayout adViewContainer = activity.findViewById(R.id.adView_container);
        AdView mAdView = new AdView(activity);

        // Requesting focus interferes with accessibility. Ensure that
        // focus is not requested on the ad view.
        mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // Each call adds a new AdView to the container, so it is meant to run once per activity.
        adViewContainer.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize(activity);
        // Banner のサイズを指定。
        adViewContainer.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = adViewContainer.getLayoutParams();
        // The container height is set in pixels from the adaptive size before the request, so the
        // layout reserves the banner's space ahead of the ad loading.
        layoutParams.height = adSize.getHeightInPixels(activity.getApplicationContext());
        adViewContainer.setLayoutParams(layoutParams);

        // The size must be set before loadAd, since AdView needs both ad unit ID and size before
        // it can load.
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }
}
