/*
 * Schedules and delivers two local notifications through alarms: one for when the gacha stars
 * refill, one for bonus days. init hooks the process lifecycle so that every time the app goes to
 * the background, scheduleStarFull either sets the star alarm or cancels it. Both paths build
 * their PendingIntent through pushIntent, so a new alarm for an action replaces the earlier one.
 * When an alarm fires, LocalPushReceiver reads the shared AppPreferences again and posts the
 * notification.
 */
package util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AlarmScheduler;
import org.garvivo.android.mochipanmemo.common.AppPreferences;

/**
 * ローカルプッシュ（星が満タン、ボーナス）
 */
public class LocalPushScheduler {
    static final String ACTION_STAR_FULL = "push_star_full";
    static final String ACTION_BONUS = "push_bonus";
    /**
     * Time to recover one star: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long STAR_RECOVER_MS = 5 * 60 * 1000L;

    /**
     * アプリが裏に回るたびに、星が満タンになる時刻の通知を予約する
     */
    public static void init(Context context) {
        // The observer lives as long as the process, so it keeps the application context rather
        // than a possibly short-lived activity.
        final Context appContext = context.getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_STOP) {
                scheduleStarFull(appContext);
            }
        });
    }

    static void scheduleStarFull(Context context) {
        AppPreferences pref = AppPreferences.getInstance();
        int star = pref.getGameGachaStar();
        // Four stars counts as full: at four or more, or with the setting off, any pending star
        // alarm is cancelled instead.
        if (star >= 4 || !pref.isGachaNotificationEnabled()) {
            new AlarmScheduler(context).cancelAlarm(pushIntent(context, ACTION_STAR_FULL));
            return;
        }
        // Example: star 2, last launch at 1000 and a recover time of 0 give 1000 + 2 × 300000 =
        // 601000 ms.
        schedule(context, ACTION_STAR_FULL,
                pref.getLastLaunchTime() + (4 - star) * STAR_RECOVER_MS - pref.getRecoverTimeForStar());
    }

    static void schedule(Context context, String action, long triggerAtMs) {
        new AlarmScheduler(context).scheduleAlarm(AlarmManager.RTC, triggerAtMs, pushIntent(context, action));
    }

    /**
     * Both actions use request code 0, so only the action tells their PendingIntents apart;
     * cancelling or rescheduling one action does not touch the other.
     */
    private static PendingIntent pushIntent(Context context, String action) {
        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static class LocalPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppPreferences pref = AppPreferences.getInstance();
            Notification.Builder builder = AlarmHelper.newBuilder(context, "channel_push", R.string.notification_channel_push)
                    .setAutoCancel(true);
            if (ACTION_STAR_FULL.equals(intent.getAction())) {
                // The setting is checked again at delivery, since it may have been turned off
                // after the alarm was set.
                if (!pref.isGachaNotificationEnabled()) {
                    return;
                }
                builder.setContentText(context.getString(R.string.local_push_star_full));
                AlarmHelper.notify(context, null, 1, builder, AlarmHelper.mainIntent(context, "action_local_push"));
            } else if (ACTION_BONUS.equals(intent.getAction())) {
                // 0 → 1（1日目、ひとつ）、2 → 3（4つ）
                int status = pref.getLocalPushStatus() + 1;
                pref.setLocalPushStatus(status);
                builder.setContentText(context.getString(R.string.local_push_bonus));
                Intent main = AlarmHelper.mainIntent(context, "action_local_push_bouns");
                // Only the first bonus (status 1) is single; any later count sends false.
                main.putExtra("extra_key_is_single", status == 1);
                AlarmHelper.notify(context, null, 2, builder, main);
            }
        }
    }
}
