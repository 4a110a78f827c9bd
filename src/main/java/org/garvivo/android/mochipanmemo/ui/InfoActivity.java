/*
 * Shows an info menu with rows for widget setup help, the comic, a store review, the privacy
 * policy and the live wallpaper. All rows share one onClick that dispatches on view id, plays the
 * BaseActivity click sound and then opens the target. A comic badge is shown only when the
 * launching intent asks for it. The comic row and its divider are removed when ColorUtil reports
 * the comic unavailable.
 */
package org.garvivo.android.mochipanmemo.ui;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import base.BaseActivity;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AnalyticsTracker;
import org.garvivo.android.mochipanmemo.common.ColorUtil;
import org.garvivo.android.mochipanmemo.service.LiveWallpaperService;

public class InfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Hides the badge only on this screen instance; nothing here persists that the comic was
     * opened.
     */
    private void openComic(){
        AnalyticsTracker.getInstance().logClick("button", "info_comic");

        ImageView imageBadge = findViewById(R.id.ImageBadgeComic);
        if( imageBadge.getVisibility() == View.VISIBLE ){
            imageBadge.setVisibility(View.GONE);
        }
        Intent intent = new Intent(getApplicationContext(), ComicActivity.class);
        startActivity(intent);
    }

    private void openHowToSetup(){
        Intent intent = new Intent(getApplicationContext(), InfoHowToSetupWidgetActivity.class);
        startActivity(intent);
    }

    /**
     * When no app can handle the web view intent, the exception is printed and the tap otherwise
     * has no effect.
     */
    private void openPrivacyPolicy() {
        try {
            Uri uri = Uri.parse("https://studio-biz.example/privacy/policy.html");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The market: scheme asks a store app for this package's listing. If no app handles it, the
     * exception is swallowed and nothing happens.
     */
    private void openReview() {
        AnalyticsTracker.getInstance().logClick("button", "info_review");

        try {
            String packageName = getApplicationContext().getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void setupViews() {
        setContentView(R.layout.activity_info);

        // A null intent or a missing extra_comic_badge extra leaves hasBadge false, which hides
        // the badge.
        Intent intent = getIntent();
        boolean hasBadge = false;
        if( intent != null ){
            hasBadge = intent.getBooleanExtra("extra_comic_badge",false);
        }
        // バッジ設定
        if( hasBadge ){
            findViewById(R.id.ImageBadgeComic).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.ImageBadgeComic).setVisibility(View.GONE);
        }

        findViewById(R.id.LayoutHowtoSetup).setOnClickListener(this);
        findViewById(R.id.LayoutComic).setOnClickListener(this);
        findViewById(R.id.LayoutReview).setOnClickListener(this);
        findViewById(R.id.LayoutPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.LayoutWallpaper).setOnClickListener(this);

        // コミックが使えない場合は非表示
        if( !ColorUtil.isComicAvailable() ){
            findViewById(R.id.LayoutComic).setVisibility(View.GONE);
            findViewById(R.id.ViewDividerComic).setVisibility(View.GONE);
        }
    }

    /**
     * First asks the system to open this app's LiveWallpaperService directly. If that throws any
     * exception, it falls back to the general live wallpaper chooser started in a new task. A
     * failure of the fallback is ignored.
     */
    private void openWallpaperChooser() {
        try {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(this, LiveWallpaperService.class)
            );
            startActivity(intent);
        } catch (Exception e) {
            // fallback：Chooser一覧へ
            try {
                Intent i = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Ids not in the chain are ignored. Every handled row plays the click sound before opening its
     * target.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if( id == R.id.LayoutHowtoSetup ){
            playClickSound();
            openHowToSetup();
        }
        else if( id == R.id.LayoutComic ){
            playClickSound();
            openComic();
        }
        else if( id == R.id.LayoutReview ){
            playClickSound();
            openReview();
        }
        else if( id == R.id.LayoutPrivacyPolicy ){
            playClickSound();
            openPrivacyPolicy();
        }
        else if( id == R.id.LayoutWallpaper ){
            playClickSound();
            openWallpaperChooser();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }
}
