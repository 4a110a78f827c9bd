/*
 * Draws each home-screen memo widget from preferences keyed by its widget id, and on deletion
 * removes those preferences and cancels the widget's alarm. Redraws come from the system update
 * broadcast or from an app broadcast naming one widget. The subclass for the larger size shares
 * all of this code; each id is matched against the ids placed for either provider to choose the
 * layout. Tapping a widget opens the main activity with a data URI ending in its id.
 */
package org.garvivo.android.mochipanmemo.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import util.AppConstants;
import util.GachaManager;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AlarmScheduler;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ColorUtil;
import org.garvivo.android.mochipanmemo.ui.MainActivity;

/**
 * 小さいウィジェット
 */
public class MemoWidgetProvider extends AppWidgetProvider {
    // 最後のセグメントがウィジェットの id
    public static final Uri MEMO_URI = Uri.parse("content://org.garvivo.android.mochipanmemo/memo");
    // 文字サイズ（0: 大, 1: 中, 2: 小, 3: 特大）
    private static final float[] TEXT_SIZES = {17, 14, 12, 22};

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard update and delete dispatch. The custom action
        // then redraws only the id sent in the extra, and an intent without that extra is ignored.
        super.onReceive(context, intent);
        if ("action_pref_changed".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Every stored value for each deleted id is removed and its alarm canceled, so no setting
        // is left behind under that id.
        AppPreferences pref = AppPreferences.getInstance();
        for (int id : appWidgetIds) {
            AlarmScheduler.cancelAlarm(context, id);
            pref.removeMemoAlarm(id);
            pref.removeMemoAlarmSound(id);
            pref.removeMemoAlarmTime(id);
            pref.removeMemoCharacter(id);
            pref.removeMemoContents(id);
            pref.removeMemoOpacity(id);
            pref.removeMemoSticky(id);
            pref.removeMemoTextColorIndex(id);
            pref.removeMemoTextSize(id);
        }
    }

    /**
     * Reads the saved text, size, color, paper, opacity, character and alarm flag for the id, and
     * pushes them as one RemoteViews update.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AppPreferences pref = AppPreferences.getInstance();
        // 通知を受けたのが別サイズのプロバイダでも、置かれているウィジェットのサイズで描く
        boolean isBig = isPlaced(context, appWidgetManager, MemoWidgetProvider2.class, appWidgetId);
        if (!isBig && !isPlaced(context, appWidgetManager, MemoWidgetProvider.class, appWidgetId)) {
            return; // アプリのメモ（id:0）はウィジェットではない
        }
        // The larger layout is chosen only when the id is placed under the subclass provider.
        RemoteViews views = new RemoteViews(context.getPackageName(), isBig ? R.layout.widget_memo_big : R.layout.widget_memo);
        views.setTextViewText(R.id.TextPreviewMemo, pref.getMemoContents(appWidgetId));
        // The saved size index selects from TEXT_SIZES; for example, index 1 gives 14sp. An index
        // outside 0..3 throws.
        views.setTextViewTextSize(R.id.TextPreviewMemo, TypedValue.COMPLEX_UNIT_SP, TEXT_SIZES[pref.getMemoTextSize(appWidgetId)]);
        views.setTextColor(R.id.TextPreviewMemo,
                ColorUtil.getColor(context, AppConstants.TEXT_COLORS[pref.getMemoTextColorIndex(appWidgetId)]));
        views.setImageViewResource(R.id.ImagePreviewSticky, GachaManager.STICKY_RESOURCES[pref.getMemoSticky(appWidgetId)]);
        // Opacity is stored as a percent and scaled to 0..255 with integer math; for example, 50
        // gives 50*255/100 = 127.
        views.setInt(R.id.ImagePreviewSticky, "setImageAlpha", pref.getMemoOpacity(appWidgetId) * 255 / 100);
        views.setImageViewResource(R.id.ImagePreviewCharacter, GachaManager.CHARACTER_RESOURCES[pref.getMemoCharacter(appWidgetId)]);
        views.setViewVisibility(R.id.ImagePreviewAlarm, pref.isMemoAlarm(appWidgetId) ? View.VISIBLE : View.GONE);

        // タップでこのウィジェットのメモを開く
        Intent intent = new Intent(context, MainActivity.class);
        // A data URI ending in the widget id, such as /memo/5 for id 5, keeps each widget's intent
        // distinct.
        intent.setData(ContentUris.withAppendedId(MEMO_URI, appWidgetId));
        intent.putExtra("is_big", isBig);
        // The widget id is the request code, and UPDATE_CURRENT replaces the extras of an existing
        // pending intent, so is_big stays current after a redraw.
        views.setOnClickPendingIntent(R.id.LayoutWidget, PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Linear search of the ids the system holds for one provider class; the subclass counts as a
     * separate provider here.
     */
    private static boolean isPlaced(Context context, AppWidgetManager appWidgetManager, Class<?> provider, int appWidgetId) {
        for (int placed : appWidgetManager.getAppWidgetIds(new ComponentName(context, provider))) {
            if (placed == appWidgetId) {
                return true;
            }
        }
        return false;
    }
}
