/*
 * Schedules, cancels and delivers per-slot memo alarms. The static helpers read the trigger time
 * from AppPreferences, build a broadcast PendingIntent keyed by the slot number, and hand it to an
 * AlarmManager wrapper that picks the alarm call by API level. When the alarm fires,
 * MemoAlarmReceiver posts the memo text as a high-importance notification, clears the slot's alarm
 * flag and tells the widget provider to refresh.
 */
package org.garvivo.android.mochipanmemo.common;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.garvivo.android.mochipanmemo.ui.MainActivity;

import util.AlarmHelper;

public class AlarmScheduler {
  private AlarmManager alarmManager;

  public AlarmScheduler(Context context) {
    this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

  /**
   * Returns true on API 34 and up and below S; only on S through 33 does it ask the system whether
   * exact alarms are permitted.
   */
  public static boolean canScheduleExact(AlarmManager alarmManager) {
    if (Build.VERSION.SDK_INT >= 34) {
      return true;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return alarmManager.canScheduleExactAlarms();
    } else {
      return true;
    }
  }

  public void cancelAlarm(PendingIntent intent) {
    this.alarmManager.cancel(intent);
  }

  @SuppressLint("NewApi")
  public void scheduleAlarm(int type, long triggerAtMs, PendingIntent intent) {
    // When exact alarms are not permitted nothing is scheduled, and the caller gets no signal of
    // that.
    if (canScheduleExact(alarmManager)) {
      // API 34 and up use the plain set call; M through 33 use setExactAndAllowWhileIdle so the
      // alarm can fire during Doze; older versions use setExact.
      if (Build.VERSION.SDK_INT >= 34) {
        alarmManager.set(type, triggerAtMs, intent);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        alarmManager.setExactAndAllowWhileIdle(type,  triggerAtMs, intent);
      } else {
        alarmManager.setExact(type,  triggerAtMs, intent);
      }
    }
  }

  /**
   * メモアラームを設定された時刻にセットする
   */
  public static void scheduleAlarm(Context context, int mochiNumber) {
    // Reads 0 when no time was saved for the slot; an RTC_WAKEUP time already in the past fires
    // right away.
    long triggerAtMs = AppPreferences.getInstance().getMemoAlarmTime(mochiNumber);
    new AlarmScheduler(context).scheduleAlarm(AlarmManager.RTC_WAKEUP, triggerAtMs, memoAlarmIntent(context, mochiNumber));
  }

  public static void cancelAlarm(Context context, int mochiNumber) {
    // Cancelling works because memoAlarmIntent rebuilds a matching PendingIntent: same receiver
    // class and request code, with extras not taking part in the match.
    new AlarmScheduler(context).cancelAlarm(memoAlarmIntent(context, mochiNumber));
  }

  private static PendingIntent memoAlarmIntent(Context context, int mochiNumber) {
    Intent intent = new Intent(context, MemoAlarmReceiver.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mochiNumber);
    // The slot number doubles as the request code, so each slot gets its own PendingIntent;
    // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
    return PendingIntent.getBroadcast(context, mochiNumber, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * 時刻になったらメモを通知して、アラームを OFF にする
   */
  public static class MemoAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      AppPreferences pref = AppPreferences.getInstance();
      // Falls back to slot 0 when the extra is absent.
      int mochiNumber = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
      boolean sound = pref.isMemoAlarmSound(mochiNumber);
      boolean vibration = pref.isVibrationEnabled();
      // 音と振動は通知チャンネルで決まる
      String channelId = "channel_alarm" + (sound ? "_sound" : "") + (vibration ? "_vibration" : "");
      NotificationChannel channel = new NotificationChannel(channelId,
          context.getString(R.string.notification_channel_alarm), NotificationManager.IMPORTANCE_HIGH);
      if (!sound) {
        channel.setSound(null, null);
      }
      channel.enableVibration(vibration);
      // Creating a channel with an existing ID does not change its sound or vibration, so later
      // alarms with the same settings reuse it.
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
      Notification.Builder builder = new Notification.Builder(context, channelId);
      String memo = pref.getMemoContents(mochiNumber);
      builder.setContentText(memo).setStyle(new Notification.BigTextStyle().bigText(memo)).setAutoCancel(true);
      Intent main = new Intent(context, MainActivity.class);
      // The slot number is appended to the widget memo URI, so for slot 0 the opened activity
      // receives MEMO_URI/0.
      main.setData(ContentUris.withAppendedId(MemoWidgetProvider.MEMO_URI, mochiNumber));
      AlarmHelper.notify(context, "memo_alarm", mochiNumber, builder, main);
      // The alarm is one-shot: the flag is cleared after notifying, so restoreMemoAlarm at the
      // next startup will not schedule it again.
      pref.setMemoAlarm(mochiNumber, false);
      // ウィジェットのアラームアイコンを消す
      Intent update = new Intent(context, MemoWidgetProvider.class);
      // Explicit broadcast to the widget provider, carrying the slot number in the same extra key
      // the alarm intent uses.
      update.setAction("action_pref_changed");
      update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mochiNumber);
      context.sendBroadcast(update);
    }
  }
}
