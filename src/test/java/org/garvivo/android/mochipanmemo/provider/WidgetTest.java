/*
 * Robolectric tests that drive the two memo widget providers with broadcast intents, then read
 * back what the shadow widget manager inflated for each widget id. Memo data is written through
 * the AppPreferences singleton first, because the providers render from it on update. The helpers
 * create widgets, deliver actions, read the memo text and layout size, and simulate a tap, which
 * yields the activity intent the widget launches. Those intents then start MainActivity, so edits
 * and notifications can be checked against the widgets they refresh.
 */
package org.garvivo.android.mochipanmemo.provider;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import java.util.*;
import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.*;
import org.garvivo.android.mochipanmemo.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application ctx = RuntimeEnvironment.getApplication();
    AppPreferences p = AppPreferences.getInstance();
    AppWidgetManager m = AppWidgetManager.getInstance(ctx);
    ShadowAppWidgetManager w = shadowOf(m);

    /**
     * createWidget registers a new id for the provider class and inflates the given layout, so
     * small and big ids come from separate provider components.
     */
    int small() { return w.createWidget(MemoWidgetProvider.class, R.layout.widget_memo); }
    int big() { return w.createWidget(MemoWidgetProvider2.class, R.layout.widget_memo_big); }

    /**
     * Both the single-id and the array extras are filled, so the provider finds the id whichever
     * extra its action reads.
     */
    void send(MemoWidgetProvider r, String action, int id) {
        r.onReceive(ctx, new Intent(action).putExtra(EXTRA_APPWIDGET_ID, id).putExtra(EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    String text(int id) { return ((TextView) w.getViewFor(id).findViewById(R.id.TextPreviewMemo)).getText().toString(); }
    /**
     * The character image width decides the size: anything wider than 50dp counts as big, e.g. at
     * density 2.0 the threshold is 100px.
     */
    boolean isBig(int id) { return w.getViewFor(id).findViewById(R.id.ImagePreviewCharacter).getLayoutParams().width > 50 * ctx.getResources().getDisplayMetrics().density; }

    /**
     * Clicking the root fires the widget's pending intent, and the launch is recorded on the
     * application shadow, so the next started activity is what the tap opened.
     */
    Intent tap(int id) { w.getViewFor(id).findViewById(R.id.LayoutWidget).performClick(); return shadowOf(ctx).getNextStartedActivity(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    ActivityController<MainActivity> main(Intent i) {
        p.setLaunchNum(1);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    @Test
    public void widgetsShowOwnMemoAndOpenIt() {
        int s = small(), b = big();
        p.setMemoContents(s, "small memo");
        p.setMemoContents(b, "big memo");
        p.setMemoAlarm(b, true);
        send(new MemoWidgetProvider(), ACTION_APPWIDGET_UPDATE, s);
        send(new MemoWidgetProvider2(), ACTION_APPWIDGET_UPDATE, b);
        assertEquals("small memo", text(s));
        assertEquals("big memo", text(b));
        assertEquals(View.GONE, w.getViewFor(s).findViewById(R.id.ImagePreviewAlarm).getVisibility());
        assertEquals(View.VISIBLE, w.getViewFor(b).findViewById(R.id.ImagePreviewAlarm).getVisibility());
        // The tap's data URI ends with the widget id, so parseId gives it back; the extra defaults
        // to true, so assertFalse passes only when the small widget sets it to false explicitly.
        Intent o = tap(s);
        assertEquals(s, ContentUris.parseId(o.getData()));
        assertFalse(o.getBooleanExtra("is_big", true));
        o = tap(b);
        assertEquals(MainActivity.class.getName(), o.getComponent().getClassName());
        assertEquals(b, ContentUris.parseId(o.getData()));
        assertTrue(o.getBooleanExtra("is_big", false));
    }

    @Test
    public void editUpdatesWidgetOnLeave() {
        int b = big();
        ActivityController<MainActivity> c = main(tap(b));
        c.get().findViewById(R.id.LayoutInput).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.EditMemo)).setText("new text");
        d.findViewById(R.id.LayoutSave).performClick();
        // Saving alone leaves the widget untouched; only pausing MainActivity and draining the
        // looper delivers the refresh checked below.
        assertEquals("", text(b));
        c.pause();
        idle();
        assertEquals("new text", text(b));
        assertTrue(isBig(b));
    }

    @Test
    public void changeForBigIdDrawsBigAndAppMemoIsSkipped() {
        int s = small(), b = big();
        p.setMemoContents(b, "x");
        // The id belongs to the big provider, yet the broadcast goes to the small provider class;
        // it must still draw the big layout and leave the small widget alone.
        send(new MemoWidgetProvider(), "action_pref_changed", b);
        assertEquals("x", text(b));
        assertTrue(isBig(b) && !isBig(s));
        // Id 0 is the app's own memo rather than a widget; this only checks that the broadcast
        // completes without throwing.
        send(new MemoWidgetProvider(), "action_pref_changed", 0);
    }

    @Test
    public void deletingDropsMemoAndAlarm() {
        int s = small(), k = small();
        p.setMemoContents(k, "keep");
        p.setMemoAlarm(s, true);
        p.setMemoAlarmSound(s, false);
        // One hour ahead, so the alarm scheduled below is still in the future and gets registered.
        p.setMemoAlarmTime(s, System.currentTimeMillis() + 3_600_000L);
        p.setMemoCharacter(s, 2);
        p.setMemoContents(s, "gone");
        p.setMemoOpacity(s, 50);
        p.setMemoSticky(s, 2);
        p.setMemoTextColorIndex(s, 2);
        p.setMemoTextSize(s, 2);
        AlarmScheduler.scheduleAlarm(ctx, s);
        send(new MemoWidgetProvider(), ACTION_APPWIDGET_DELETED, s);
        // After deletion, no per-memo key of the deleted id may remain; the only pref_memo key
        // left is the untouched widget's contents key, under the spelling AppPreferences stores.
        Set<String> keys = new HashSet<>();
        for (String key : ctx.getSharedPreferences("PREF_GARVIVO", 0).getAll().keySet())
            if (key.startsWith("pref_memo")) keys.add(key);
        assertEquals(Collections.singleton("pref_memo_conotents" + k), keys);
        // Every remaining alarm is inspected, and none may target a component whose class name
        // contains MemoAlarm.
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms())
            assertFalse(shadowOf(al.operation).getSavedIntent().getComponent().getClassName().contains("MemoAlarm"));
    }

    @Test
    public void pinWidgetBothSizes() {
        // Without pin support enabled on the shadow manager, the pin request would not add any
        // widget.
        w.setRequestPinAppWidgetSupported(true);
        Activity a = main(new Intent(ctx, MainActivity.class)).get();
        // The pin dialog is reopened for each size, since choosing a layout closes it; one id per
        // provider is expected afterwards.
        for (int b : new int[]{R.id.LayoutWidget1, R.id.LayoutWidget2}) {
            a.findViewById(R.id.LayoutPinAppWidget).performClick();
            ShadowDialog.getLatestDialog().findViewById(b).performClick();
        }
        idle();
        assertEquals(1, m.getAppWidgetIds(new ComponentName(ctx, MemoWidgetProvider.class)).length);
        assertEquals(1, m.getAppWidgetIds(new ComponentName(ctx, MemoWidgetProvider2.class)).length);
        assertEquals(ctx.getString(R.string.pin_app_widget_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeNotificationRefreshesWidgets() {
        int s = small(), b = big();
        p.setMemoContents(s, "s2");
        p.setMemoContents(b, "b2");
        // The broadcast is package-scoped, so only this app's receivers get it.
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.getPackageName()));
        idle();
        // The upgrade notice is posted under notification id 3, and its content intent carries the
        // action MainActivity reacts to.
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(3);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("action_upgrade_notify", open.getAction());
        // Opening MainActivity from that intent is what redraws both widgets with the preferences
        // set above.
        main(open);
        assertEquals("s2", text(s));
        assertEquals("b2", text(b));
    }
}
