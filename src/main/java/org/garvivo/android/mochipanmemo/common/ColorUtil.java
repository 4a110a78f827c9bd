/*
 * Static helpers that share one Random and no other state. They cover color lookup, a random index
 * that skips one value, checks and launches for other installed packages, a store link, and device
 * feature checks.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.util.Random;

public class ColorUtil {
  // ストアの開発元ページ
  private static final String STORE_DEVELOPER_URL = "https://play.google.com/store/apps/developer?id=Garvivo";

  private static final Random random = new Random();

  /**
   * Resolves the resource id through the context, so the color follows that context's current
   * theme.
   */
  public static int getColor(Context context, int colorRes) {
    return context.getColor(colorRes);
  }

  /**
   * 0 から n-1 のうち exclude 以外をランダムに返す
   */
  public static int getRandomIndex(int n, int exclude) {
    // An exclude outside 0..n-1 means nothing is skipped. Example: with n=5 and exclude=2, the
    // draw is over 0..3 and values 2 and 3 are shifted up, giving 0, 1, 3 or 4 with equal chance.
    // When exclude is in range, n must be at least 2, because nextInt needs a positive bound.
    boolean hasExclude = exclude >= 0 && exclude < n;
    int index = random.nextInt(hasExclude ? n - 1 : n);
    if (hasExclude && index >= exclude) {
      index++;
    }
    return index;
  }

  public static boolean isPackageInstalled(Context context, String packageName) {
    try {
      // A failed lookup is the only signal that the package is absent; the returned info itself is
      // not used.
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void openPackage(Context context, String packageName) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    // A package with no launchable activity gives a null intent, and the call then does nothing.
    if (intent != null) {
      context.startActivity(intent);
    }
  }

  public static String getReferrerParam(Context context) {
    // Encodes the whole key-value string so its ampersand and equals signs survive as one
    // parameter value.
    return Uri.encode("utm_source=" + context.getPackageName() + "&utm_medium=suggest_stamp");
  }

  public static void openStoreUrl(Activity activity) {
    // When no app can view the link, the tap is ignored without an error.
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_DEVELOPER_URL)));
    } catch (ActivityNotFoundException ignore) {
    }
  }

  /**
   * Play ストアのない端末（Amazon の端末）でなければ true
   */
  public static boolean isPlayStoreAvailable() {
    // Compares the device manufacturer with one fixed name, ignoring case; every other
    // manufacturer counts as having the store.
    return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  /**
   * コミックを表示する WebView が端末にあれば true
   */
  public static boolean isComicAvailable() {
    // A null package means no WebView implementation is available to the app.
    return WebView.getCurrentWebViewPackage() != null;
  }
}
