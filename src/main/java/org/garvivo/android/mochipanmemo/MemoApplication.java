/*
 * Runs the process-wide startup sequence when the application is created. It first points the
 * shared preferences singleton at the app's storage, because the notification check, the memo
 * alarm restore and the analytics referrer all read from it. It then starts the reminder, gacha,
 * local push, analytics, bonus and open-ad helpers, re-arms the saved alarm for memo slot 0, and
 * records the local push start time on the first launch.
 */
package org.garvivo.android.mochipanmemo;

import android.app.Application;

import util.AlarmHelper;
import util.BonusNotifier;
import util.GachaManager;
import util.LocalPushScheduler;
import org.garvivo.android.mochipanmemo.common.AlarmScheduler;

import org.garvivo.android.mochipanmemo.common.AnalyticsTracker;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ArtsOpenAdManager;
import org.garvivo.android.mochipanmemo.common.ReminderScheduler;

public class MemoApplication extends Application {
    private static MemoApplication instance;

    /*
     * (非 Javadoc)
     *
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPreferences pref = AppPreferences.getInstance();
        // Must run before any preference read below, because AppPreferences has no
        // SharedPreferences handle until init is called.
        pref.init(getApplicationContext());
        // 通知
        if (pref.isNotificationEnabled()) {
            AlarmHelper.showStatusBar(getApplicationContext());
        }
        ReminderScheduler.getInstance().init(getApplicationContext());
        GachaManager.getInstance().init();
        restoreMemoAlarm();
        initLibrary();
        AnalyticsTracker.getInstance().init(getApplicationContext());
        // アラーム
        AlarmHelper.refreshStatusBar(getApplicationContext());
        long localPushStartTime = pref.getLocalPushStartTime();
        // Zero is the stored default, so the start time is written only on the first launch and
        // kept unchanged afterwards.
        if (localPushStartTime == 0) {
            pref.setLocalPushStartTime(System.currentTimeMillis());
        }
        BonusNotifier.init(getApplicationContext());
        // オープン広告
        ArtsOpenAdManager.getInstance().init(this);
    }

    private void initLibrary() {
        LocalPushScheduler.init(this);
    }

    /**
     * アプリが復活した場合にもう一回アラームをセットしなおす
     */
    private void restoreMemoAlarm() {
        AppPreferences pref = AppPreferences.getInstance();
        // Only memo slot 0 is restored; alarm flags and times are stored per slot number in
        // preferences.
        final int mochiNum = 0;
        boolean alarm = pref.isMemoAlarm(mochiNum);
        if (alarm) {
            AlarmScheduler.scheduleAlarm(this, mochiNum);
        }
    }
}
