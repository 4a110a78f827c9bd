package org.garvivo.android.mochipanmemo.common;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmScheduler {
  private AlarmManager alarmManager;

  public AlarmScheduler(Context context) {
    this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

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
    if (canScheduleExact(alarmManager)) {
      if (Build.VERSION.SDK_INT >= 34) {
        alarmManager.set(type, triggerAtMs, intent);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        alarmManager.setExactAndAllowWhileIdle(type,  triggerAtMs, intent);
      } else {
        alarmManager.setExact(type,  triggerAtMs, intent);
      }
    }
  }
}
