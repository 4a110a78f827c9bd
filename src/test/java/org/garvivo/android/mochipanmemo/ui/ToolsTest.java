/*
 * Drives MainActivity under Robolectric through its tools, input and settings dialogs, and checks
 * what each action leaves in AppPreferences, in the layout, and in the shadowed notification,
 * alarm, clipboard and activity-launch services. Each test seeds preferences before calling start,
 * so the activity sees those values when it is set up. The dialog helpers click a view and return
 * ShadowDialog's latest dialog, so chains such as tool(...) assume each click opens a new dialog.
 * Alarm tests find the pending broadcast aimed at a MemoAlarm class, deliver it by hand, then idle
 * the main looper so the receiver finishes before the assertions run.
 */
package org.garvivo.android.mochipanmemo.ui;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.*;
import android.widget.*;
import java.util.Calendar;
import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    Application app = RuntimeEnvironment.getApplication();
    AppPreferences p = AppPreferences.getInstance();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    AlarmManager am = app.getSystemService(AlarmManager.class);
    ActivityController<MainActivity> c;
    MainActivity a;

    /**
     * An id of 0 leaves the intent without data; any other id appends it to MEMO_URI (7 gives
     * MEMO_URI followed by "/7"), which opens that memo.
     */
    void start(int id) {
        p.setLaunchNum(1);
        Intent i = new Intent(app, MainActivity.class);
        if (id != 0) i.setData(ContentUris.withAppendedId(MemoWidgetProvider.MEMO_URI, id));
        // setup() runs create, start and resume and makes the activity visible, so its views can
        // be clicked at once.
        c = Robolectric.buildActivity(MainActivity.class, i).setup();
        a = c.get();
    }

    /**
     * If the click opens no dialog, this returns whichever dialog was shown last, so a wrong id
     * can still pass silently.
     */
    Dialog menu(int id) { a.findViewById(id).performClick(); return last(); }
    static Dialog last() { return ShadowDialog.getLatestDialog(); }
    /**
     * Opens the tools menu, clicks one entry in it, and returns the dialog that entry opens.
     */
    Dialog tool(int id) { return click(menu(R.id.LayoutTools), id); }
    <T extends View> T f(int id) { return a.findViewById(id); }
    <T extends View> T v(Dialog d, int id) { return d.findViewById(id); }
    static Dialog click(Dialog d, int id) { d.findViewById(id).performClick(); return last(); }
    /**
     * Throws NullPointerException when the notification carries no EXTRA_TEXT.
     */
    static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }
    /**
     * A null tag with id 0 matches a notification posted without a tag.
     */
    Notification n(String tag, int id) { return shadowOf(nm).getNotification(tag, id); }
    /**
     * Works only when the background is a plain ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    static int bg(View v) { return ((ColorDrawable) v.getBackground()).getColor(); }
    /**
     * Sends only ACTION_DOWN and asserts that the activity consumed it.
     */
    void back() { assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))); }

    /**
     * Returns the first scheduled alarm whose saved intent targets a class named with "MemoAlarm",
     * or null when none is scheduled; tests use the null to check cancellation.
     */
    ScheduledAlarm alarm() {
        for (ScheduledAlarm al : shadowOf(am).getScheduledAlarms())
            if (shadowOf(al.operation).getSavedIntent().getComponent().getClassName().contains("MemoAlarm")) return al;
        return null;
    }

    /**
     * Delivers the saved intent directly rather than advancing the clock. Throws
     * NullPointerException when no memo alarm is scheduled.
     */
    ScheduledAlarm fire() {
        ScheduledAlarm al = alarm();
        app.sendBroadcast(shadowOf(al.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return al;
    }

    @Test
    public void statusBarMemo() {
        p.setMemoContents(0, "milk");
        start(0);
        ToggleButton t = v(menu(R.id.LayoutTools), R.id.ToggleStatusbar);
        t.performClick();
        // The status-bar memo is posted with no tag and id 0.
        Notification n = n(null, 0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("milk", text(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("action_launch_notification", open.getAction());
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        Dialog in = menu(R.id.LayoutInput);
        ((EditText) v(in, R.id.EditMemo)).setText("eggs");
        // Saving the input re-posts the ongoing notification with the new text.
        click(in, R.id.LayoutSave);
        assertEquals("eggs", text(n(null, 0)));
        t.performClick();
        assertEquals(0, shadowOf(nm).size());
        // Setting the flag only in preferences is enough: a pause and resume posts the
        // notification again.
        p.setNotification(true);
        c.pause().resume();
        assertEquals("eggs", text(n(null, 0)));
    }

    @Test
    public void memoAlarm() {
        p.setMemoContents(7, "dentist");
        p.setVibration(true);
        start(7);
        Dialog d = menu(R.id.LayoutTools);
        // For memo 7 the tools dialog hides the status-bar row.
        assertEquals(GONE, v(d, R.id.LayoutStatusBar).getVisibility());
        d = click(d, R.id.LayoutAlarm);
        ((ToggleButton) v(d, R.id.ToggleAlarm)).setChecked(true);
        ((ToggleButton) v(d, R.id.ToggleAlarmSound)).setChecked(false);
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so 4 is May; adding a year keeps the moment in the
        // future.
        cal.set(cal.get(Calendar.YEAR) + 1, 4, 6, 8, 30, 0);
        // Milliseconds are cleared so the expected time matches one picked only to the minute.
        cal.set(Calendar.MILLISECOND, 0);
        ((DatePicker) v(d, R.id.DatePickerAlarm)).updateDate(cal.get(Calendar.YEAR), 4, 6);
        TimePicker tp = v(d, R.id.TimePickerAlarm);
        tp.setHour(8);
        tp.setMinute(30);
        click(d, R.id.ButtonYes);
        assertFalse(p.isMemoAlarmSound(7));
        assertEquals(VISIBLE, f(R.id.ImagePreviewAlarm).getVisibility());
        // The hour is not zero-padded, so the text ends in " 8:30".
        assertTrue(((TextView) f(R.id.TextAlarmTime)).getText().toString().endsWith(" 8:30"));
        assertEquals(cal.getTimeInMillis(), fire().getTriggerAtMs());
        Notification n = n("memo_alarm", 7);
        assertEquals("dentist", text(n));
        NotificationChannel ch = nm.getNotificationChannel(n.getChannelId());
        // With the sound toggle off the channel has no sound, and the vibration preference makes
        // it vibrate.
        assertNull(ch.getSound());
        assertTrue(ch.shouldVibrate());
        // Firing the alarm clears memo 7's alarm flag.
        assertFalse(p.isMemoAlarm(7));
        d = tool(R.id.LayoutAlarm);
        ((ToggleButton) v(d, R.id.ToggleAlarm)).setChecked(false);
        click(d, R.id.ButtonYes);
        assertNull(alarm());
        assertEquals(GONE, f(R.id.ImagePreviewAlarm).getVisibility());
    }

    @Test
    public void alarmRearmAndSoundChannel() {
        // One hour ahead, so a rearmed alarm lies in the future.
        long at = System.currentTimeMillis() + 3_600_000L;
        p.setMemoAlarmTime(0, at);
        p.setMemoAlarm(0, false);
        // Rerunning application startup rearms alarms from preferences; with the flag off, nothing
        // is scheduled.
        app.onCreate();
        assertNull(alarm());
        p.setMemoAlarm(0, true);
        p.setMemoAlarmSound(0, true);
        p.setVibration(false);
        app.onCreate();
        // With the flag on, the stored time is scheduled unchanged.
        assertEquals(at, fire().getTriggerAtMs());
        Notification n = n("memo_alarm", 0);
        NotificationChannel ch = nm.getNotificationChannel(n.getChannelId());
        assertNotNull(ch.getSound());
        assertFalse(ch.shouldVibrate());
        assertFalse(p.isMemoAlarm(0));
    }

    @Test
    public void clipboardAndShare() {
        p.setMemoContents(0, "buy rice");
        start(0);
        tool(R.id.LayoutClipboard);
        assertEquals("buy rice", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.copied_clipboard), ShadowToast.getTextOfLatestToast());
        tool(R.id.LayoutShare);
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals("buy rice", s.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void textSize() {
        p.setShardedApp(false);
        start(0);
        // With setShardedApp(false), the text-size entry first shows a dialog with ButtonReview,
        // which opens the market details page for this package.
        click(tool(R.id.LayoutTextSize), R.id.ButtonReview);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        // ButtonNext leads to another dialog, whose ButtonClose leads to the text-size choices.
        click(tool(R.id.LayoutTextSize), R.id.ButtonNext);
        Dialog d = click(last(), R.id.ButtonClose);
        assertEquals(0xff333333, ((RadioButton) v(d, R.id.RadioXlarge)).getCurrentTextColor()); // dark on the white panel
        ((RadioButton) v(d, R.id.RadioXlarge)).performClick();
        click(d, R.id.ButtonYes);
        // RadioXlarge is stored as 3, and the preview uses 22sp for it.
        assertEquals(3, p.getMemoTextSize(0));
        TextView memo = f(R.id.TextPreviewMemo);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, a.getResources().getDisplayMetrics()), memo.getTextSize(), 0.01);
        d = tool(R.id.LayoutTextSize);
        ((RadioButton) v(d, R.id.RadioSmall)).performClick();
        // ButtonNo discards the radio choice, so the size stays 3.
        click(d, R.id.ButtonNo);
        assertEquals(3, p.getMemoTextSize(0));
    }

    @Test
    public void opacityPanel() {
        p.setMemoOpacity(0, 80);
        start(0);
        tool(R.id.LayoutOpacity);
        View panel = f(R.id.LayoutOpacity);
        SeekBar s = f(R.id.SeekOpacity);
        TextView t = f(R.id.TextOpacity);
        assertEquals(VISIBLE, panel.getVisibility());
        // A stored 80 shows as progress 50, and progress 0 as 30%; this fits progress = opacity −
        // 30.
        assertEquals(50, s.getProgress());
        s.setProgress(0);
        assertEquals("Opacity 30%", t.getText().toString());
        assertEquals(30, p.getMemoOpacity(0));
        // The preview alpha is the opacity over 100: 30 gives 0.3.
        assertEquals(0.3f, f(R.id.ImagePreviewSticky).getAlpha(), 1e-3);
        s.setProgress(s.getMax());
        assertEquals(100, p.getMemoOpacity(0));
        back();
        assertEquals(GONE, panel.getVisibility());
    }

    @Test
    public void textColorPanel() {
        p.setMemoTextColorIndex(0, 3);
        start(0);
        tool(R.id.LayoutTextColor);
        ViewGroup grid = f(R.id.LayoutTextColorInner);
        assertEquals(0xFFBBBBBB, bg(grid.getChildAt(3)));
        // Child 19 stores index 19 and takes text_color_20, so color resource names count from
        // one.
        grid.getChildAt(19).performClick();
        assertEquals(19, p.getMemoTextColorIndex(0));
        assertEquals(a.getColor(R.color.text_color_20), ((TextView) f(R.id.TextPreviewMemo)).getCurrentTextColor());
        back();
        assertEquals(GONE, f(R.id.LayoutTextColor).getVisibility());
    }

    @Test
    public void settingsDialog() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        p.setGachaNotification(true);
        p.setSoundEnable(true);
        p.setVibration(false);
        start(0);
        Dialog d = menu(R.id.LayoutSetting);
        assertEquals(0xFFDDDDDD, bg(v(d, R.id.ImageBgColor06)));
        // ImageBgColor18 stores 17: view and resource names count from one, stored indices from
        // zero.
        click(d, R.id.ImageBgColor18);
        assertEquals(17, p.getMainBack());
        assertEquals(a.getColor(R.color.top_back_18), bg(f(R.id.LayoutTop)));
        click(d, R.id.ImageMenuButtonBgColor07);
        assertEquals(6, p.getMainMenuButtonBack());
        assertEquals(a.getColor(R.color.bottom_back_07), bg(f(R.id.LayoutBottom)));
        // Each toggle flips its seeded value: sound goes from true to false, vibration from false
        // to true.
        click(d, R.id.ToggleSound);
        click(d, R.id.ToggleVibration);
        ToggleButton g = v(d, R.id.ToggleGachaNotification);
        assertTrue(g.isChecked());
        g.performClick();
        assertFalse(p.isSoundEnable());
        assertTrue(p.isVibrationEnabled());
        assertFalse(p.isGachaNotificationEnabled());
    }

    @Test
    public void togglesAskPermission() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // The permission is granted but notifications are off, so the toggles stay unchecked and
        // the app opens its notification settings instead.
        shadowOf(nm).setNotificationsEnabled(false);
        start(0);
        ToggleButton t = v(menu(R.id.LayoutTools), R.id.ToggleStatusbar);
        t.performClick();
        assertFalse(t.isChecked() || p.isNotificationEnabled());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        ToggleButton g = v(menu(R.id.LayoutSetting), R.id.ToggleGachaNotification);
        assertFalse(g.isChecked());
        g.performClick();
        assertFalse(g.isChecked());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        // With notifications on but the permission denied, the toggle requests POST_NOTIFICATIONS
        // and stays unchecked.
        g.performClick();
        assertFalse(g.isChecked());
        assertEquals(POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
