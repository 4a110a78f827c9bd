/*
 * Lets the user add one of two home-screen memo widgets from inside the app. showPinWidgetDialog
 * shows a two-choice dialog; each choice asks the launcher to pin the matching widget provider,
 * clears the pin-widget badge flag and closes the dialog. The pin request carries a callback
 * broadcast, and PinWidgetReceiver shows a success toast when it receives one.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider2;

public class ArtsPinAppWidgetUtils {
    // アプリのコンテキストに一度だけ登録する
    private static PinWidgetReceiver pinWidgetReceiver;

    private static void pinWidget(Context context, Class<? extends AppWidgetProvider> clazz) {
        AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
        // Does nothing when the launcher cannot pin widgets; isRequestPinAppWidgetSupported and
        // requestPinAppWidget need API 26.
        if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
            ComponentName myProvider = new ComponentName(context, clazz);
            // Prefixing the package name keeps the action unique to this app.
            String action = context.getPackageName() + ".ACTION_PIN_APP_WIDGET";
            if (pinWidgetReceiver == null) {
                pinWidgetReceiver = new PinWidgetReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 a runtime receiver must declare whether other apps may send to
                    // it; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
                    context.registerReceiver(pinWidgetReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(pinWidgetReceiver, new IntentFilter(action));
                }
            }

            Intent intentPinnedWidgetCallbackIntent = new Intent(context, PinWidgetReceiver.class);
            intentPinnedWidgetCallbackIntent.setAction(action);

            // Request code 0 and an identical intent each time, so both widget choices share one
            // callback PendingIntent; FLAG_IMMUTABLE satisfies the mutability flag required when
            // targeting API 31 and up.
            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, intentPinnedWidgetCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
            // The null bundle passes no extra options to the launcher; the callback is sent only
            // if the widget is actually pinned.
            appWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
        }
    }

    public static void showPinWidgetDialog(final Activity activity) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_select_pin_app_widget, null);
        final ArtsDialog dialog = new ArtsDialog(activity);
        dialog.setDialogContent(view);

        View widgetLayout1 = view.findViewById(R.id.LayoutWidget1);
        widgetLayout1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The application context is passed so the registered receiver does not
                        // hold a reference to the activity.
                        ArtsPinAppWidgetUtils.pinWidget(activity.getApplicationContext(), MemoWidgetProvider.class);
                        AppPreferences pref = AppPreferences.getInstance();
                        pref.setPinAppWidgetBadge(false);
                        dialog.cancel();
                    }
                });

        View widgetLayout2 = view.findViewById(R.id.LayoutWidget2);
        widgetLayout2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArtsPinAppWidgetUtils.pinWidget(activity.getApplicationContext(), MemoWidgetProvider2.class);
                        AppPreferences pref = AppPreferences.getInstance();
                        pref.setPinAppWidgetBadge(false);
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    public static class PinWidgetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 配置された時の処理
            Toast.makeText(context, R.string.pin_app_widget_success, Toast.LENGTH_LONG).show();
        }
    }
}
