/*
 * Redraws the home-screen widgets of both providers on demand, and posts a notification when the
 * app package is replaced.
 */
package util;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider2;

public class WidgetRefresher {

    /**
     * 配置されている両方のサイズのウィジェットを更新する
     */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The providers are created directly and called with the ids of the widgets currently
        // placed; with none placed, the id array is empty.
        new MemoWidgetProvider().onUpdate(context, manager,
                manager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider.class)));
        new MemoWidgetProvider2().onUpdate(context, manager,
                manager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2.class)));
    }

    /**
     * アップデート後に一度だけ通知する。開くとウィジェットを更新
     */
    public static class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this action to the app itself after each of its updates; id 3 keeps
            // this notification apart from push ids 1 and 2.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                AlarmHelper.notify(context, null, 3,
                        AlarmHelper.newBuilder(context, "channel_push", R.string.notification_channel_push)
                                .setContentText(context.getString(R.string.upgrade_notify))
                                .setAutoCancel(true),
                        AlarmHelper.mainIntent(context, "action_upgrade_notify"));
            }
        }
    }
}
