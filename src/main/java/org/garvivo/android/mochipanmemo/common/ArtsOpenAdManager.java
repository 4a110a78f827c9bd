/*
 * Loads and shows an app-open ad whenever the whole process comes to the foreground. It tracks the
 * current activity through activity lifecycle callbacks and listens for process ON_START through
 * ProcessLifecycleOwner; init must run once from the Application to register both. One ad is
 * cached with its load time and counts as usable for four hours; after dismissal or a failed show
 * the cache is dropped and the next load starts. A remote config value of none skips the show
 * attempt, and with it the load that attempt would start.
 */
package org.garvivo.android.mochipanmemo.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

import org.garvivo.android.mochipanmemo.MemoApplication;

public class ArtsOpenAdManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    @SuppressLint("StaticFieldLeak")
    private static final ArtsOpenAdManager instance = new ArtsOpenAdManager();
    private AppOpenAd appOpenAd = null;
    /**
     * Set only once the ad reports it is on screen and reset on dismissal; a failed show leaves it
     * unchanged.
     */
    private boolean isShowing = false;
    private MemoApplication application;
    private Activity currentActivity;
    /**
     * Wall-clock time of the last successful load, used for the four-hour freshness check.
     */
    private long loadTimeMillis = 0;

    public static synchronized ArtsOpenAdManager getInstance() {
        return instance;
    }

    private String getAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    protected ArtsOpenAdManager() {
    }

    public void init(MemoApplication application) {
        this.application = application;
        // Activity callbacks keep currentActivity pointing at the activity the ad is shown over.
        this.application.registerActivityLifecycleCallbacks(this);
        // Process-level ON_START fires when the app as a whole returns to the foreground, not on
        // each activity start.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void loadAd() {
        // Skips loading when a fresh ad is already cached.
        if (isAdAvailable()) {
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback listener = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                // Compared against the four-hour age limit in isLoadedWithin.
                loadTimeMillis = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves the cache unchanged; the next show attempt starts a new
                // load.
                super.onAdFailedToLoad(loadAdError);
            }
        };
        AdRequest request = createAdRequest();
        // The application context is used, so the load is not tied to any one activity.
        AppOpenAd.load(this.application, getAdUnitId(), request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, listener);
    }

    public AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the reference whenever any activity is destroyed, whether or not it is the
        // current one.
        currentActivity = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Only the exact string none disables showing; any other value, including an empty one,
        // allows it.
        String adsFreq = FirebaseRemoteConfig.getInstance().getString("app_open_ads_freq");
        if (!TextUtils.equals(adsFreq, "none")) {
            showAdIfAvailable();
        }
    }

    public boolean isAdAvailable() {
        // Needs both a cached ad and a load under four hours old.
        return appOpenAd != null && isLoadedWithin(4L);
    }

    private boolean isLoadedWithin(long hour) {
        long msSinceLoad = (new Date()).getTime() - this.loadTimeMillis;
        // For example 4 hours gives 14,400,000 ms, so an ad loaded 4 hours and 1 second ago counts
        // as expired.
        long maxAgeMs = hour * 3600000;
        return msSinceLoad < maxAgeMs;
    }

    public void showAdIfAvailable() {
        // While an ad is on screen, or none is fresh, this starts a load instead; loadAd itself
        // returns early when a fresh ad is cached.
        if (isShowing || !isAdAvailable()) {
            loadAd();
            return;
        }

        FullScreenContentCallback listener = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // A shown ad cannot be shown again, so the cache is dropped and a new ad is
                // requested.
                appOpenAd = null;
                isShowing = false;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                // Drops the ad that could not be shown and fetches a replacement.
                appOpenAd = null;
                loadAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Blocks further show attempts until the ad is dismissed.
                isShowing = true;
            }
        };
        appOpenAd.setFullScreenContentCallback(listener);
        // Shown over the activity most recently started or resumed.
        appOpenAd.show(currentActivity);
    }
}
