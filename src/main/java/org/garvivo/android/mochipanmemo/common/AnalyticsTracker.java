/*
 * Wraps Firebase Analytics behind a single eagerly created instance. init must run before any log
 * or property call, since those use the FirebaseAnalytics handle it sets; on init the stored
 * install referrer, organic when none is saved, is recorded as a user property. Clicks and views
 * are logged as the events click and view, each with one string parameter.
 */
package org.garvivo.android.mochipanmemo.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

  private FirebaseAnalytics firebaseAnalytics;

  private static AnalyticsTracker instance = new AnalyticsTracker();

  /**
   * コンストラクタ
   */
  protected AnalyticsTracker() {
    // コンストラクタ
  }

  /**
   * インスタンスを取得<br>
   * 
   * @return インスタンス
   */
  public static synchronized AnalyticsTracker getInstance() {
    return instance;
  }

  /**
   * 初期化処理<br>
   *<br>
   * @param context Activity
   */
  public void init(Context context) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    // インストールリファラーをユーザープロパティに登録する
    setUserProperty("install_referrer", AppPreferences.getInstance().getInstallReferrer());
  }

  private void logEvent(String name, Bundle params) {
    firebaseAnalytics.logEvent(name, params);
  }

  /**
   * クリック
   */
  public void logClick(String name, String value) {
    // The caller's name becomes the parameter key, so logClick with button and save logs a click
    // event holding button=save.
    Bundle bundle = new Bundle();
    bundle.putString(name, value);
    logEvent("click", bundle);
  }

  /**
   * 画面View
   */
  public void logView(String name, String value) {
    Bundle bundle = new Bundle();
    bundle.putString(name, value);
    logEvent("view", bundle);
  }

  /**
   * ユーザープロパティを設定する<br>
   */
  public void setUserProperty(String name, String value) {
    firebaseAnalytics.setUserProperty(name, value);
  }
}
