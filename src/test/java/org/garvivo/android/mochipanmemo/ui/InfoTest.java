/*
 * Robolectric tests for the info screen rows and their launch intents, the comic WebView, the live
 * wallpaper's memo drawing, the stamp-app suggestion dialog, the weekly info badge and
 * ColorUtil.getRandomIndex. Each test prepares preferences, package manager state, the WebView
 * package or the default time zone before building an activity. It then clicks views and inspects
 * the intent started next. The day helper shifts the default zone so the clock reads noon on a
 * chosen weekday, and the After method restores it.
 */
package org.garvivo.android.mochipanmemo.ui;

import static android.app.WallpaperManager.*;
import static org.garvivo.android.mochipanmemo.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import java.time.Duration;
import java.util.*;
import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.*;
import org.garvivo.android.mochipanmemo.service.LiveWallpaperService;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
  AppPreferences p = AppPreferences.getInstance();
  Context app = RuntimeEnvironment.getApplication();

  static Intent click(Activity a, int id) { return go(a, a.findViewById(id)); }

  /**
   * Clicks the view and returns the activity the click started, or null if none.
   */
  static Intent go(Activity a, View v) { v.performClick(); return shadowOf(a).getNextStartedActivity(); }

  /**
   * The current WebView package decides whether the comic row is shown: a null package hides it.
   */
  InfoActivity info(PackageInfo w) {
    ShadowWebView.setCurrentWebViewPackage(w);
    return Robolectric.buildActivity(InfoActivity.class,
        new Intent(app, InfoActivity.class).putExtra("extra_comic_badge", true)).setup().get();
  }

  MainActivity main() { return Robolectric.setupActivity(MainActivity.class); }

  @Test
  public void infoRowsOpen() {
    var a = info(new PackageInfo());
    // filterEquals compares action, data, type, component and categories but not extras.
    assertTrue(new Intent(app, InfoHowToSetupWidgetActivity.class).filterEquals(click(a, LayoutHowtoSetup)));
    assertTrue(a.findViewById(ImageBadgeComic).isShown());
    assertTrue(new Intent(app, ComicActivity.class).filterEquals(click(a, LayoutComic)));
    // Opening the comic clears its badge.
    assertFalse(a.findViewById(ImageBadgeComic).isShown());
    assertEquals("market://details?id=" + app.getPackageName(), click(a, LayoutReview).getDataString());
    assertEquals(Intent.ACTION_VIEW, click(a, LayoutPrivacyPolicy).getAction());
    var w = click(a, LayoutWallpaper);
    assertEquals(ACTION_CHANGE_LIVE_WALLPAPER, w.getAction());
    assertEquals(new ComponentName(app, LiveWallpaperService.class), w.getParcelableExtra(EXTRA_LIVE_WALLPAPER_COMPONENT));
    assertFalse(info(null).findViewById(LayoutComic).isShown());
  }

  @Test
  public void comicLoadsPageAndAsksToWait() {
    // setupActivity runs the full create-to-resume cycle, so the page is already loaded here.
    WebView w = Robolectric.setupActivity(ComicActivity.class).findViewById(WebComic);
    assertTrue(shadowOf(w).getLastLoadedUrl().contains("comic"));
    assertTrue(w.getSettings().getUserAgentString().endsWith("[" + app.getPackageName() + "]"));
    assertNull(ShadowToast.getLatestToast());
    // The waiting toast is posted with a delay: none exists right after setup, and one does after
    // a second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("しばらくお待ちください", ShadowToast.getTextOfLatestToast());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void wallpaperDrawsAppMemo() {
    p.setMainBack(17);
    p.setMemoSticky(0, 1);
    p.setMemoOpacity(0, 50);
    p.setMemoContents(0, "WWWW");
    // Building MainActivity first gives the app's own preview of memo 0, for comparison with the
    // wallpaper drawing.
    View paper = main().findViewById(ImagePreviewSticky);
    var b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    LiveWallpaperService.drawMemo(app, new Canvas(b));
    // Sampled at the centre of the 100x100 bitmap and allowed to differ by up to 3 from the
    // expected channel value.
    assertEquals(216, Color.blue(b.getPixel(50, 50)), 3);
    boolean ink = false;
    // Scans row 25 across x 10 to 89 for any pixel with green below 150, which shows the memo text
    // was drawn.
    for (int x = 10; x < 90; x++) ink |= Color.green(b.getPixel(x, 25)) < 150;
    assertTrue(ink);
    assertEquals(255, paper.getBackground().getAlpha()); // the app's preview keeps its own opacity
    // Opacity 50 appears on the preview as a view alpha of 0.5.
    assertEquals(0.5f, paper.getAlpha(), 0);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures lay the dialog out as a device does
  public void stampSuggestionOpensPromoApp() {
    p.setHowtoSetupEnabled(false);
    String pkg = "org.garvivo.android.linestampcreators";
    var c = new ComponentName(pkg, pkg + ".Main");
    var pm = shadowOf(app.getPackageManager());
    // Registering a launcher activity for the promo package makes the app treat it as installed.
    pm.addActivityIfNotPresent(c);
    pm.addIntentFilterForActivity(c, new IntentFilter(Intent.ACTION_MAIN));
    pm.getIntentFiltersForActivity(c).get(0).addCategory(Intent.CATEGORY_LAUNCHER);
    var a = main();
    assertEquals(a.getString(R.string.suggest_stamp), ((TextView) a.findViewById(TextHowtoSetup)).getText());
    Uri store = click(a, LayoutGame).getData();
    assertTrue(store.toString().contains("store/apps/developer"));
    // While the promo app is installed, the download button launches it directly.
    assertEquals(c, download(a, false).getComponent());
    // On this manufacturer, the button opens the developer store page instead, even though the app
    // is installed.
    ShadowBuild.setManufacturer("Amazon");
    assertEquals(store, download(a, false).getData());
    ShadowBuild.setManufacturer("Google");
    pm.removePackage(pkg);
    // Once uninstalled, the button opens the market page with the referrer parameter, and choosing
    // not to show again hides the setup row.
    assertEquals("market://details?id=" + pkg + "&referrer=" + ColorUtil.getReferrerParam(a), download(a, true).getDataString());
    assertFalse(a.findViewById(LayoutHowToSetupBase).isShown());
  }

  /**
   * Opens the suggestion dialog from the setup row, checks its image, sets the no-display toggle
   * and returns what the download button starts.
   */
  Intent download(MainActivity a, boolean noMore) {
    a.findViewById(LayoutHowToSetup).performClick();
    var d = ShadowDialog.getLatestDialog();
    assertTrue(a.getResources().getResourceEntryName(shadowOf(((ImageView) d.findViewById(ImageSuggestStamp))
        .getDrawable()).getCreatedFromResId()).startsWith("img_suggest_stamp_"));
    ((ToggleButton) d.findViewById(ToggleNoDisplay)).setChecked(noMore);
    // Idling lets the dialog window lay out, so the button has a real height before it is clicked.
    shadowOf(Looper.getMainLooper()).idle(); // laid out in its window
    assertTrue(d.findViewById(ButtonDownload).getHeight() > 0);
    return go(a, d.findViewById(ButtonDownload));
  }

  /**
   * Shifts the default zone so that local time is noon on the given Calendar weekday within the
   * coming week. Epoch day 0 was a Thursday, so d % 7 is 0 on Thursdays. For d % 7 = 0 and dow =
   * TUESDAY (3), (3 + 9 - 0) % 7 = 5 days ahead, which is a Tuesday, and the offset moves local
   * time to noon on that day.
   */
  static void day(int dow) { // now is noon of dow
    long now = System.currentTimeMillis(), d = now / 86400000;
    d += (dow + 9 - d % 7) % 7;
    TimeZone.setDefault(new SimpleTimeZone((int) (d * 86400000 + 43200000 - now), "X"));
  }

  static boolean badge(Activity a) { return a.findViewById(ImageBadgeInfo).isShown(); }

  @Test
  public void infoBadgeOnWednesdayUntilOpened() {
    day(Calendar.TUESDAY);
    // The badge appears on Wednesday but not on Tuesday; opening info passes the comic badge flag
    // and clears the info badge for later launches too.
    assertFalse(badge(main()));
    day(Calendar.WEDNESDAY);
    var a = main();
    assertTrue(badge(a));
    assertTrue(click(a, LayoutInfo).getBooleanExtra("extra_comic_badge", false));
    assertFalse(badge(a) || badge(main()));
  }

  @After
  public void zone() { TimeZone.setDefault(null); }

  @Test
  public void randomIndexSkipsExcluded() {
    // The second argument is an index the result avoids: with 2 and 0 only 1 remains, an index
    // outside the range leaves 0 for a single choice, and 3 with 1 never yields 1.
    assertEquals(1, ColorUtil.getRandomIndex(2, 0));
    assertEquals(0, ColorUtil.getRandomIndex(1, 5));
    for (int i = 0; i < 50; i++) assertNotEquals(1, ColorUtil.getRandomIndex(3, 1));
  }
}
