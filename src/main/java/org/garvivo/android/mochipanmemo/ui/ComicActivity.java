/*
 * Loads a fixed web page into a WebView that has JavaScript and file access turned off, with a
 * banner ad above it. One second after creation it shows a long "please wait" toast. When the
 * activity is destroyed, it stops the WebView, clears its cache and destroys it.
 */
package org.garvivo.android.mochipanmemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.BannerAdLoader;

public class ComicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic);

        BannerAdLoader adHelper = new BannerAdLoader(this);
        adHelper.loadBanner();

        WebView webView = findViewById(R.id.WebComic);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setAllowFileAccess(false);
        String userAgent = webSettings.getUserAgentString();
        // Requests carry the WebView's default user agent followed by a space and the package name
        // in square brackets.
        userAgent = userAgent + " [" + getPackageName() + "]";
        webSettings.setUserAgentString(userAgent);
        webView.loadUrl("https://studio.example/lite/comic/comic.php");

        // 1秒後に待機メッセージを表示
        Handler h = new Handler();
        // Runs once on the main thread 1000 ms after onCreate, whether or not the page has
        // finished loading.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "しばらくお待ちください", Toast.LENGTH_LONG).show();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is looked up again because onCreate kept it only in a local variable;
        // clearCache(true) also removes disk cache files before destroy().
        WebView webView = findViewById(R.id.WebComic);
        if( webView != null ){
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
