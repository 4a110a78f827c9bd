/*
 * Helpers that check the notification permission and open the matching system screens. The runtime
 * request exists only from Android 13; on older versions the permission counts as granted and
 * checkPermission does nothing.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class NotificationPermissionUtils {

    /**
     * 必要な SDK で通知権限がなければ求める
     */
    public static void checkPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isPermissionGranted(activity)) {
            // Request code 2 is the one the activity's onRequestPermissionsResult receives.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
        }
    }

    public static boolean isPermissionGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSystemNotificationEnabled(Context context) {
        // Reflects the app-level notification switch, which is separate from the runtime
        // permission.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * @param requestCode 1: アプリの通知設定を開く 2: 通知権限を求める
     */
    public static void requestPermission(Activity activity, int requestCode) {
        // Any code other than 1 or 2 does nothing.
        if (requestCode == 1) {
            requestNotificationPermission(activity);
        } else if (requestCode == 2) {
            checkPermission(activity);
        }
    }

    public static void requestNotificationPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        startSettings(context, intent);
    }

    public static void requestAlarmPermission(Context context) {
        // The exact-alarm settings screen exists from Android 12; the package URI opens it for
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startSettings(context, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + context.getPackageName())));
        }
    }

    private static void startSettings(Context context, Intent intent) {
        // NEW_TASK lets a non-activity context start the screen; if no activity handles the
        // intent, the exception is dropped and nothing opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
    }
}
