/*
 * Robolectric tests for the star and gacha flow: stars recovering over time on MainActivity,
 * spending one to start GachaActivity, the draw and one-more rules in GachaManager, sounds, the
 * rewarded-ad refill and the dress-up screen. State lives in the AppPreferences, GachaManager and
 * RewardedAdManager singletons, so each test sets the preferences it relies on before building an
 * activity. The pending reward is cleared after every test. Several tests force a win by first
 * setting three consecutive losses; drawRulesAndMissScreen shows that such a draw wins and resets
 * the count to 0 while items remain.
 */
package org.garvivo.android.mochipanmemo.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static util.GachaManager.CHARACTER_RESOURCES;
import static util.GachaManager.STICKY_RESOURCES;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ReminderScheduler;
import org.garvivo.android.mochipanmemo.common.RewardedAdManager;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import util.GachaManager;

@RunWith(RobolectricTestRunner.class)
public class GachaTest {
    /**
     * One minute in milliseconds, the unit for the time-based preferences below.
     */
    static final long MIN = 60000;
    final AppPreferences p = AppPreferences.getInstance();
    final GachaManager g = GachaManager.getInstance();

    @After
    public void tearDown() {
        // The reward manager is a singleton, so a reward left pending here would surface as a
        // dialog in the next test.
        RewardedAdManager.getInstance().clearPendingReward();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static ActivityController<MainActivity> main(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static GachaActivity gacha() {
        GachaActivity a = Robolectric.buildActivity(GachaActivity.class).setup().get();
        // Advancing the main looper three seconds lets the delayed roll and result steps finish
        // before the assertions read the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return a;
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static int res(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    /**
     * Collects the resource ids of every item that is both unlocked and still marked new. Indices
     * run over 353 characters and, guarded by i < 130, over 130 stickies; 130 + 353 = 483, the
     * denominator used for the completion rate.
     */
    Set<Integer> fresh() {
        Set<Integer> l = new HashSet<>();
        for (int i = 0; i < 353; i++) {
            if (i < 130 && g.isStickyUnlocked(i) && g.isStickyNew(i)) l.add(STICKY_RESOURCES[i]);
            if (g.isCharacterUnlocked(i) && g.isCharacterNew(i)) l.add(CHARACTER_RESOURCES[i]);
        }
        return l;
    }

    @Test
    public void starsComeBackAndGachaButtonSpendsOne() {
        p.setLaunchNum(1);
        p.setGameGachaStar(0);
        p.setLastLaunchTime(now() - 7 * MIN);
        p.setRecoverTimeForStar(4 * MIN);
        MainActivity a = main(null).get();
        // Drops anything setup started, so the later getNextStartedActivity sees only what the
        // gacha button launches.
        shadowOf(a).clearNextStartedActivities();
        // With 4 minutes pending and 7 elapsed since the last launch, setup recovers two stars and
        // leaves about one minute until the next; the 9-second tolerance absorbs test runtime.
        assertEquals(MIN, p.getRecoverTimeForStar(), 9000);
        assertEquals(VISIBLE, vis(a, R.id.ImageStar2));
        assertEquals(GONE, vis(a, R.id.ImageStar3));
        View gacha = a.findViewById(R.id.LayoutGacha);
        // The first click only shows a dialog and spends nothing, so the count stays at 2.
        gacha.performClick();
        assertEquals(1, dialogs());
        assertEquals(2, p.getGameGachaStar());
        // The second click spends a star and starts GachaActivity.
        gacha.performClick();
        assertEquals(1, p.getGameGachaStar());
        assertEquals(GONE, vis(a, R.id.ImageStar2));
        assertEquals(GachaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        p.setGameGachaStar(0);
        // With no stars, a click shows another dialog and starts no activity.
        gacha.performClick();
        assertEquals(2, dialogs());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void gachaWinsThenOneMoreDesign() {
        p.setContinuouslyLose(3);
        GachaActivity a = gacha();
        assertEquals(a.getString(R.string.gacha_hit), text(a.findViewById(R.id.TextMsg)));
        Set<Integer> won = fresh();
        // A win unlocks exactly one new item, and that item's image is the stamp shown.
        assertEquals(Set.of(res(a.findViewById(R.id.ImageGetStamp))), won);
        assertTrue(p.isKisekaeBadge());
        a.findViewById(R.id.ButtonOneMoreDesign).performClick();
        assertEquals(GONE, vis(a, R.id.ButtonOneMoreDesign));
        // The one-more draw adds a second new item, shown in its own dialog; the set of new items
        // must then equal the two shown.
        won.add(res(ShadowDialog.getLatestDialog().findViewById(R.id.ImageOneMoreDesign)));
        assertEquals(won, fresh());
        ViewGroup banner = a.findViewById(R.id.adView_container);
        assertTrue(banner.getChildAt(0) instanceof AdView && banner.getVisibility() == VISIBLE);
        a.findViewById(R.id.ImageBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void gachaAndClickSoundsFollowSetting() {
        // The gacha sounds play through the pool held by the ReminderScheduler singleton, which is
        // read by reflection under its field name.
        SoundPool pool = ReflectionHelpers.getField(ReminderScheduler.getInstance(), "soundPool");
        for (boolean on : new boolean[]{true, false}) {
            // The pool outlives each iteration, so its play record is cleared before the setting
            // changes.
            shadowOf(pool).clearPlayed();
            p.setSoundEnable(on);
            p.setContinuouslyLose(3);
            gacha();
            assertEquals(on, shadowOf(pool).wasResourcePlayed(R.raw.se_gacha_roll));
            assertEquals(on, shadowOf(pool).wasResourcePlayed(R.raw.se_gacha_hit));
            MainActivity a = main(null).get();
            a.findViewById(R.id.LayoutTools).performClick();
            // MainActivity keeps its own pool for the click sound, read the same way.
            SoundPool click = ReflectionHelpers.getField(a, "soundPool");
            assertEquals(on, shadowOf(click).wasResourcePlayed(R.raw.se_click));
        }
    }

    @Test
    public void drawRulesAndMissScreen() {
        p.setContinuouslyLose(3);
        // Three losses in a row make this draw a win, and the loss count restarts at 0.
        GachaManager.GachaResult r = g.draw();
        assertTrue(r.won);
        assertEquals(0, p.getContinuouslyLose());
        g.init();
        assertEquals(Set.of((r.type == 0 ? STICKY_RESOURCES : CHARACTER_RESOURCES)[r.index]), fresh());
        // Checked to within 1e-4 against 300 of the 483 items.
        assertEquals(300f / 483, g.getCompletionRate(), 1e-4);
        // Unlocking with false leaves items not new, so once everything is unlocked no fresh item
        // remains and the rate is exactly 100.
        for (int i = 0; i < 353; i++) {
            if (i < 130) g.unlockSticky(i, false);
            g.unlockCharacter(i, false);
        }
        g.init();
        assertTrue(fresh().isEmpty());
        assertEquals(100f, g.getCompletionRate(), 0);
        // With nothing left to win, the one-more draw loses.
        assertFalse(g.drawOneMore().won);
        p.setContinuouslyLose(3);
        GachaActivity a = gacha();
        assertEquals(a.getString(R.string.gacha_miss), text(a.findViewById(R.id.TextMsg)));
        assertEquals(GONE, vis(a, R.id.ImageGetStamp));
        assertEquals(GONE, vis(a, R.id.ButtonOneMoreDesign));
        // A miss raises the loss count from 3 to 4 instead of resetting it.
        assertEquals(4, p.getContinuouslyLose());
        assertEquals(a.getString(R.string.hint_notification), text(a.findViewById(R.id.text_hint)));
        // Tapping the hint opens the app notification settings; once the permission is granted,
        // the next resume hides the hint.
        a.findViewById(R.id.LayoutHint).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a.getApplication()).getNextStartedActivity().getAction());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onResume();
        assertEquals(GONE, vis(a, R.id.LayoutHint));
    }

    @Test
    public void rewardRefillsStarsOnce() {
        p.setGameGachaStar(0);
        p.setLastLaunchTime(now());
        // 181 minutes have passed since the last rewarded video; with no stars, this makes the
        // button show the reward image.
        p.setLastRewardVideoTime(now() - 181 * MIN);
        ActivityController<MainActivity> c = main(null);
        MainActivity a = c.get();
        assertEquals(R.drawable.btn_reward, a.findViewById(R.id.ImageGacha).getTag());
        a.findViewById(R.id.LayoutGacha).performClick();
        // The reward refills the stars to 4 and stamps the reward time with now.
        assertEquals(4, p.getGameGachaStar());
        assertEquals(now(), p.getLastRewardVideoTime(), 9000);
        // The reward message dialog appears on the resume after the reward; a second pause and
        // resume must not show another.
        c.pause().resume();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.reward_rewarded_meesage), text(d.findViewById(R.id.TextMessage)));
        c.pause().resume();
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void starCapAndRewardReadyRules() {
        p.setGameGachaStar(3);
        p.setLastLaunchTime(now() - 20 * MIN);
        p.setRecoverTimeForStar(3 * MIN);
        ActivityController<MainActivity> c = main(null);
        MainActivity a = c.get();
        // 20 minutes with 3 pending would recover more than one star, but the count stops at 4 and
        // the pending time drops to 0.
        assertEquals(4, p.getGameGachaStar());
        assertEquals(0, p.getRecoverTimeForStar());
        assertEquals(VISIBLE, vis(a, R.id.ImageStar4));
        p.setGameGachaStar(0);
        // 179 minutes keeps the normal button, while 181 in rewardRefillsStarsOnce shows the
        // reward, so the cutoff lies between them.
        p.setLastRewardVideoTime(now() - 179 * MIN);
        c.pause().resume();
        assertEquals(R.drawable.btn_gachya, a.findViewById(R.id.ImageGacha).getTag());
        p.setGameGachaStar(1);
        // Even with the oldest possible reward time, having one star left keeps the normal button.
        p.setLastRewardVideoTime(0);
        c.pause().resume();
        assertEquals(R.drawable.btn_gachya, a.findViewById(R.id.ImageGacha).getTag());
    }

    @Test
    public void dressUpScreen() {
        p.setKisekaeBadge(true);
        // Characters 1 to 6 are unlocked as not new, and sticky 3 is unlocked as new, so its
        // thumbnail carries a second view.
        for (int i = 1; i < 7; i++) g.unlockCharacter(i, false);
        g.unlockSticky(3, true);
        // The memo id travels as the last path segment of the data URI and is handed on as
        // extra_appwidget_id.
        Intent i = new Intent().setData(ContentUris.withAppendedId(MemoWidgetProvider.MEMO_URI, 5));
        MainActivity m = main(i).get();
        m.findViewById(R.id.LayoutKisekae).performClick();
        assertFalse(p.isKisekaeBadge());
        assertEquals(GONE, vis(m, R.id.ImageBadgeKisekae));
        i = shadowOf(m).getNextStartedActivity();
        assertEquals(5, i.getIntExtra("extra_appwidget_id", 0));
        MemoKisekaeActivity a = Robolectric.buildActivity(MemoKisekaeActivity.class, i).setup().get();
        assertEquals("Complete 1.8%", text(a.findViewById(R.id.TextCompleteRate)));
        // Thumbnail names count from 1, so Thumb04 is sticky index 3, which is unlocked, and
        // Thumb05 is index 4, which is still locked.
        View open = a.findViewById(R.id.ImageStickyThumb04), locked = a.findViewById(R.id.ImageStickyThumb05);
        ViewGroup f = (ViewGroup) open.getParent();
        assertEquals(STICKY_RESOURCES[3], res(open));
        assertEquals(R.drawable.img_key_sticky, res(locked));
        // The unlocked, new thumbnail's frame holds an extra child beside the image; the locked
        // one holds only its key image.
        assertEquals(2, f.getChildCount());
        assertEquals(1, ((ViewGroup) locked.getParent()).getChildCount());
        int n = dialogs();
        // Choosing the unlocked sticky assigns it to memo 5, clears its new flag and hides the
        // extra child.
        open.performClick();
        assertEquals(3, p.getMemoSticky(5));
        assertFalse(g.isStickyNew(3));
        assertEquals(GONE, f.getChildAt(1).getVisibility());
        // A locked sticky only opens a dialog and leaves the memo's sticky at 3.
        locked.performClick();
        assertEquals(n + 1, dialogs());
        assertEquals(3, p.getMemoSticky(5));
    }
}
