/*
 * Robolectric tests that run the real application start, activity lifecycle, alarms and
 * notifications, then check stored preferences, alarm times and what the screens show. The helpers
 * read the shadow AlarmManager and NotificationManager: alarm finds a scheduled alarm by action,
 * and fire sends it, lets the receiver run and returns the intent the resulting notification would
 * open.
 */
package org.garvivo.android.mochipanmemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ArtsOpenAdManager;
import org.garvivo.android.mochipanmemo.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import util.BonusNotifier;
import util.GachaManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Milliseconds in a day and in a minute.
     */
    static final long DAY = 86400000L, MIN = 60000;
    final MemoApplication app = (MemoApplication) RuntimeEnvironment.getApplication();
    final AppPreferences p = AppPreferences.getInstance();
    final GachaManager g = GachaManager.getInstance();

    /**
     * Advances the main looper's clock, running posted and delayed tasks that fall due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first scheduled alarm whose broadcast carries the action, or null when none is
     * set.
     */
    ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm s : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (action.equals(shadowOf(s.operation).getSavedIntent().getAction())) return s;
        return null;
    }

    Notification note(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Throws if no alarm with the action is scheduled or no notification with the id was posted.
     */
    Intent fire(String action, int id) throws Exception {
        alarm(action).operation.send();
        idle(0);
        return shadowOf(note(id).contentIntent).getSavedIntent();
    }

    static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextBonusTitle)).getText().toString();
    }

    @Test
    public void appStartRestoresStateAndSchedulesBonus() {
        long start = p.getLocalPushStartTime();
        // The app's own start set the push start time; 9000 ms allows for slow test startup.
        assertEquals(System.currentTimeMillis(), start, 9000);
        String picks = p.get4BonusStamp();
        // Four distinct comma-separated stamps must have been picked.
        assertEquals(4, new HashSet<>(List.of(picks.split(","))).size());
        assertEquals(start + DAY, alarm("push_bonus").triggerAtTime);
        // No memo notification appears before the notification setting is on.
        assertNull(note(0));
        p.setNotification(true);
        p.setMemoContents(0, "hi");
        p.setLocalPushStartTime(5000);
        p.writeBoolean("pref_character_unlocked9", true);
        // A second onCreate must keep the stored start time and picks rather than reset them, and
        // now posts the memo as notification 0.
        app.onCreate();
        assertEquals("hi", note(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(g.isCharacterUnlocked(9));
        assertEquals(5000, p.getLocalPushStartTime());
        assertEquals(picks, p.get4BonusStamp());
        assertEquals(5000 + DAY, alarm("push_bonus").triggerAtTime);
    }

    @Test
    public void starsFullPushWhenAppGoesToBackground() throws Exception {
        AppHost.startProviders();
        long t = System.currentTimeMillis();
        p.setGameGachaStar(2);
        p.setLastLaunchTime(t - 2 * MIN);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.pause().stop();
        idle(1000);
        // Star 2 and a last launch two minutes ago give t − 2 min + 2 × 5 min = t + 8 min;
        // idle(1000) lets the process lifecycle deliver its delayed ON_STOP.
        assertEquals(t + 8 * MIN, alarm("push_star_full").triggerAtTime, 9000);
        Intent i = fire("push_star_full", 1);
        assertEquals("action_local_push", i.getAction());
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        p.setGachaNotification(false);
        c.restart().resume().pause().stop();
        idle(1000);
        // With the setting off, the next trip to the background cancels the alarm.
        assertNull(alarm("push_star_full"));
    }

    @Test
    public void bonusPushesUnlockPicksSingleThenFour() throws Exception {
        long start = p.getLocalPushStartTime();
        List<Integer> picks = BonusNotifier.getPendingBonusStamps();
        Intent i = fire("push_bonus", 2);
        assertEquals(1, p.getLocalPushStatus());
        assertEquals("action_local_push_bouns", i.getAction());
        assertTrue(i.getBooleanExtra("extra_key_is_single", false));
        // Opening the main screen with the notification's intent applies the bonus: only the first
        // pick unlocks, and the handling raises the status from 1 to 2.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        int first = picks.get(0);
        assertTrue(g.isStickyUnlocked(first) && g.isCharacterNew(first) && !g.isStickyUnlocked(picks.get(1)));
        assertTrue(p.isKisekaeBadge());
        assertEquals(app.getString(R.string.dialog_bouns_1day_title), title());
        assertEquals(2, p.getLocalPushStatus());
        // The next bonus alarm moves to the third day.
        assertEquals(start + 3 * DAY, alarm("push_bonus").triggerAtTime);
        List<Integer> next = BonusNotifier.getPendingBonusStamps();
        assertNotEquals(picks, next);
        i = fire("push_bonus", 2);
        // Status 2 becomes 3 on firing, so the intent is not single; the activity raises it to 4
        // after unlocking all four picks.
        assertFalse(i.getBooleanExtra("extra_key_is_single", true));
        c.newIntent(i);
        for (int k : next) assertTrue(g.isStickyUnlocked(k) && g.isCharacterUnlocked(k));
        assertEquals(app.getString(R.string.dialog_bouns_title), title());
        assertEquals(4, p.getLocalPushStatus());
    }

    @Test
    public void analyticsReachFirebase() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.LayoutTools).performClick();
        List<String> l = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(x -> x.msg).collect(Collectors.toList());
        // Each expected line must appear among the logs of that tag; other lines may be present.
        assertTrue(l.containsAll(List.of("user_property install_referrer=organic", "event view from_launch=icon", "event click button=tools")));
    }

    @Test
    public void adsOnMainScreenAndAppOpenAdOnReturn() throws Exception {
        AppHost.startProviders();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup banner = c.get().findViewById(R.id.adView_container);
        assertTrue(banner.getChildAt(0) instanceof AdView && banner.isShown());
        assertEquals("Ad", ((TextView) c.get().findViewById(R.id.TextAd)).getText().toString());
        Field f = ArtsOpenAdManager.class.getDeclaredField("appOpenAd");
        f.setAccessible(true);
        ArtsOpenAdManager m = ArtsOpenAdManager.getInstance();
        // Keeps the loaded app-open ad to compare after returning from the background.
        Object ad = f.get(m);
        assertTrue(m.isAdAvailable());
        c.pause().stop();
        idle(1000);
        c.restart().resume();
        // Coming back to the foreground must have replaced the held ad with a new instance that is
        // again available.
        assertNotSame(ad, f.get(m));
        assertTrue(m.isAdAvailable());
    }
}
