/*
 * Starts an asynchronous fetch of remote config values, which are activated once fetched; the
 * result is not awaited here.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class SdkInitializer {

  /**
   * ArtsOpenAdManager が読むリモート設定を取得する
   */
  public static void initialize(Activity activity) {
    FirebaseRemoteConfig.getInstance().fetchAndActivate();
  }
}
