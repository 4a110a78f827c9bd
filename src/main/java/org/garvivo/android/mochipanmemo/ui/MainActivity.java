/*
 * Implements the app's main screen, which previews one memo and lets the user edit, restyle and
 * share it. The memo is either a home-screen widget's memo or, when `widgetId` is 0, a preview
 * memo tied to the status-bar notification. `onResume` reads the widget id from the launch intent
 * and then runs `refreshAll`. `refreshAll` reloads the preview from `AppPreferences`, tops up
 * gacha stars by elapsed time, and chooses the gacha button state: ready, loading a rewarded ad,
 * or ad ready. The dialogs and the two overlay panels (text colour, opacity) write their choices
 * straight into `AppPreferences` under `widgetId` and redraw the preview. `onPause` broadcasts a
 * refresh to the matching widget provider so the widget picks up those changes.
 */
package org.garvivo.android.mochipanmemo.ui;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.AlarmHelper;
import org.garvivo.android.mochipanmemo.common.AlarmScheduler;
import util.AlarmSettingDialog;
import util.AppConstants;
import util.BonusNotifier;
import util.GachaManager;
import util.NotificationPermissionUtils;
import util.WidgetRefresher;

import base.BaseActivity;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AdInitializer;
import org.garvivo.android.mochipanmemo.common.AnalyticsTracker;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ArtsDialog;
import org.garvivo.android.mochipanmemo.common.ArtsPinAppWidgetUtils;
import org.garvivo.android.mochipanmemo.common.BannerAdLoader;
import org.garvivo.android.mochipanmemo.common.BannerAdLoader3;
import org.garvivo.android.mochipanmemo.common.ColorUtil;
import org.garvivo.android.mochipanmemo.common.DelayedRunner;
import org.garvivo.android.mochipanmemo.common.RewardedAdManager;
import org.garvivo.android.mochipanmemo.common.SdkInitializer;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider2;

public class MainActivity extends BaseActivity {

    /**
     * View ids of the background swatches in the preferences dialog; position i in this array is
     * the index stored by `setMainBack` and used to index `AppConstants.TOP_BACKGROUND_RES`, so
     * order and length must stay in step with that table.
     */
    private static final int[] bgColorResIds = new int[]{
            R.id.ImageBgColor01,
            R.id.ImageBgColor02,
            R.id.ImageBgColor03,
            R.id.ImageBgColor04,
            R.id.ImageBgColor05,
            R.id.ImageBgColor06,
            R.id.ImageBgColor07,
            R.id.ImageBgColor08,
            R.id.ImageBgColor09,
            R.id.ImageBgColor10,
            R.id.ImageBgColor11,
            R.id.ImageBgColor12,
            R.id.ImageBgColor13,
            R.id.ImageBgColor14,
            R.id.ImageBgColor15,
            R.id.ImageBgColor16,
            R.id.ImageBgColor17,
            R.id.ImageBgColor18
    };

    /**
     * View ids of the menu-bar background swatches; position i is the index saved by
     * `setMainMenuButtonBack` and used with `AppConstants.BOTTOM_BACKGROUND_RES`, so both must
     * keep the same order.
     */
    private static final int[] menuButtonColorResIds = new int[]{
            R.id.ImageMenuButtonBgColor01,
            R.id.ImageMenuButtonBgColor02,
            R.id.ImageMenuButtonBgColor03,
            R.id.ImageMenuButtonBgColor04,
            R.id.ImageMenuButtonBgColor05,
            R.id.ImageMenuButtonBgColor06,
            R.id.ImageMenuButtonBgColor07
    };
    private ImageView previewStickyView = null;
    private ImageView previewCharacterView = null;
    private TextView previewMemoText = null;
    private TextView limitText = null;
    private View placeholderView = null;
    private EditText memoEdit = null;
    private int reservedValue1 = 0;
    private int reservedValue2 = 0;
    /**
     * Key under which every memo setting is read and written; 0 is used for launches without a
     * widget URI (icon, notification), which the code treats as the preview memo shown in the
     * status bar.
     */
    private int widgetId = 0;
    /**
     * Working value for the text-size dialog: loaded from preferences when the dialog opens,
     * changed by the radio buttons, and only saved when the user confirms. 0 large, 1 middle, 2
     * small, 3 extra large.
     */
    private int textSizeMode = 1;
    /**
     * `onNewIntent` does not call `setIntent`, so `getIntent()` still returns the first launch
     * intent; this flag stops `onResume` from overwriting the widget id taken from the newer
     * intent.
     */
    private boolean intentHandled = false; // onNewIntent が呼ばれたか
    /**
     * Chooses which widget provider `sendWidgetRefresh` broadcasts to; set from the `is_big` extra
     * of the launch intent.
     */
    private boolean isBigWidget = false;


    /* プレビューの透過処理 */
    private void applyOpacity(ImageView prevSticky) {
        // Opacity is stored as a percentage and converted to an alpha of 0..1; the float cast
        // comes before the division so that, for example, 80 gives 0.8 rather than integer 0.
        int opacity = AppPreferences.getInstance().getMemoOpacity(widgetId);
        prevSticky.setAlpha((float) opacity / 100);
    }

    private void applyStickyBackground(int imageNo) {
        // `imageNo` is the saved sticky index and selects the background drawable from
        // `GachaManager.STICKY_RESOURCES`; an index outside that array would throw.
        previewStickyView.setBackgroundResource(GachaManager.STICKY_RESOURCES[imageNo]);
    }

    private void applyTextColor(TextView text) {
        // The saved colour index selects a colour resource from `AppConstants.TEXT_COLORS`, which
        // `ColorUtil` resolves to an actual colour value.
        int textColorNo = AppPreferences.getInstance().getMemoTextColorIndex(widgetId);
        int color = AppConstants.TEXT_COLORS[textColorNo];
        int textColor = ColorUtil.getColor(getApplicationContext(), color);
        text.setTextColor(textColor);
    }

    /**
     * Wires the full-screen text-colour overlay: tapping the dim outer area closes it, while the
     * 20 swatches inside store the chosen index under `widgetId` and recolour the preview
     * immediately. It runs each time the panel is opened from the tools dialog, so the highlight
     * always reflects the current saved index.
     */
    private void setupTextColorControls() {
        // テキスト色パネルの表示
        findViewById(R.id.LayoutTextColor).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideTextColorPanel();
            }
        });
        // An empty listener on the inner box consumes taps so they do not reach the outer layout,
        // whose listener would close the panel.
        findViewById(R.id.LayoutTextColorInner).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        final int[] colorIds = new int[]{
                R.id.ImageColor01,
                R.id.ImageColor02,
                R.id.ImageColor03,
                R.id.ImageColor04,
                R.id.ImageColor05,
                R.id.ImageColor06,
                R.id.ImageColor07,
                R.id.ImageColor08,
                R.id.ImageColor09,
                R.id.ImageColor10,
                R.id.ImageColor11,
                R.id.ImageColor12,
                R.id.ImageColor13,
                R.id.ImageColor14,
                R.id.ImageColor15,
                R.id.ImageColor16,
                R.id.ImageColor17,
                R.id.ImageColor18,
                R.id.ImageColor19,
                R.id.ImageColor20
        };
        // Each swatch carries its array position as its tag; the click handler reads the tag back
        // as the colour index to save.
        for (int i = 0; i < colorIds.length; i++) {
            ImageView iv = findViewById(colorIds[i]);
            iv.setTag(i);
            iv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int indexVal = (Integer) v.getTag();
                    // Reads the old index before saving the new one so the previously highlighted
                    // swatch can be cleared; clearing first and highlighting second also works
                    // when the same swatch is tapped again.
                    int currentVal = AppPreferences.getInstance().getMemoTextColorIndex(widgetId);
                    ImageView currentTagView = findViewById(colorIds[currentVal]);
                    currentTagView.setBackgroundColor(Color.parseColor("#00000000"));
                    v.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    AppPreferences.getInstance().setMemoTextColorIndex(widgetId, indexVal);
                    applyTextColor(previewMemoText);
                }
            });
        }
        // Marks the swatch for the saved colour when the panel is set up, so the highlight matches
        // the preview before any tap.
        int textColor = AppPreferences.getInstance().getMemoTextColorIndex(widgetId);
        ImageView defaultView = findViewById(colorIds[textColor]);
        defaultView.setBackgroundColor(Color.parseColor("#bbbbbb"));
    }

    /**
     * Order matters: the memo preview is drawn first, then stars are topped up and saved, and only
     * after that does `loadRewardAd` read the updated star count to decide whether a rewarded ad
     * is offered. A pending reward notice is shown last.
     */
    private void refreshAll() {

        refreshMemoView();

        updateStarsByTime();

        updateKisekaeBadge();

        loadRewardAd();

        showRewardedMessage();

    }

    /**
     * Handles the special actions a launch or new intent can carry. An upgrade notice logs the
     * source and refreshes all widgets. A bonus push grants gacha stickers and characters. Any
     * other action is ignored here.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("action_upgrade_notify".equals(action)) {
            AnalyticsTracker.getInstance().logView("from_launch", "upgrade_notification");
            WidgetRefresher.refresh(this);
        } else if ("action_local_push_bouns".equals(action)) {
            // A bonus intent without the extra is treated as a single-item bonus.
            final boolean isSingle = intent.getBooleanExtra("extra_key_is_single", true);
            grantBonusStamps(isSingle);
        }
    }

    private void showOpacityPanel() {
        View view = findViewById(R.id.LayoutOpacity);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The tag mirrors the image so `MenuClickListener` can tell the button state without comparing
     * drawables; this state means a rewarded ad is loaded and a tap should show it.
     */
    private void setRewardGachaButton() {
        // showRewardAd用に画像を変更しておく
        final ImageView imageGacha = findViewById(R.id.ImageGacha);
        imageGacha.setImageResource(R.drawable.btn_reward);
        imageGacha.setTag(R.drawable.btn_reward);
    }

    private void showTextColorPanel() {
        View view = findViewById(R.id.LayoutTextColor);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Unlocks the pending bonus items in both the sticky and character collections, turns on the
     * dress-up badge and shows the bonus dialog. Both modes require exactly four pending picks and
     * do nothing otherwise. Single mode unlocks only the first pick; the other mode unlocks all
     * four.
     */
    private void grantBonusStamps(boolean isSingle) {
        final List<Integer> bonusPicks = BonusNotifier.getPendingBonusStamps();

        if (isSingle) {
            if (bonusPicks == null || bonusPicks.size() != 4) {
                return;
            }
            // Each pick index is passed to both `unlockSticky` and `unlockCharacter`, so one bonus
            // item unlocks a matching sticky and character.
            final int firstPick = bonusPicks.get(0);
            GachaManager.getInstance().unlockSticky(firstPick, true);
            GachaManager.getInstance().unlockCharacter(firstPick, true);
        } else {
            if (bonusPicks == null || bonusPicks.size() != 4) {
                return;
            }
            for (int i = 0; i < 4; i++) {
                final int pick = bonusPicks.get(i);
                GachaManager.getInstance().unlockSticky(pick, true);
                GachaManager.getInstance().unlockCharacter(pick, true);
            }
        }
        // 着せ替えバッジ更新
        AppPreferences.getInstance().setKisekaeBadge(true);

        // The dialog is built from the same list, so it shows exactly the items that were just
        // unlocked.
        showBonusDialog(bonusPicks, isSingle);
    }

    private int getOpacityPanelVisibility() {
        View view = findViewById(R.id.LayoutOpacity);
        return view.getVisibility();
    }

    private int getTextColorPanelVisibility() {
        View view = findViewById(R.id.LayoutTextColor);
        return view.getVisibility();
    }

    private void hideOpacityPanel() {
        View view = findViewById(R.id.LayoutOpacity);
        view.setVisibility(View.GONE);
    }

    private void hideTextColorPanel() {
        View view = findViewById(R.id.LayoutTextColor);
        view.setVisibility(View.GONE);
    }

    /*
     * ------------------------------------------------------------------------- gachya
     */

    private boolean isGachaFreeReady() {
        // A free star refill via rewarded ad is offered only when the player has no stars left and
        // more than 3 hours (3*60*60*1000 = 10,800,000 ms) have passed since the last rewarded
        // video; `Math.abs` keeps the check working if the device clock moved backwards.
        int gameGachaStar = AppPreferences.getInstance().getGameGachaStar();
        return gameGachaStar == 0 && Math.abs(System.currentTimeMillis() - AppPreferences.getInstance().getLastRewardVideoTime()) > 3 * 60 * 60 * 1000L;
    }

    private void openPromoApp() {
        // Without the Play Store app the generic store URL helper is used. Otherwise an installed
        // promo app is opened directly, and if it is not installed its store page is opened with a
        // referrer parameter. A missing store handler is silently ignored.
        if (!ColorUtil.isPlayStoreAvailable()) {
            ColorUtil.openStoreUrl(this);
            return;
        }
        if (ColorUtil.isPackageInstalled(this, "org.garvivo.android.linestampcreators")) {
            ColorUtil.openPackage(this, "org.garvivo.android.linestampcreators");
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=org.garvivo.android.linestampcreators&referrer=" + ColorUtil.getReferrerParam(getApplicationContext()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
            }
        }
    }

    private void openGacha() {
        Intent intent = new Intent(getApplicationContext(), GachaActivity.class);
        startActivity(intent);
    }

    private void onGachaPressed() {
        // The very first gacha tap only shows an introduction dialog and clears the flag; no star
        // is spent on that tap.
        if (AppPreferences.getInstance().isFirstGameGacha()) {
            AppPreferences.getInstance().setFirstGameGacha(false);
            showFirstGachaDialog();
        } else {
            int gameGachaStar = AppPreferences.getInstance().getGameGachaStar();
            // Zero (or a negative stored value) blocks the gacha and explains that stars are
            // lacking.
            if (gameGachaStar <= 0) {
                showNotEnoughStarDialog();
            } else {
                // One star is spent and saved before the gacha screen opens, and the star row is
                // redrawn to match.
                gameGachaStar--;
                AppPreferences.getInstance().setGameGachaStar(gameGachaStar);
                updateStars(gameGachaStar);
                openGacha();
            }
        }
    }

    private void sendWidgetRefresh() {
        // Runs on pause so the home-screen widget redraws with any changes made here. It is
        // skipped when no widget id is known, and it targets the large or normal provider
        // according to `isBigWidget`.
        if (widgetId != 0) {
            Intent updateIntent = null;
            if (isBigWidget) {
                updateIntent = new Intent(this, MemoWidgetProvider2.class);
            } else {
                updateIntent = new Intent(this, MemoWidgetProvider.class);
            }
            updateIntent.setAction("action_pref_changed");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            sendBroadcast(updateIntent);
        }
    }

    private void refreshAlarmTimeText() {
        // Builds a date pattern in the device's day/month/year order, keeping only y, M and d. For
        // order M, d, y the loop produces "MM/dd/yyyy/"; the trailing slash is then dropped, and "
        // k:mm" is appended to give "MM/dd/yyyy  k:mm".
        char[] dateFormatStr = DateFormat.getDateFormatOrder(getApplicationContext());
        int len = dateFormatStr.length;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; i++) {
            char check = dateFormatStr[i];
            String message = "";
            if ('y' == check) {
                message = "yyyy/";

            } else if ('M' == check) {
                message = "MM/";
            } else if ('d' == check) {
                message = "dd/";
            } else {
                // time skip
                continue;
            }
            sb.append(message);
        }
        // Removes only the last slash, the one added after the final date field; the separators
        // between fields stay.
        int lastIndexOfSlash = sb.lastIndexOf("/");
        if (lastIndexOfSlash != -1 && lastIndexOfSlash < sb.length()) {
            sb.deleteCharAt(lastIndexOfSlash);
        }
        sb.append("  k:mm");

        String timeSpecificFormat = sb.toString();

        // The saved alarm time in milliseconds is formatted with the pattern above and shown next
        // to the alarm icon.
        final long date = AppPreferences.getInstance().getMemoAlarmTime(widgetId);

        String timeString = (String) DateFormat.format(timeSpecificFormat, date);

        final TextView textAlarmTime = findViewById(R.id.TextAlarmTime);
        textAlarmTime.setText(timeString);

    }

    private void handleIntentSource(Intent intent) {
        if (intent == null) {
            // Without an intent there is nothing to identify a widget, so the preview memo (id 0)
            // is used.
            widgetId = 0; // アイコンやウィジェットタップ起動の可能性あり
        } else {
            isBigWidget = intent.getBooleanExtra("is_big", false);
            Uri uri = intent.getData();
            if (uri != null) {
                // Widget taps carry a URI whose trailing numeric path segment is the app-widget
                // id; `ContentUris.parseId` extracts it.
                widgetId = (int) ContentUris.parseId(uri);
            } else {
                widgetId = 0; // 単なるアイコン起動の可能性高い
            }
            if (widgetId != 0) {
                AnalyticsTracker.getInstance().logView("from_launch", "widget");
            } else {
                // For non-widget launches the action only decides which launch source is logged;
                // the widget id stays 0 in all three cases.
                final String action = intent.getAction();

                if (TextUtils.equals(action, "action_launch_notification")) {
                    AnalyticsTracker.getInstance().logView("from_launch", "notification");
                } else if (TextUtils.equals(action, "action_local_push")) {
                    AnalyticsTracker.getInstance().logView("from_launch", "local_push_fullstar");
                } else {
                    AnalyticsTracker.getInstance().logView("from_launch", "icon");
                }
            }
        }
    }

    private void updateStars(int gameGachaStar) {
        ImageView star1 = findViewById(R.id.ImageStar1);
        ImageView star2 = findViewById(R.id.ImageStar2);
        ImageView star3 = findViewById(R.id.ImageStar3);
        ImageView star4 = findViewById(R.id.ImageStar4);

        // Shows one star image per available star up to four. For 1 to 3, that many of the first
        // three are shown and the fourth is hidden by the shared line after the chain. Four or
        // more shows all four and returns early. A negative count leaves the views as they are.
        if (gameGachaStar == 0) {
            star1.setVisibility(View.GONE);
            star2.setVisibility(View.GONE);
            star3.setVisibility(View.GONE);
        } else if (gameGachaStar == 1) {
            star1.setVisibility(View.VISIBLE);
            star2.setVisibility(View.GONE);
            star3.setVisibility(View.GONE);
        } else if (gameGachaStar == 2) {
            star1.setVisibility(View.VISIBLE);
            star2.setVisibility(View.VISIBLE);
            star3.setVisibility(View.GONE);
        } else if (gameGachaStar == 3) {
            star1.setVisibility(View.VISIBLE);
            star2.setVisibility(View.VISIBLE);
            star3.setVisibility(View.VISIBLE);
        } else if (gameGachaStar >= 4) {
            star1.setVisibility(View.VISIBLE);
            star2.setVisibility(View.VISIBLE);
            star3.setVisibility(View.VISIBLE);
            star4.setVisibility(View.VISIBLE);
            return;
        } else {
            return;
        }
        star4.setVisibility(View.GONE);
    }

    private void initAds() {

        // バナー設定
        new BannerAdLoader(this).loadBanner();

        // 広告初期化
        new AdInitializer().init(this);

        // A third ad slot fills an image and a text view supplied by this layout, in addition to
        // the banner loaded above.
        final ImageView imageAd = findViewById(R.id.ImageAd);
        final TextView textAd = findViewById(R.id.TextAd);
        final BannerAdLoader3 bannerLoader3 = new BannerAdLoader3();
        bannerLoader3.loadAd(this, imageAd, textAd);
    }

    private void applyLayoutBackgrounds() {
        // メイン設定
        final int topBackground = AppPreferences.getInstance().getMainBack();
        // The saved index selects the drawable from `AppConstants.TOP_BACKGROUND_RES`, the same
        // table the preferences dialog uses when a background swatch is tapped.
        findViewById(R.id.LayoutTop).setBackgroundResource(AppConstants.TOP_BACKGROUND_RES[topBackground]);
        final int bottomBackground = AppPreferences.getInstance().getMainMenuButtonBack();
        findViewById(R.id.LayoutBottom).setBackgroundResource(AppConstants.BOTTOM_BACKGROUND_RES[bottomBackground]);
    }

    private void bindMenuClicks() {

        // One shared listener serves all six menu entries; it dispatches on the clicked view's id.
        final MenuClickListener menuListener = new MenuClickListener();

        // メニューボタン
        findViewById(R.id.LayoutInput).setOnClickListener(menuListener);
        findViewById(R.id.LayoutKisekae).setOnClickListener(menuListener);
        findViewById(R.id.LayoutTools).setOnClickListener(menuListener);
        findViewById(R.id.LayoutPinAppWidget).setOnClickListener(menuListener);
        findViewById(R.id.LayoutGame).setOnClickListener(menuListener);
        findViewById(R.id.LayoutGacha).setOnClickListener(menuListener);
    }

    private void showHowToSetupBanner() {
        TextView textHowto = findViewById(R.id.TextHowtoSetup);
        textHowto.setText(R.string.how_to_setup_widget);

        // The how-to banner and the stamp banner share one container and one click target;
        // whichever show method runs last sets the text and the click action.
        findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.VISIBLE);
        findViewById(R.id.LayoutHowToSetup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                showWidgetSuggestDialog(true);
            }
        });

    }

    private void bindSideButtons() {
        // サイドボタン
        final Calendar cal = Calendar.getInstance();
        final ImageView badgeInfo = findViewById(R.id.ImageBadgeInfo);
        badgeInfo.setVisibility(View.GONE);
        // 水曜日であれば
        if (Calendar.WEDNESDAY == cal.get(Calendar.DAY_OF_WEEK)) {
            // The info "new" badge appears only on Wednesdays, and only if the saved day-of-year
            // differs from today's, meaning it has not yet been dismissed today.
            if (AppPreferences.getInstance().getLastShowComicNewDay() != cal.get(Calendar.DAY_OF_YEAR)) {// 本日はまだ表示してないか
                // ニューバッジ出す
                badgeInfo.setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.LayoutInfo).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
                // A visible badge means this is the first open today: it is hidden, today's
                // day-of-year is saved so it stays hidden, and the info screen is told to show the
                // comic.
                if (badgeInfo.getVisibility() == View.VISIBLE) {
                    badgeInfo.setVisibility(View.GONE);
                    intent.putExtra("extra_comic_badge", true);
                    // マンガ表示日時記録
                    Calendar cal = Calendar.getInstance();
                    AppPreferences.getInstance().setLastShowComicNewDay(cal.get(Calendar.DAY_OF_YEAR));
                } else {
                    intent.putExtra("extra_comic_badge", false);
                }
                startActivity(intent);

            }
        });

        findViewById(R.id.LayoutSetting).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPreferencesDialog();
            }
        });

    }

    private void bindPreviewViews() {
        // プレビュー
        previewStickyView = findViewById(R.id.ImagePreviewSticky);
        previewCharacterView = findViewById(R.id.ImagePreviewCharacter);
        previewMemoText = findViewById(R.id.TextPreviewMemo);
        limitText = findViewById(R.id.TextLimit);
        // Tapping the preview opens the full editor for the same memo by passing the current
        // widget id.
        findViewById(R.id.LayoutPreview).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playClickSound();
                final Intent intent = new Intent(getApplicationContext(), MemoEditActivity.class);
                intent.putExtra("extra_appwidget_id", widgetId);
                startActivity(intent);
            }
        });

    }

    private void showStampSuggestBanner() {
        TextView textHowto = findViewById(R.id.TextHowtoSetup);
        textHowto.setText(R.string.suggest_stamp);

        findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.VISIBLE);
        findViewById(R.id.LayoutHowToSetup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                showStampSuggestDialog();
            }
        });
    }

    private void checkSetupBanner() {
        // At most one banner is shown: the widget how-to banner takes priority, then the stamp
        // suggestion, and the shared container is hidden when both are disabled.
        if (AppPreferences.getInstance().isHowtoSetupEnabled()) {
            showHowToSetupBanner();
        } else if (AppPreferences.getInstance().isSuggestStampEnabled()) {
            showStampSuggestBanner();
        } else {
            findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.GONE);
        }
    }

    private void initContent() {
        // The layout must be set before the helpers below, because each of them looks up views in
        // it.
        setContentView(R.layout.activity_main);

        applyLayoutBackgrounds();
        bindPreviewViews();
        bindMenuClicks();
        bindSideButtons();
        checkSetupBanner();
    }

    private void showBonusDialog(final List<Integer> bonusPicks, boolean isSingle) {
        // Read before the dialog is built so the title can tell the one-day bonus (type 1) from
        // the others; the same value is then passed to `markBonusShown`.
        final int localPushType = AppPreferences.getInstance().getLocalPushStatus();

        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view;
        if (isSingle) {
            view = mInflater.inflate(R.layout.dialog_1bouns_kisekae, null);
            ((ImageView) view.findViewById(R.id.ImageStamp01)).setImageResource(GachaManager.getInstance().getStampResource(bonusPicks.get(0)));
        } else {
            view = mInflater.inflate(R.layout.dialog_4bouns_kisekae, null);

            ((ImageView) view.findViewById(R.id.ImageStamp01)).setImageResource(GachaManager.getInstance().getStampResource(bonusPicks.get(0)));
            ((ImageView) view.findViewById(R.id.ImageStamp02)).setImageResource(GachaManager.getInstance().getStampResource(bonusPicks.get(1)));
            ((ImageView) view.findViewById(R.id.ImageStamp03)).setImageResource(GachaManager.getInstance().getStampResource(bonusPicks.get(2)));
            ((ImageView) view.findViewById(R.id.ImageStamp04)).setImageResource(GachaManager.getInstance().getStampResource(bonusPicks.get(3)));
        }
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        final TextView title = view.findViewById(R.id.TextBonusTitle);
        // Push type 1 gets the one-day bonus title; every other value gets the general bonus
        // title.
        title.setText((localPushType == 1) ? R.string.dialog_bouns_1day_title : R.string.dialog_bouns_title);
        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        view.findViewById(R.id.ButtonGacha).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onGachaPressed();
                dialog.cancel();
            }
        });
        // Outside taps cannot dismiss the dialog; it closes through its close or gacha buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The bonus is marked as shown once the dialog is displayed, not when the user closes it.
        BonusNotifier.markBonusShown(localPushType);
    }

    @SuppressLint("InflateParams")
    private void showFirstGachaDialog() {
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_gacha_first, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        // Not cancelable, so the close button is the only way out of this first-time explanation.
        dialog.setCancelable(false);
        dialog.show();

        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                playClickSound();
            }
        });
    }

    private void setGachaReadyButton() {
        final ImageView iv = findViewById(R.id.ImageGacha);
        iv.setImageResource(R.drawable.btn_gachya);
        iv.setTag(R.drawable.btn_gachya);

        final TextView textGacha = findViewById(R.id.TextGacha);
        textGacha.setText(R.string.btn_gacha);
    }

    @SuppressLint("InflateParams")
    private void showWidgetHowToDialog() {
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_how_to_set_widget, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        dialog.show();

        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                dialog.cancel();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showMemoInputDialog() {
        final String memoText;
        final TextView limitView;
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_memo_input_form, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        dialog.setCanceledOnTouchOutside(false);

        memoText = AppPreferences.getInstance().getMemoContents(widgetId);

        limitView = view.findViewById(R.id.TextLimit);
        // The counter shows the characters left out of 10000; for example, a 250-character memo
        // shows 9750.
        limitView.setText(String.format(getString(R.string.memo_limit), 10000 - memoText.length()));

        memoEdit = view.findViewById(R.id.EditMemo);
        memoEdit.setText(memoText);
        // Only `afterTextChanged` is used, to keep the remaining-character counter in step with
        // every edit, including voice insertion and clearing.
        memoEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing

            }

            @Override
            public void afterTextChanged(Editable s) {
                String memo = memoEdit.getText().toString();
                limitView.setText(String.format(getString(R.string.memo_limit), 10000 - memo.length()));
            }
        });

        // Saving writes the text under `widgetId`, closes the dialog and redraws the preview; the
        // widget itself is updated later by `sendWidgetRefresh` on pause.
        view.findViewById(R.id.LayoutSave).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playClickSound();
                String contents = memoEdit.getText().toString();

                AppPreferences.getInstance().setMemoContents(widgetId, contents);

                dialog.cancel();

                refreshMemoView();

                // The preview memo is the one shown in the status bar, so that notification is
                // refreshed when it is enabled.
                if (widgetId == 0) {// プレビュー
                    if (AppPreferences.getInstance().isNotificationEnabled()) {
                        AlarmHelper.showStatusBar(getApplicationContext());
                    }
                }
            }
        });

        view.findViewById(R.id.LayoutVoice).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playClickSound();
                try {
                    final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.memo_input_speak));
                    // Only the best recognition result is requested; `onActivityResult` handles
                    // request code 1480 and inserts it into `memoEdit`.
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

                    startActivityForResult(intent, 1480);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, getString(R.string.memo_no_input_speak), Toast.LENGTH_LONG).show();
                }
            }
        });

        view.findViewById(R.id.LayoutClear).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playClickSound();
                memoEdit.setText("");
            }
        });
        dialog.show();
        // The keyboard is requested 100 ms after `show` so the edit field is attached and can take
        // focus. The cursor is placed after the text as loaded when the dialog opened.
        DelayedRunner.postDelayed(new DelayedRunner.DelayedTask() {

            @Override
            public void run() {
                // キーボード表示
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(memoEdit, 0);
                memoEdit.setSelection(memoText.length());
            }
        }, 100L);
    }

    @SuppressLint("InflateParams")
    private void showNotEnoughStarDialog() {
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_not_enogh_star, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        dialog.show();

        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                playClickSound();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showReviewDialog() {
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_review_and_next, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        view.findViewById(R.id.ButtonReview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                dialog.cancel();
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                }
            }
        });

        view.findViewById(R.id.ButtonNext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                dialog.cancel();
                // Choosing "next" sets the flag that the tools dialog checks, so later text-size
                // taps go straight to the size picker instead of this review prompt.
                AppPreferences.getInstance().setShardedApp(true);
                showTextSizeChangeDialog();
            }
        });

        dialog.show();
    }


    /*
     * ------------------------------------------------------------------------- 報酬広告
     */

    private void loadRewardAd() {
        // Without a free refill available the normal gacha button is shown. Otherwise the button
        // shows a disabled loading state until the rewarded ad loads (rewarded button) or fails
        // (back to the normal button).
        if (!isGachaFreeReady()) {
            setGachaReadyButton();
            return;
        }

        setRewardLoadingButton();

        final RewardedAdManager.AdLoadListener adLoadListener = new RewardedAdManager.AdLoadListener() {

            @Override
            public void onAdLoaded() {
                setRewardGachaButton();
            }

            @Override
            public void onAdFailed() {
                setGachaReadyButton();
            }
        };

        // The listener changes the button image and tag, which `MenuClickListener` later reads to
        // decide between showing the ad and running the gacha.
        RewardedAdManager.getInstance().loadAd(this, adLoadListener);
    }

    private void setRewardLoadingButton() {

        final ImageView iv = findViewById(R.id.ImageGacha);
        iv.setImageResource(R.drawable.btn_reward_disable);
        iv.setTag(R.drawable.btn_reward_disable);

        final TextView textGacha = findViewById(R.id.TextGacha);
        textGacha.setText(R.string.reward_loaded);
    }

    private void showRewardedMessage() {
        // The pending reward is cleared before the dialog appears, so the thank-you message is
        // shown only once per reward.
        if (RewardedAdManager.getInstance().hasPendingReward()) {
            RewardedAdManager.getInstance().clearPendingReward();
            LayoutInflater mInflater = LayoutInflater.from(MainActivity.this);
            ArtsDialog dialog = new ArtsDialog(MainActivity.this);
            View view = mInflater.inflate(R.layout.dialog_message_1button, null);
            dialog.setDialogContent(view);

            TextView textView = view.findViewById(R.id.TextMessage);
            textView.setText(R.string.reward_rewarded_meesage);
            Button close = view.findViewById(R.id.ButtonPositive);
            close.setText(R.string.reward_dialog_close);
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    @SuppressLint("InflateParams")
    private void showPreferencesDialog() {
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_pref, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                dialog.cancel();
            }
        });

        // back color
        final ImageView[] bgViews = new ImageView[bgColorResIds.length];
        // Each swatch is tagged with its index so the shared click logic can save that index and
        // look up the background resource for it.
        for (int i = 0, size = bgColorResIds.length; i < size; i++) {
            bgViews[i] = view.findViewById(bgColorResIds[i]);
            bgViews[i].setTag(i);
            bgViews[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The old selection is read from preferences and its highlight cleared; the
                    // new index is then saved, the top layout repainted and the tapped swatch
                    // highlighted.
                    int currentVal = AppPreferences.getInstance().getMainBack();
                    // ライン削除
                    ImageView currentTagView = bgViews[currentVal];
                    currentTagView.setBackgroundColor(Color.parseColor("#00000000"));
                    int indexVal = (Integer) v.getTag();
                    AppPreferences.getInstance().setMainBack(indexVal);
                    findViewById(R.id.LayoutTop).setBackgroundResource(AppConstants.TOP_BACKGROUND_RES[indexVal]);

                    //これを選択適用
                    bgViews[indexVal].setBackgroundColor(Color.parseColor("#DDDDDD"));

                }
            });

        }
        // Highlights the currently saved background when the dialog opens.
        int bgColor = AppPreferences.getInstance().getMainBack();
        ImageView defaultView = bgViews[bgColor];
        defaultView.setBackgroundColor(Color.parseColor("#DDDDDD"));


        // menu back
        final ImageView[] menuViews = new ImageView[menuButtonColorResIds.length];
        for (int i = 0, size = menuButtonColorResIds.length; i < size; i++) {
            menuViews[i] = view.findViewById(menuButtonColorResIds[i]);
            menuViews[i].setTag(i);
            menuViews[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentVal = AppPreferences.getInstance().getMainMenuButtonBack();
                    // ライン削除
                    ImageView currentTagView = menuViews[currentVal];
                    currentTagView.setBackgroundColor(Color.parseColor("#00000000"));
                    int indexVal = (Integer) v.getTag();
                    AppPreferences.getInstance().setMainMenuButtonBack(indexVal);
                    findViewById(R.id.LayoutBottom).setBackgroundResource(AppConstants.BOTTOM_BACKGROUND_RES[indexVal]);

                    //これを選択適用
                    menuViews[indexVal].setBackgroundColor(Color.parseColor("#DDDDDD"));

                }
            });

        }
        // Highlights the saved menu-bar background; the click logic above mirrors the background
        // swatches but uses the bottom layout and its own resource table.
        int menuColor = AppPreferences.getInstance().getMainMenuButtonBack();
        ImageView defaultMenuView = menuViews[menuColor];
        defaultMenuView.setBackgroundColor(Color.parseColor("#DDDDDD"));

        final ToggleButton toggleSound = view.findViewById(R.id.ToggleSound);
        toggleSound.setChecked(AppPreferences.getInstance().isSoundEnable());
        toggleSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setSoundEnable(isChecked);
            }
        });

        final ToggleButton toggleVibration = view.findViewById(R.id.ToggleVibration);
        toggleVibration.setChecked(AppPreferences.getInstance().isVibrationEnabled());
        toggleVibration.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setVibration(isChecked);
            }
        });

        // The switch shows on only if notifications are allowed at both the system level and the
        // permission level and the saved setting is on; otherwise it is forced off without
        // changing the saved value.
        final ToggleButton toggleGachaNotification = view.findViewById(R.id.ToggleGachaNotification);

        /* 通知許可機能の考慮を入れる */
        if (!NotificationPermissionUtils.isPermissionGranted(this) || !NotificationPermissionUtils.isSystemNotificationEnabled(getApplicationContext())) {
            /* OFFにする */
            toggleGachaNotification.setChecked(false);
        } else {
            toggleGachaNotification.setChecked(AppPreferences.getInstance().isGachaNotificationEnabled());
        }

        toggleGachaNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // If notifications are disabled for the app in system settings, request code 1 is
                // used and the switch is turned back off without saving.
                if (!NotificationPermissionUtils.isSystemNotificationEnabled(getApplicationContext())) {
                    NotificationPermissionUtils.requestPermission(MainActivity.this, 1);
                    toggleGachaNotification.setChecked(false);
                    return;
                }
                // If the runtime permission is missing, request code 2 is used and the switch is
                // turned back off without saving.
                if (!NotificationPermissionUtils.isPermissionGranted(MainActivity.this)) {
                    NotificationPermissionUtils.requestPermission(MainActivity.this, 2);
                    toggleGachaNotification.setChecked(false);
                    return;
                }

                // The saved value changes only when both notification checks pass.
                AppPreferences.getInstance().setGachaNotification(isChecked);
            }
        });

        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showStampSuggestDialog() {
        final ArtsDialog dialog = new ArtsDialog(this);
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_stamp_suggest, null);

        dialog.setDialogContent(view);
        dialog.setCancelable(false);

        // The returned index selects one of the ten sample images below, so it has to lie in 0..9.
        final int randIndex = ColorUtil.getRandomIndex(10, -1);

        final int[] imageIds = new int[]{
                R.drawable.img_suggest_stamp_01,
                R.drawable.img_suggest_stamp_02,
                R.drawable.img_suggest_stamp_03,
                R.drawable.img_suggest_stamp_04,
                R.drawable.img_suggest_stamp_05,
                R.drawable.img_suggest_stamp_06,
                R.drawable.img_suggest_stamp_07,
                R.drawable.img_suggest_stamp_08,
                R.drawable.img_suggest_stamp_09,
                R.drawable.img_suggest_stamp_10
        };

        ImageView imageView = view.findViewById(R.id.ImageSuggestStamp);
        imageView.setImageResource(imageIds[randIndex]);

        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                final ToggleButton toggle = view.findViewById(R.id.ToggleNoDisplay);
                // Ticking "don't show again" disables the stamp suggestion and hides the banner
                // now; the download button does the same before opening the promo app.
                if (toggle.isChecked()) {
                    AppPreferences.getInstance().setSuggestStampEnabled(false);
                    findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.GONE);
                }
                dialog.cancel();
            }
        });

        view.findViewById(R.id.ButtonDownload).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                final ToggleButton toggle = view.findViewById(R.id.ToggleNoDisplay);
                if (toggle.isChecked()) {
                    AppPreferences.getInstance().setSuggestStampEnabled(false);
                    findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.GONE);
                }
                dialog.cancel();
                openPromoApp();
            }
        });
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showWidgetSuggestDialog(boolean showCheckBox) {
        // 表示許可関連
        final ArtsDialog dialog = new ArtsDialog(this);
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_widget_suggest, null);

        dialog.setDialogContent(view);
        dialog.setCancelable(false);

        // First-launch calls pass false, hiding the "don't show again" row and its divider; the
        // banner passes true.
        int visibility = View.VISIBLE;
        if (!showCheckBox) {
            visibility = View.GONE;
        }
        view.findViewById(R.id.LayoutNoDisplay).setVisibility(visibility);
        view.findViewById(R.id.ViewDividerForNoDisplay).setVisibility(visibility);

        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ToggleButton toggle = view.findViewById(R.id.ToggleNoDisplay);
                if (toggle.isChecked()) {
                    // Opting out disables only the how-to banner. `checkSetupBanner` will then
                    // show the stamp suggestion next time, if that is still enabled.
                    AppPreferences.getInstance().setHowtoSetupEnabled(false);
                    findViewById(R.id.LayoutHowToSetupBase).setVisibility(View.GONE);
                }
                dialog.cancel();
            }
        });
        view.findViewById(R.id.ButtonHowto).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ホーム画面に設定手順見せる
                showWidgetHowToDialog();
            }
        });
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showTextSizeDialog() {
        // Loads the saved size into the working field before the listener is attached and the
        // matching radio button is checked.
        textSizeMode = AppPreferences.getInstance().getMemoTextSize(widgetId);
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_select_text_size, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);

        final RadioGroup radioGroup = view.findViewById(R.id.RadioGroupTextSize);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            private boolean firstCallback = true; // 最初は"中"で、ダイアログ表示時に呼び出されるので除外する
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking the saved option below fires this listener once; that first call
                // updates `textSizeMode` without a click sound.
                if (firstCallback) {
                    firstCallback = false;
                } else {
                    playClickSound();
                }
                if (checkedId == R.id.RadioLarge) {
                    textSizeMode = 0;
                } else if (checkedId == R.id.RadioMiddle) {
                    textSizeMode = 1;
                } else if (checkedId == R.id.RadioSmall) {
                    textSizeMode = 2;
                } else if (checkedId == R.id.RadioXlarge) {
                    textSizeMode = 3;
                }
            }
        });
        // Checking the radio button for the saved mode fires the listener, which sets
        // `textSizeMode` back to the same value.
        if (textSizeMode == 0) {
            RadioButton radioButton = view.findViewById(R.id.RadioLarge);
            radioButton.setChecked(true);
        } else if (textSizeMode == 1) {
            RadioButton radioButton = view.findViewById(R.id.RadioMiddle);
            radioButton.setChecked(true);
        } else if (textSizeMode == 2) {
            RadioButton radioButton = view.findViewById(R.id.RadioSmall);
            radioButton.setChecked(true);
        } else if (textSizeMode == 3) {
            RadioButton radioButton = view.findViewById(R.id.RadioXlarge);
            radioButton.setChecked(true);
        }

        view.findViewById(R.id.ButtonYes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                playClickSound();
                // Only confirming saves the working mode; "no" closes the dialog and leaves the
                // stored size unchanged.
                AppPreferences.getInstance().setMemoTextSize(widgetId, textSizeMode);
                refreshMemoView();

                if (widgetId == 0) {// プレビュー
                    if (AppPreferences.getInstance().isNotificationEnabled()) {
                        AlarmHelper.showStatusBar(getApplicationContext());
                    }
                }
            }
        });
        view.findViewById(R.id.ButtonNo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                playClickSound();
            }
        });
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showTextSizeChangeDialog() {
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_text_size_change_enable, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);
        dialog.setCancelable(false);
        view.findViewById(R.id.ButtonClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                showTextSizeDialog();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showToolsDialog() {
        final LayoutInflater mInflater = LayoutInflater.from(this);
        final View view = mInflater.inflate(R.layout.dialog_memo_tools, null);
        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(view);

        // The status-bar switch applies only to the preview memo, so it is hidden when a widget
        // memo is open.
        if (widgetId != 0) {
            view.findViewById(R.id.LayoutStatusBar).setVisibility(View.GONE);
        } else {//プレビューのみステータスバー設定表示
            // ステータスバー
            final ToggleButton toggle = view.findViewById(R.id.ToggleStatusbar);
            /* 通知許可機能の考慮を入れる */
            if (!NotificationPermissionUtils.isSystemNotificationEnabled(getApplicationContext())) {
                /* OFFにする */
                toggle.setChecked(false);
            } else {
                toggle.setChecked(AppPreferences.getInstance().isNotificationEnabled());
            }
            /* 通知許可状態もチェックにかかわる */
            toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With system notifications disabled, permission is requested and the switch
                    // is turned off without saving.
                    if (!NotificationPermissionUtils.isSystemNotificationEnabled(getApplicationContext())) {
                        NotificationPermissionUtils.requestPermission(MainActivity.this, 1);
                        toggle.setChecked(false);
                        return;
                    }
                    AppPreferences.getInstance().setNotification(isChecked);
                    // The status-bar memo is shown or hidden immediately, and the choice is
                    // logged.
                    if (isChecked) {
                        AlarmHelper.showStatusBar(getApplicationContext());
                        AnalyticsTracker.getInstance().logClick("button", "statusbar_on");
                    } else {
                        AlarmHelper.hideStatusBar(getApplicationContext());
                        AnalyticsTracker.getInstance().logClick("button", "statusbar_off");
                    }
                }
            });
        }

        // アラーム
        view.findViewById(R.id.LayoutAlarm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();

                AlarmSettingDialog alarmDialog = new AlarmSettingDialog(MainActivity.this, widgetId);
                alarmDialog.show(new AlarmSettingDialog.AlarmDialogListener() {
                    @Override
                    public void onResult(boolean status) {
                        // A confirmed alarm is cancelled before it is scheduled again, so repeated
                        // edits for the same widget id replace the earlier alarm; turning it off
                        // only cancels. The preview then redraws the alarm icon and time.
                        if (status) {
                            AlarmScheduler.cancelAlarm(getApplicationContext(), widgetId);
                            AlarmScheduler.scheduleAlarm(getApplicationContext(), widgetId);
                        } else {
                            AlarmScheduler.cancelAlarm(getApplicationContext(), widgetId);
                        }
                        refreshAlarmView();
                    }

                    @Override
                    public void onCancel() {
                    }
                });

                // The tools dialog closes as soon as the alarm dialog opens; the alarm result is
                // handled by the listener above.
                dialog.cancel();
            }
        });


        // クリップボード
        view.findViewById(R.id.LayoutClipboard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();

                final String memoContents = AppPreferences.getInstance().getMemoContents(widgetId);

                // The memo text is copied as one plain-text clip, and a toast confirms the copy.
                final ClipData.Item item = new ClipData.Item(memoContents);
                final ClipData clip = new ClipData(new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}), item);

                final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), R.string.copied_clipboard, Toast.LENGTH_SHORT).show();

                dialog.cancel();
            }
        });

        // 共有
        view.findViewById(R.id.LayoutShare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                final String memoContents = AppPreferences.getInstance().getMemoContents(widgetId);
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // A missing share target is ignored, and the tools dialog closes either way.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_TEXT, memoContents);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                }
                dialog.cancel();
            }
        });

        // 文字サイズ
        view.findViewById(R.id.LayoutTextSize).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                // Until the review or "next" step has set the shared flag, the text-size option
                // shows the review prompt instead of the size picker.
                if (AppPreferences.getInstance().isShardedApp()) {
                    showTextSizeDialog();
                } else {
                    showReviewDialog();
                }
                dialog.cancel();
            }
        });

        view.findViewById(R.id.LayoutOpacity).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playClickSound();
                // The panel is wired and its values loaded before it is made visible, so it opens
                // showing the saved opacity.
                setupOpacityControls();
                showOpacityPanel();
                dialog.cancel();
            }
        });

        view.findViewById(R.id.LayoutTextColor).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playClickSound();
                // The colour panel is set up before it is shown so the highlight matches the saved
                // colour.
                setupTextColorControls();
                showTextColorPanel();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void initSdk() {
        SdkInitializer.initialize(this);
    }

    private void updateStarsByTime() {
        // Adds one star for every 5 minutes (300,000 ms) since the last launch, up to a cap of 4.
        // Leftover time is carried in `recoverTimeForStar` so partial intervals add up across
        // launches.
        final long now = System.currentTimeMillis();
        int gameGachaStar = AppPreferences.getInstance().getGameGachaStar();
        // At the cap no time is carried over, so the count does not start rising again the moment
        // a star is spent.
        if (gameGachaStar == 4) {
            AppPreferences.getInstance().setRecoverTimeForStar(0);
        } else {
            final long then = AppPreferences.getInstance().getLastLaunchTime();

            // Adds the carried remainder to the elapsed time. Example: 1 star, 120,000 ms carried,
            // 600,000 ms elapsed gives 720,000 ms, so 2 more stars (3 in total) with 120,000 ms
            // carried forward.
            final long passedTime = AppPreferences.getInstance().getRecoverTimeForStar() + Math.abs(now - then);

            // Reaching or passing 4 clamps to 4 and drops the remainder, matching the capped case
            // above.
            gameGachaStar += (int) (passedTime / (5 * 60 * 1000));
            if (gameGachaStar >= 4) {
                gameGachaStar = 4;/* Fix at 4 */
                AppPreferences.getInstance().setRecoverTimeForStar(0);
            } else {
                AppPreferences.getInstance().setRecoverTimeForStar(passedTime % (5 * 60 * 1000));
            }
            AppPreferences.getInstance().setGameGachaStar(gameGachaStar);
        }
        // The launch time is saved on every call, so the next call measures only the time since
        // this one.
        AppPreferences.getInstance().setLastLaunchTime(now);
        updateStars(gameGachaStar);
    }

    private void updateKisekaeBadge() {
        // The dress-up badge follows the saved flag, which the bonus grant sets and opening the
        // dress-up screen clears.
        if (AppPreferences.getInstance().isKisekaeBadge()) {
            findViewById(R.id.ImageBadgeKisekae).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ImageBadgeKisekae).setVisibility(View.GONE);
        }
    }

    private void setupOpacityControls() {
        // Same overlay pattern as the colour panel: the outer area closes the panel and the empty
        // inner listener keeps taps inside from closing it.
        findViewById(R.id.LayoutOpacity).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideOpacityPanel();
            }
        });
        findViewById(R.id.LayoutOpacityInner).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        final int opacity = AppPreferences.getInstance().getMemoOpacity(widgetId);
        final TextView opacityText = findViewById(R.id.TextOpacity);
        opacityText.setText(String.format(getString(R.string.opacity), opacity));
        final SeekBar seek = findViewById(R.id.SeekOpacity);
        // The seek bar's 0 maps to 30 percent opacity, so a saved 80 becomes progress 50.
        seek.setProgress(opacity - 30);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change, including the initial `setProgress` above, saves the opacity under
                // `widgetId` and reapplies it to the preview sticky.
                final int _opacity = progress + 30;
                opacityText.setText(String.format(getString(R.string.opacity), _opacity));
                AppPreferences.getInstance().setMemoOpacity(widgetId, _opacity);
                applyOpacity(previewStickyView);
            }
        });
    }

    // 表示全体更新
    private void refreshMemoView() {
        // Rebuilds the whole preview from the settings saved under `widgetId`: text, size and line
        // count, remaining characters, colour, sticky, character, alarm and opacity.
        final int memoCharacter = AppPreferences.getInstance().getMemoCharacter(widgetId);
        final int memoSticky = AppPreferences.getInstance().getMemoSticky(widgetId);
        final int memoSize = AppPreferences.getInstance().getMemoTextSize(widgetId);
        final String memoContents = AppPreferences.getInstance().getMemoContents(widgetId);
        float textSize = 12;
        int lines = 6;
        // Size modes map to sp and line count: 0 gives 17/4, 1 gives 14/5, 2 gives 12/6, and any
        // other value, including 3, gives 22/3. Larger text gets fewer lines so it fits the same
        // preview box.
        if (memoSize == 0) {
            textSize = 17;
            lines = 4;
        } else if (memoSize == 1) {
            textSize = 14;
            lines = 5;
        } else if (memoSize == 2) {
            textSize = 12;
            lines = 6;
        } else {
            textSize = 22;
            lines = 3;
        }
        previewMemoText.setText(memoContents);
        previewMemoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        previewMemoText.setLines(lines);
        // Uses the same 10000-character limit as the input dialog.
        limitText.setText(String.format(getString(R.string.memo_limit), 10000 - memoContents.length()));
        applyTextColor(previewMemoText);
        applyStickyBackground(memoSticky);
        applyCharacterBackground(memoCharacter);
        refreshAlarmView();
        applyOpacity(previewStickyView);
    }

    private void refreshAlarmView() {
        // The alarm icon and time are shown only when an alarm is set; the time text is
        // reformatted each time it becomes visible.
        if (AppPreferences.getInstance().isMemoAlarm(widgetId)) {
            findViewById(R.id.ImagePreviewAlarm).setVisibility(View.VISIBLE);
            findViewById(R.id.TextAlarmTime).setVisibility(View.VISIBLE);
            refreshAlarmTimeText();
        } else {
            findViewById(R.id.ImagePreviewAlarm).setVisibility(View.GONE);
            findViewById(R.id.TextAlarmTime).setVisibility(View.GONE);
        }
    }

    private void applyCharacterBackground(int imageNo) {
        // The saved character index selects the drawable from `GachaManager.CHARACTER_RESOURCES`.
        previewCharacterView.setBackgroundResource(GachaManager.CHARACTER_RESOURCES[imageNo]);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back first closes an open text-colour panel, then an open opacity panel, one per key
        // press; only when neither is visible does the key reach the normal handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (getTextColorPanelVisibility() == View.VISIBLE) {
                hideTextColorPanel();
                return true;
            }
            if (getOpacityPanelVisibility() == View.VISIBLE) {
                hideOpacityPanel();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Handles only the voice request started from the memo input dialog (code 1480) when it
        // succeeded.
        if ((requestCode == 1480) && (resultCode == RESULT_OK)) {
            StringBuilder builder = new StringBuilder();
            // All returned results are joined; with one result requested this is normally just the
            // best match.
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            int count = results.size();
            for (int i = 0; i < count; i++) {
                builder.append(results.get(i));
            }

            if (memoEdit != null) {
                final String currentText = memoEdit.getText().toString();
                final String voiceText = builder.toString();
                // The current text and cursor are captured now, and the insertion runs 50 ms
                // later.
                final int selectionStart = memoEdit.getSelectionStart();

                DelayedRunner.postDelayed(new DelayedRunner.DelayedTask() {

                    @Override
                    public void run() {
                        String startText = "";
                        String endText = "";
                        // The recognised text is inserted at the cursor. For "abcd" with the
                        // cursor at 2 and voice "XY", the result is "abXYcd" with the cursor at 4.
                        // With no cursor (-1) both halves stay empty, so the field becomes just
                        // the recognised text.
                        if (selectionStart != -1) {
                            startText = currentText.substring(0, selectionStart);
                            endText = currentText.substring(selectionStart, currentText.length());
                        }
                        String newText = startText + voiceText;
                        memoEdit.setText(newText + endText);
                        memoEdit.setSelection(newText.length());
                    }
                }, 50L);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before `super.onCreate` and `setContentView` for it to apply to
        // this window.
        setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(savedInstanceState);
        initContent();
        initAds();
        // A launch count of 0 marks the first launch: the widget suggestion is shown once without
        // the opt-out row, and the count is set to 1 so it is not shown again.
        if (AppPreferences.getInstance().getLaunchNum() == 0) {
            showWidgetSuggestDialog(false);
            AppPreferences.getInstance().setLaunchNum(1);
        }
        initSdk();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Special actions on the first intent are handled here; the widget id is read later in
        // `onResume`.
        handleLaunchIntent(getIntent());

        NotificationPermissionUtils.checkPermission(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The widget id and launch source are taken from the new intent here, and the flag stops
        // `onResume` from reading the older `getIntent()`.
        handleIntentSource(intent);
        handleLaunchIntent(intent);

        intentHandled = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasting on pause lets the widget redraw once the user leaves this screen after
        // editing.
        sendWidgetRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a newer intent from `onNewIntent`, the widget id comes from the launch intent
        // before anything is drawn.
        if (!intentHandled) {
            handleIntentSource(getIntent());
        }

        // Runs on every resume, so changes made in editor, dress-up or gacha screens show in the
        // preview and star row when the user returns.
        refreshAll();

        // Keeps the status-bar memo in step with the preview memo's saved state.
        AlarmHelper.refreshStatusBar(getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Handles the six bottom-menu entries, telling them apart by view id. The gacha entry uses the
     * button's tag, set by `loadRewardAd` and its listener, to pick one of three behaviours.
     */
    private class MenuClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            int layoutId = v.getId();
            if (layoutId == R.id.LayoutInput) {
                playClickSound();
                showMemoInputDialog();
            } else if (layoutId == R.id.LayoutKisekae) {
                playClickSound();

                View badge = findViewById(R.id.ImageBadgeKisekae);
                if (badge.getVisibility() == View.VISIBLE) {
                    badge.setVisibility(View.GONE);
                    AppPreferences.getInstance().setKisekaeBadge(false);
                }

                final Intent intent = new Intent(getApplicationContext(), MemoKisekaeActivity.class);
                intent.putExtra("extra_appwidget_id", widgetId);
                startActivity(intent);
            } else if (layoutId == R.id.LayoutGacha) {
                playClickSound();
                AnalyticsTracker.getInstance().logClick("button", "gacha");
                // The tag holds the drawable id last set on the button; with no tag it counts as
                // 0, which falls through to the normal gacha.
                final Object tag = findViewById(R.id.ImageGacha).getTag();
                int resId = 0;
                if (tag != null) {
                    resId = (int) (tag);
                }
                // In the ad-ready state the rewarded ad is shown; earning the reward refills the
                // stars to 4 and records the time, which restarts the 3-hour wait in
                // `isGachaFreeReady`.
                if (resId == R.drawable.btn_reward) {
                    /* 広告視聴ボタン処理 */
                    RewardedAdManager.getInstance().showAd(MainActivity.this, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            RewardedAdManager.getInstance().onRewardGranted();
                            AppPreferences.getInstance().setGameGachaStar(4);
                            AppPreferences.getInstance().setLastRewardVideoTime(System.currentTimeMillis());
                        }
                    });
                    return;
                } else if (resId == R.drawable.btn_reward_disable) {
                    return;
                }
                onGachaPressed();

            } else if (layoutId == R.id.LayoutTools) {
                playClickSound();
                AnalyticsTracker.getInstance().logClick("button", "tools");
                showToolsDialog();
            } else if (layoutId == R.id.LayoutGame) {
                playClickSound();
                AnalyticsTracker.getInstance().logClick("button", "game");
                ColorUtil.openStoreUrl(MainActivity.this);
            } else if (layoutId == R.id.LayoutPinAppWidget) {
                playClickSound();
                ArtsPinAppWidgetUtils.showPinWidgetDialog(MainActivity.this);
            }
        }

    }
}
