/*
 * Robolectric tests for showing and editing memo text: MainActivity's preview of a widget's memo
 * or of the app's own memo 0, the input dialog with its character counter, clear, voice input and
 * save, MemoEditActivity, and the text-size table. A data URI whose last segment is a widget id
 * selects that memo, while no data selects memo 0. Voice input is simulated by clicking the voice
 * control and feeding a recognizer result back to the activity. Saving writes AppPreferences, and
 * pausing MemoEditActivity sends its provider a change broadcast for the id.
 */
package org.garvivo.android.mochipanmemo.ui;

import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ColorUtil;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import util.AppConstants;
import util.GachaManager;

@RunWith(RobolectricTestRunner.class)
public class MemoTextTest {
  final AppPreferences p = AppPreferences.getInstance();
  final Context app = RuntimeEnvironment.getApplication();

  ActivityController<MainActivity> main(String uri) {
    Intent i = new Intent(app, MainActivity.class);
    if (uri != null) i.setData(Uri.parse(uri));
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  ActivityController<MemoEditActivity> edit(int id) {
    return Robolectric.buildActivity(MemoEditActivity.class,
        new Intent(app, MemoEditActivity.class).putExtra("extra_appwidget_id", id)).setup();
  }

  static String txt(View v) { return ((TextView) v).getText().toString(); }

  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * Converts scaled pixels to pixels with the test display metrics, matching how getTextSize
   * reports sizes.
   */
  float sp(float s) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, s, app.getResources().getDisplayMetrics());
  }

  /**
   * Clicking starts the recognizer activity; its result lists the phrases under EXTRA_RESULTS, and
   * the short idle lets the activity insert them.
   */
  static void voice(Activity a, View button, String... said) {
    button.performClick();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), RESULT_OK, new Intent()
        .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(said))));
    idle(50);
  }

  /**
   * Only a key-down is sent; the activities react to it without an up event.
   */
  static void back(Activity a) { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }

  @Test
  public void mainShowsMemoOfWidgetOrApp() {
    long t = 1700000000000L;
    // With a launch count of 0, MainActivity shows a dialog on start, which is checked below.
    p.setLaunchNum(0);
    p.setMemoContents(7, "widget memo");
    p.setMemoTextSize(7, 3);
    p.setMemoTextColorIndex(7, 2);
    p.setMemoSticky(7, 1);
    p.setMemoAlarm(7, true);
    p.setMemoAlarmTime(7, t);
    MainActivity a = main("content://memo/7").get();
    TextView memo = a.findViewById(R.id.TextPreviewMemo);
    assertEquals("widget memo", txt(memo));
    // Size index 3 maps to 22sp, the last row of the table in sizeModesSetPreviewSizeAndLines.
    assertEquals(sp(22), memo.getTextSize(), .01);
    assertEquals(ColorUtil.getColor(a, AppConstants.TEXT_COLORS[2]), memo.getCurrentTextColor());
    assertEquals(GachaManager.STICKY_RESOURCES[1],
        shadowOf(a.findViewById(R.id.ImagePreviewSticky).getBackground()).getCreatedFromResId());
    assertTrue(a.findViewById(R.id.ImagePreviewAlarm).isShown());
    // k:mm is the 24-hour hour from 1 to 24, as DateFormat renders it in the local zone.
    assertTrue(txt(a.findViewById(R.id.TextAlarmTime)).endsWith(DateFormat.format("k:mm", t).toString()));
    // The limit is 10000 characters; "widget memo" has 11, leaving 9989.
    assertEquals("9989 characters left", txt(a.findViewById(R.id.TextLimit)));
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    assertEquals(GONE, d.findViewById(R.id.LayoutNoDisplay).getVisibility());
    assertEquals(a.getString(R.string.how_to_setup_widget), txt(a.findViewById(R.id.TextHowtoSetup)));

    p.setMemoContents(0, "app memo");
    p.setHowtoSetupEnabled(false);
    p.setSuggestStampEnabled(false);
    MainActivity b = main(null).get();
    assertEquals("app memo", txt(b.findViewById(R.id.TextPreviewMemo)));
    assertFalse(b.findViewById(R.id.ImagePreviewAlarm).isShown());
    // Only the first activity's dialog has been shown, since the second launch adds none, and with
    // the setup hint disabled its row is hidden.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals(GONE, b.findViewById(R.id.LayoutHowToSetupBase).getVisibility());
  }

  @Test
  public void inputDialogCountsVoiceSavesAndPostsStatusBar() {
    p.setNotification(true);
    p.setMemoContents(0, "old");
    MainActivity a = main(null).get();
    a.findViewById(R.id.LayoutInput).performClick();
    // Idling lets the dialog finish opening before its views are read.
    idle(100);
    Dialog d = ShadowDialog.getLatestDialog();
    EditText e = d.findViewById(R.id.EditMemo);
    // The dialog starts with the saved "old", so the text becomes "oldab cd", 8 characters,
    // leaving 9992.
    e.append("ab cd");
    assertEquals("9992 characters left", txt(d.findViewById(R.id.TextLimit)));
    d.findViewById(R.id.LayoutClear).performClick();
    assertEquals("10000 characters left", txt(d.findViewById(R.id.TextLimit)));
    e.append("ab cd");
    e.setSelection(2);
    // The phrases are joined without a separator and inserted at the cursor: "ab cd" with the
    // cursor at 2 becomes "abXY cd", and the cursor moves past the insert to 4.
    voice(a, d.findViewById(R.id.LayoutVoice), "X", "Y");
    assertEquals("abXY cd", txt(e));
    assertEquals(4, e.getSelectionStart());
    d.findViewById(R.id.LayoutSave).performClick();
    assertFalse(d.isShowing());
    assertEquals("abXY cd", p.getMemoContents(0));
    assertEquals("abXY cd", txt(a.findViewById(R.id.TextPreviewMemo)));
    // With notifications enabled, saving posts the memo text as notification 0.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    assertEquals("abXY cd", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void editScreenOpensSavesAndTellsItsWidget() {
    p.setMemoContents(5, "abc");
    p.setMemoTextSize(5, 2);
    ActivityController<MemoEditActivity> c = edit(5);
    MemoEditActivity a = c.get();
    EditText e = a.findViewById(R.id.edit_memo);
    assertEquals("abc", txt(e));
    // Size index 2 maps to 12sp.
    assertEquals(sp(12), e.getTextSize(), .01);
    e.setSelection(1);
    voice(a, a.findViewById(R.id.LayoutVoice), "Z");
    assertEquals("aZbc", txt(e));
    a.findViewById(R.id.LayoutSave).performClick();
    assertEquals("aZbc", p.getMemoContents(5));
    assertEquals(a.getString(R.string.activity_edit_saved_memo), ShadowToast.getTextOfLatestToast());
    // Back after saving finishes at once, with no unsaved-change dialog.
    back(a);
    assertTrue(a.isFinishing());
    // The provider is told on pause: the first recorded broadcast is action_pref_changed for
    // MemoWidgetProvider with widget id 5.
    c.pause();
    Intent b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    assertEquals("action_pref_changed", b.getAction());
    assertEquals(MemoWidgetProvider.class.getName(), b.getComponent().getClassName());
    assertEquals(5, b.getIntExtra("appWidgetId", 0));
  }

  @Test
  public void sizeModesSetPreviewSizeAndLines() {
    ActivityController<MainActivity> c = main(null);
    TextView t = c.get().findViewById(R.id.TextPreviewMemo);
    // Each row is {text size in sp, max lines} for size index 0 to 3, and a pause and resume
    // reapplies the preference.
    int[][] m = {{17, 4}, {14, 5}, {12, 6}, {22, 3}};
    for (int i = 0; i < 4; i++) {
      p.setMemoTextSize(0, i);
      c.pause().resume();
      assertEquals(sp(m[i][0]), t.getTextSize(), .01);
      assertEquals(m[i][1], t.getMaxLines());
    }
  }

  @Test
  public void editBackAsksWhenChanged() {
    MemoEditActivity a = edit(0).get();
    ((EditText) a.findViewById(R.id.edit_memo)).setText("new");
    // An unsaved change makes back ask first: No closes the dialog and keeps the screen, while Yes
    // finishes it.
    back(a);
    Dialog d = ShadowDialog.getLatestDialog();
    d.findViewById(R.id.ButtonNo).performClick();
    assertFalse(d.isShowing() || a.isFinishing());
    back(a);
    ShadowDialog.getLatestDialog().findViewById(R.id.ButtonYes).performClick();
    assertTrue(a.isFinishing());
  }
}
