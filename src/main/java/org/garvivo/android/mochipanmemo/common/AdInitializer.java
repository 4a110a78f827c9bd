/*
 * Starts the mobile ads SDK, and only when its completion callback fires asks the open-ad manager
 * singleton to load an ad. This keeps the ad request from running before the SDK is ready.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdInitializer {

  /**
   * 広告 SDK を初期化して、オープン広告を読み込んでおく
   */
  public void init(Activity activity) {
    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
        ArtsOpenAdManager.getInstance().loadAd();
      }
    });
  }
}
