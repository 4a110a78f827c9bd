/*
 * Requests one native ad and, when it arrives, copies its headline into the text view and its icon
 * drawable into the image view. Nothing is done on failure, so the views keep what they already
 * showed.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * メイン画面のネイティブ広告の行
 */
public class BannerAdLoader3 {

  public void loadAd(Activity activity, final ImageView imageView, final TextView textView) {
    AdLoader adLoader = new AdLoader.Builder(activity, "ca-app-pub-0000000000000000/3333333333")
        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
          @Override
          public void onNativeAdLoaded(NativeAd nativeAd) {
            textView.setText(nativeAd.getHeadline());
            // An ad can come without an icon; the image view then keeps its current drawable.
            if (nativeAd.getIcon() != null) {
              imageView.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
          }
        })
        .build();
    adLoader.loadAd(new AdRequest.Builder().build());
  }
}
