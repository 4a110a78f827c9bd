/*
 * Holds at most one loaded rewarded ad in a process-wide singleton. loadAd stores the ad or clears
 * it and reports back through the listener; showAd hands the ad out once. A separate
 * pending-reward flag is set by one caller and read and cleared by another.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdManager {
  public interface AdLoadListener {
    void onAdLoaded();

    void onAdFailed();
  }

  private static final RewardedAdManager instance = new RewardedAdManager();

  private RewardedAd rewardedAd = null;
  private boolean pendingReward = false;

  protected RewardedAdManager() {
  }

  public static synchronized RewardedAdManager getInstance() {
    return instance;
  }

  private String getAdUnitId() {
    return "ca-app-pub-0000000000000000/2222222222";
  }

  public void loadAd(Activity activity, final AdLoadListener listener) {
    RewardedAd.load(activity, getAdUnitId(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(RewardedAd ad) {
        // Replaces any ad loaded earlier.
        rewardedAd = ad;
        listener.onAdLoaded();
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        // A failed load also drops any earlier ad, so showAd will do nothing until a later load
        // succeeds.
        rewardedAd = null;
        listener.onAdFailed();
      }
    });
  }

  /**
   * 読み込み済みの広告を見せる（一度きり）
   */
  public void showAd(Activity activity, OnUserEarnedRewardListener listener) {
    // Returns without calling the listener when no ad is loaded or the ad was already shown.
    if (rewardedAd == null) {
      return;
    }
    RewardedAd ad = rewardedAd;
    // The field is cleared before show so a second call cannot show the same ad; the next ad needs
    // a new loadAd.
    rewardedAd = null;
    ad.show(activity, listener);
  }

  // 報酬を受け取ったことをメイン画面で一度だけ知らせる
  public void onRewardGranted() {
    pendingReward = true;
  }

  public boolean hasPendingReward() {
    return pendingReward;
  }

  public void clearPendingReward() {
    pendingReward = false;
  }
}
