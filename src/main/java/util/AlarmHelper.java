/*
 * Builds and posts the app's notifications. newBuilder makes sure the channel exists before
 * returning a builder. notify adds the shared icon, title and tap intent, then posts. The
 * status-bar helpers use both to keep the app memo shown as an ongoing notification, or remove it,
 * according to the notification setting.
 */
package util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.ui.MainActivity;

public class AlarmHelper {
    // ステータスバーのメモはアプリのメモ（id:0）
    private static final int STATUS_BAR_ID = 0;

    /**
     * 通知チャンネルを用意して Builder を作る
     */
    public static Notification.Builder newBuilder(Context context, String channelId, int channelNameRes) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed and does not add a second one, so this
        // can run before every post.
        manager.createNotificationChannel(new NotificationChannel(channelId,
                context.getString(channelNameRes), NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(context, channelId);
    }

    /**
     * MainActivity を開く Intent
     */
    public static Intent mainIntent(Context context, String action) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * タップで contentIntent を開く通知を出す
     */
    public static void notify(Context context, String tag, int id, Notification.Builder builder, Intent contentIntent) {
        // The notification id doubles as the pending intent's request code. Different ids
        // therefore get separate tap intents, and UPDATE_CURRENT refreshes the extras for a
        // repeated id.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(context, id, contentIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The tag and id pair identifies the notification; posting again with the same pair
        // replaces it instead of adding another.
        context.getSystemService(NotificationManager.class).notify(tag, id, builder.build());
    }

    /**
     * アプリのメモをステータスバーに常駐させる
     */
    public static void showStatusBar(Context context) {
        AppPreferences pref = AppPreferences.getInstance();
        String memo = pref.getMemoContents(STATUS_BAR_ID);
        // The memo text is shown collapsed and, through BigTextStyle, in full when expanded. The
        // large icon is the memo's chosen character. Ongoing keeps the user from swiping it away,
        // so hideStatusBar is how it goes.
        Notification.Builder builder = newBuilder(context, "channel_memo", R.string.notification_channel_memo)
                .setLargeIcon(Icon.createWithResource(context,
                        GachaManager.CHARACTER_RESOURCES[pref.getMemoCharacter(STATUS_BAR_ID)]))
                .setContentText(memo)
                .setStyle(new Notification.BigTextStyle().bigText(memo))
                .setOngoing(true);
        // A null tag with id 0 is what cancel(STATUS_BAR_ID) in hideStatusBar matches.
        notify(context, null, STATUS_BAR_ID, builder, mainIntent(context, "action_launch_notification"));
    }

    public static void hideStatusBar(Context context) {
        context.getSystemService(NotificationManager.class).cancel(STATUS_BAR_ID);
    }

    /**
     * 設定に合わせて表示・非表示
     */
    public static void refreshStatusBar(Context context) {
        if (AppPreferences.getInstance().isNotificationEnabled()) {
            showStatusBar(context);
        } else {
            hideStatusBar(context);
        }
    }
}
