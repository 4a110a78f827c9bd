/*
 * Runs one gacha draw each time the screen is created. A roll animation plays with optional sound,
 * and when it ends GachaManager draws a result. The screen then switches to a win or lose layout
 * with a hit or miss sound, and a win sets the dress-up badge. Unless every design is collected, a
 * button lets the user watch a rewarded ad for one extra draw, which shows a dialog when it wins.
 * A hint row prompts for notification permission first and exact-alarm permission second; onResume
 * refreshes it. The sound setting and badge live in the AppPreferences singleton.
 */
package org.garvivo.android.mochipanmemo.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import util.GachaManager;
import util.NotificationPermissionUtils;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AlarmScheduler;
import org.garvivo.android.mochipanmemo.common.AnalyticsTracker;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ArtsDialog;
import org.garvivo.android.mochipanmemo.common.BannerAdLoader;
import org.garvivo.android.mochipanmemo.common.RewardedAdManager;
import org.garvivo.android.mochipanmemo.common.ReminderScheduler;
import org.garvivo.android.mochipanmemo.view.GachaAnimImageView;

public class GachaActivity extends Activity {

    /**
     * Each call creates a new BannerAdLoader bound to this activity and starts a banner load.
     */
    private void setupAdBanner() {
        BannerAdLoader adHelper = new BannerAdLoader(this);
        adHelper.loadBanner();
    }

    /**
     * Hides the roll layout and shows the result layout with the miss text. The stamp image is
     * hidden because a miss has no design to show. It then offers the extra-draw button with its
     * losing label.
     */
    private void showLoseResult() {
        findViewById(R.id.LayoutGacha).setVisibility(View.GONE);
        findViewById(R.id.LayoutGachaEnd).setVisibility(View.VISIBLE);

        TextView textMsg = findViewById(R.id.TextMsg);
        textMsg.setText(R.string.gacha_miss);

        ImageView imageGetStamp = findViewById(R.id.ImageGetStamp);
        imageGetStamp.setVisibility(View.GONE);

        showOneMoreDesignButton(R.string.gacha_one_more_design_lose);
    }

    /**
     * Returns with the button hidden once GachaManager reports every design collected. Otherwise
     * it sets the label, shows the button and attaches the rewarded-ad click handler, then starts
     * an ad load. Only a successful load switches the button to the inverted background and marks
     * it clickable.
     */
    private void showOneMoreDesignButton(int labelResId) {
        Button buttonOneMoreDesign = findViewById(R.id.ButtonOneMoreDesign);
        if( GachaManager.getInstance().isAllCollected() ){
            buttonOneMoreDesign.setVisibility(View.GONE);
            return;
        }

        buttonOneMoreDesign.setText(labelResId);
        buttonOneMoreDesign.setVisibility(View.VISIBLE);
        buttonOneMoreDesign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inner callback runs only when the ad reports an earned reward. Hiding the
                // button first keeps a second extra draw from being started on this screen.
                RewardedAdManager.getInstance().showAd(GachaActivity.this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        findViewById(R.id.ButtonOneMoreDesign).setVisibility(View.GONE);

                        // A miss (won false) does nothing more and the button stays hidden. On a
                        // win, type 1 indexes CHARACTER_RESOURCES and any other type indexes
                        // STICKY_RESOURCES. For example, type 1 with index 3 shows
                        // CHARACTER_RESOURCES[3].
                        GachaManager.GachaResult result = GachaManager.getInstance().drawOneMore();
                        if( result.won ) {
                            LayoutInflater inflater = LayoutInflater.from(GachaActivity.this);
                            View dialogView = inflater.inflate(R.layout.dialog_got_one_more_design, null);

                            final ArtsDialog dialog = new ArtsDialog(GachaActivity.this);
                            dialog.setDialogContent(dialogView);

                            ImageView image = dialogView.findViewById(R.id.ImageOneMoreDesign);
                            if( result.type == 1 ){
                                image.setImageResource(GachaManager.CHARACTER_RESOURCES[result.index]);
                            }
                            else{
                                image.setImageResource(GachaManager.STICKY_RESOURCES[result.index]);
                            }

                            // Touches outside the dialog do not close it; its own Back button
                            // cancels it.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();

                            View buttonBack = dialogView.findViewById(R.id.ButtonBack);
                            buttonBack.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });

                            // 着せ替えバッジ表示
                            AppPreferences.getInstance().setKisekaeBadge(true);
                            if( AppPreferences.getInstance().isSoundEnable() ){
                                ReminderScheduler.getInstance().playHitSound(getApplicationContext());
                            }
                        }
                    }
                });
            }
        });

        // onAdFailed is empty, so after a failed load the button keeps the look it had before the
        // load.
        RewardedAdManager.AdLoadListener adLoadListener = new RewardedAdManager.AdLoadListener() {
            @Override
            public void onAdLoaded() {
                buttonOneMoreDesign.setBackgroundResource(R.drawable.btn_normal_invert_selector);
                buttonOneMoreDesign.setClickable(true);
            }
            @Override
            public void onAdFailed() {
            }
        };
        RewardedAdManager.getInstance().loadAd(this, adLoadListener);
    }

    /**
     * Mirrors showLoseResult but shows the hit text and the won design. The image array is chosen
     * by result.type exactly as in the extra-draw dialog.
     */
    private void showWinResult(GachaManager.GachaResult result) {
        findViewById(R.id.LayoutGacha).setVisibility(View.GONE);
        findViewById(R.id.LayoutGachaEnd).setVisibility(View.VISIBLE);

        TextView textMsg = findViewById(R.id.TextMsg);
        textMsg.setText(R.string.gacha_hit);

        ImageView imageGetStamp = findViewById(R.id.ImageGetStamp);
        if( result.type == 1 ){
            imageGetStamp.setImageResource(GachaManager.CHARACTER_RESOURCES[result.index]);
        }
        else{
            imageGetStamp.setImageResource(GachaManager.STICKY_RESOURCES[result.index]);
        }

        showOneMoreDesignButton(R.string.gacha_one_more_design_win);
    }

    /**
     * Must run before anything that calls findViewById, because it sets the content view.
     */
    private void setupViews(){
        setContentView(R.layout.activity_gacha);
        // 戻るアイコンをクリックしたら終了させる
        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        GachaAnimImageView imageAnim = findViewById(R.id.GachaAnimView);
        // The draw happens here rather than at start, so the result is decided only after the
        // animation has finished.
        imageAnim.setOnListener(new GachaAnimImageView.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // The setting is read once, so stopping the roll sound and playing the hit or miss
                // sound all follow the same value for this draw.
                boolean isSoundEnabled = AppPreferences.getInstance().isSoundEnable();
                if( isSoundEnabled ){
                    ReminderScheduler.getInstance().stopRollSound(getApplicationContext());
                }

                GachaManager.GachaResult result = GachaManager.getInstance().draw();
                if( result.won ){
                    if( isSoundEnabled ){
                        ReminderScheduler.getInstance().playHitSound(getApplicationContext());
                    }
                    showWinResult(result);

                    // 着せ替えバッジ表示
                    AppPreferences.getInstance().setKisekaeBadge(true);
                }
                else{
                    if( isSoundEnabled ){
                        ReminderScheduler.getInstance().playMissSound(getApplicationContext());
                    }
                    showLoseResult();
                }
            }
        });
        // The roll sound starts only if sound is enabled at this moment. The end listener stops it
        // under the setting as read at animation end.
        imageAnim.startAnimation();
        if( AppPreferences.getInstance().isSoundEnable() ){
            ReminderScheduler.getInstance().playRollSound();
        }


        // Checks permissions in the same order as onResume, notification first and then exact
        // alarm, so the permission requested matches the hint shown. Each request is logged as a
        // click. When both are granted, the click does nothing.
        findViewById(R.id.LayoutHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 通知権限がない場合
                if( !NotificationPermissionUtils.isPermissionGranted(getApplicationContext()) ) {
                    NotificationPermissionUtils.requestNotificationPermission(getApplicationContext());
                    AnalyticsTracker.getInstance().logClick("permission", "notification");
                }
                // アラーム・スケジュール権限がない場合
                else if( !AlarmScheduler.canScheduleExact((AlarmManager) getSystemService(ALARM_SERVICE))) {
                    NotificationPermissionUtils.requestAlarmPermission(getApplicationContext());
                    AnalyticsTracker.getInstance().logClick("permission", "alarm");
                }
            }
        });
    }

    /**
     * Views and the banner are set up here, so each new creation restarts the animation and leads
     * to a fresh draw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupViews();
        setupAdBanner();
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on every resume, so coming back from a permission screen updates the hint. The first
     * missing permission decides the text and logs a view event. The early return keeps the two
     * messages from overwriting each other. With both granted, the hint is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 通知権限がない場合
        if( !NotificationPermissionUtils.isPermissionGranted(getApplicationContext()) ) {
            findViewById(R.id.LayoutHint).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_hint)).setText( R.string.hint_notification );
            AnalyticsTracker.getInstance().logView("permission_message", "notification");
            return;
        }
        // アラーム・スケジュール権限がない場合
        if( !AlarmScheduler.canScheduleExact((AlarmManager) getSystemService(ALARM_SERVICE)) ) {
            findViewById(R.id.LayoutHint).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_hint)).setText(R.string.hint_alarm_schedule);
            AnalyticsTracker.getInstance().logView("permission_message", "alarm");
            return;
        }

        // 特に通知などがない場合
        findViewById(R.id.LayoutHint).setVisibility(View.GONE);
    }
}
