/*
 * Lets the user choose a note background ("sticky") and a character image for one memo from two
 * grids of thumbnails, keyed by the widget id passed in the launching intent. onCreate reads that
 * id, then initUi builds the screen: background art from AppPreferences, the truncated completion
 * rate from GachaManager, then the thumbnail grids. Each click on an unlocked thumbnail moves the
 * focus highlight, refreshes the preview, saves the index in AppPreferences under the widget id
 * and clears any "new" flag and badge. The two selected-index fields are shared by every click
 * handler, and onPause broadcasts to MemoWidgetProvider so the widget redraws with the stored
 * choices.
 */
package org.garvivo.android.mochipanmemo.ui;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import util.AlarmHelper;
import util.AppConstants;
import util.GachaManager;

import base.BaseActivity;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ArtsDialog;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;

/**
 * Inherits playClickSound from BaseActivity; every click handler here calls it before acting.
 */
public class MemoKisekaeActivity extends BaseActivity {
    /**
     * Thumbnail view ids in item order: a position in this array is the sticky index passed to
     * GachaManager, saved in AppPreferences and used with STICKY_RESOURCES, so reordering entries
     * changes which item each thumbnail shows and saves.
     */
    private static final int[] stickyThumbIds = {R.id.ImageStickyThumb01,R.id.ImageStickyThumb02,R.id.ImageStickyThumb03,R.id.ImageStickyThumb04,R.id.ImageStickyThumb05,R.id.ImageStickyThumb06,R.id.ImageStickyThumb07,R.id.ImageStickyThumb08,R.id.ImageStickyThumb09,R.id.ImageStickyThumb10,R.id.ImageStickyThumb11,R.id.ImageStickyThumb12,R.id.ImageStickyThumb13,R.id.ImageStickyThumb14,R.id.ImageStickyThumb15,R.id.ImageStickyThumb16,R.id.ImageStickyThumb17,R.id.ImageStickyThumb18,R.id.ImageStickyThumb19,R.id.ImageStickyThumb20,R.id.ImageStickyThumb21,R.id.ImageStickyThumb22,R.id.ImageStickyThumb23,R.id.ImageStickyThumb24,R.id.ImageStickyThumb25,R.id.ImageStickyThumb26,R.id.ImageStickyThumb27,R.id.ImageStickyThumb28,R.id.ImageStickyThumb29,R.id.ImageStickyThumb30,R.id.ImageStickyThumb31,R.id.ImageStickyThumb32,R.id.ImageStickyThumb33,R.id.ImageStickyThumb34,R.id.ImageStickyThumb35,R.id.ImageStickyThumb36,R.id.ImageStickyThumb37,R.id.ImageStickyThumb38,R.id.ImageStickyThumb39,R.id.ImageStickyThumb40,R.id.ImageStickyThumb41,R.id.ImageStickyThumb42,R.id.ImageStickyThumb43,R.id.ImageStickyThumb44,R.id.ImageStickyThumb45,R.id.ImageStickyThumb46,R.id.ImageStickyThumb47,R.id.ImageStickyThumb48,R.id.ImageStickyThumb49,R.id.ImageStickyThumb50,R.id.ImageStickyThumb51,R.id.ImageStickyThumb52,R.id.ImageStickyThumb53,R.id.ImageStickyThumb54,R.id.ImageStickyThumb55,R.id.ImageStickyThumb56,R.id.ImageStickyThumb57,R.id.ImageStickyThumb58,R.id.ImageStickyThumb59,R.id.ImageStickyThumb60,R.id.ImageStickyThumb61,R.id.ImageStickyThumb62,R.id.ImageStickyThumb63,R.id.ImageStickyThumb64,R.id.ImageStickyThumb65,R.id.ImageStickyThumb66,R.id.ImageStickyThumb67,R.id.ImageStickyThumb68,R.id.ImageStickyThumb69,R.id.ImageStickyThumb70,R.id.ImageStickyThumb71,R.id.ImageStickyThumb72,R.id.ImageStickyThumb73,R.id.ImageStickyThumb74,R.id.ImageStickyThumb75,R.id.ImageStickyThumb76,R.id.ImageStickyThumb77,R.id.ImageStickyThumb78,R.id.ImageStickyThumb79,R.id.ImageStickyThumb80,R.id.ImageStickyThumb81,R.id.ImageStickyThumb82,R.id.ImageStickyThumb83,R.id.ImageStickyThumb84,R.id.ImageStickyThumb85,R.id.ImageStickyThumb86,R.id.ImageStickyThumb87,R.id.ImageStickyThumb88,R.id.ImageStickyThumb89,R.id.ImageStickyThumb90,R.id.ImageStickyThumb91,R.id.ImageStickyThumb92,R.id.ImageStickyThumb93,R.id.ImageStickyThumb94,R.id.ImageStickyThumb95,R.id.ImageStickyThumb96,R.id.ImageStickyThumb97,R.id.ImageStickyThumb98,R.id.ImageStickyThumb99,R.id.ImageStickyThumb100,R.id.ImageStickyThumb101,R.id.ImageStickyThumb102,R.id.ImageStickyThumb103,R.id.ImageStickyThumb104,R.id.ImageStickyThumb105,R.id.ImageStickyThumb106,R.id.ImageStickyThumb107,R.id.ImageStickyThumb108,R.id.ImageStickyThumb109,R.id.ImageStickyThumb110,R.id.ImageStickyThumb111,R.id.ImageStickyThumb112,R.id.ImageStickyThumb113,R.id.ImageStickyThumb114,R.id.ImageStickyThumb115,R.id.ImageStickyThumb116,R.id.ImageStickyThumb117,R.id.ImageStickyThumb118,R.id.ImageStickyThumb119,R.id.ImageStickyThumb120,R.id.ImageStickyThumb121,R.id.ImageStickyThumb122,R.id.ImageStickyThumb123,R.id.ImageStickyThumb124,R.id.ImageStickyThumb125,R.id.ImageStickyThumb126,R.id.ImageStickyThumb127,R.id.ImageStickyThumb128,R.id.ImageStickyThumb129,R.id.ImageStickyThumb130};
    /**
     * Same scheme for characters: the position in this array is the character index used with
     * GachaManager, AppPreferences and CHARACTER_RESOURCES.
     */
    private static final int[] characterThumbIds = {R.id.ImageCharacterThumb01,R.id.ImageCharacterThumb02,R.id.ImageCharacterThumb03,R.id.ImageCharacterThumb04,R.id.ImageCharacterThumb05,R.id.ImageCharacterThumb06,R.id.ImageCharacterThumb07,R.id.ImageCharacterThumb08,R.id.ImageCharacterThumb09,R.id.ImageCharacterThumb10,R.id.ImageCharacterThumb11,R.id.ImageCharacterThumb12,R.id.ImageCharacterThumb13,R.id.ImageCharacterThumb14,R.id.ImageCharacterThumb15,R.id.ImageCharacterThumb16,R.id.ImageCharacterThumb17,R.id.ImageCharacterThumb18,R.id.ImageCharacterThumb19,R.id.ImageCharacterThumb20,R.id.ImageCharacterThumb21,R.id.ImageCharacterThumb22,R.id.ImageCharacterThumb23,R.id.ImageCharacterThumb24,R.id.ImageCharacterThumb25,R.id.ImageCharacterThumb26,R.id.ImageCharacterThumb27,R.id.ImageCharacterThumb28,R.id.ImageCharacterThumb29,R.id.ImageCharacterThumb30,R.id.ImageCharacterThumb31,R.id.ImageCharacterThumb32,R.id.ImageCharacterThumb33,R.id.ImageCharacterThumb34,R.id.ImageCharacterThumb35,R.id.ImageCharacterThumb36,R.id.ImageCharacterThumb37,R.id.ImageCharacterThumb38,R.id.ImageCharacterThumb39,R.id.ImageCharacterThumb40,R.id.ImageCharacterThumb41,R.id.ImageCharacterThumb42,R.id.ImageCharacterThumb43,R.id.ImageCharacterThumb44,R.id.ImageCharacterThumb45,R.id.ImageCharacterThumb46,R.id.ImageCharacterThumb47,R.id.ImageCharacterThumb48,R.id.ImageCharacterThumb49,R.id.ImageCharacterThumb50,R.id.ImageCharacterThumb51,R.id.ImageCharacterThumb52,R.id.ImageCharacterThumb53,R.id.ImageCharacterThumb54,R.id.ImageCharacterThumb55,R.id.ImageCharacterThumb56,R.id.ImageCharacterThumb57,R.id.ImageCharacterThumb58,R.id.ImageCharacterThumb59,R.id.ImageCharacterThumb60,R.id.ImageCharacterThumb61,R.id.ImageCharacterThumb62,R.id.ImageCharacterThumb63,R.id.ImageCharacterThumb64,R.id.ImageCharacterThumb65,R.id.ImageCharacterThumb66,R.id.ImageCharacterThumb67,R.id.ImageCharacterThumb68,R.id.ImageCharacterThumb69,R.id.ImageCharacterThumb70,R.id.ImageCharacterThumb71,R.id.ImageCharacterThumb72,R.id.ImageCharacterThumb73,R.id.ImageCharacterThumb74,R.id.ImageCharacterThumb75,R.id.ImageCharacterThumb76,R.id.ImageCharacterThumb77,R.id.ImageCharacterThumb78,R.id.ImageCharacterThumb79,R.id.ImageCharacterThumb80,R.id.ImageCharacterThumb81,R.id.ImageCharacterThumb82,R.id.ImageCharacterThumb83,R.id.ImageCharacterThumb84,R.id.ImageCharacterThumb85,R.id.ImageCharacterThumb86,R.id.ImageCharacterThumb87,R.id.ImageCharacterThumb88,R.id.ImageCharacterThumb89,R.id.ImageCharacterThumb90,R.id.ImageCharacterThumb91,R.id.ImageCharacterThumb92,R.id.ImageCharacterThumb93,R.id.ImageCharacterThumb94,R.id.ImageCharacterThumb95,R.id.ImageCharacterThumb96,R.id.ImageCharacterThumb97,R.id.ImageCharacterThumb98,R.id.ImageCharacterThumb99,R.id.ImageCharacterThumb100,R.id.ImageCharacterThumb101,R.id.ImageCharacterThumb102,R.id.ImageCharacterThumb103,R.id.ImageCharacterThumb104,R.id.ImageCharacterThumb105,R.id.ImageCharacterThumb106,R.id.ImageCharacterThumb107,R.id.ImageCharacterThumb108,R.id.ImageCharacterThumb109,R.id.ImageCharacterThumb110,R.id.ImageCharacterThumb111,R.id.ImageCharacterThumb112,R.id.ImageCharacterThumb113,R.id.ImageCharacterThumb114,R.id.ImageCharacterThumb115,R.id.ImageCharacterThumb116,R.id.ImageCharacterThumb117,R.id.ImageCharacterThumb118,R.id.ImageCharacterThumb119,R.id.ImageCharacterThumb120,R.id.ImageCharacterThumb121,R.id.ImageCharacterThumb122,R.id.ImageCharacterThumb123,R.id.ImageCharacterThumb124,R.id.ImageCharacterThumb125,R.id.ImageCharacterThumb126,R.id.ImageCharacterThumb127,R.id.ImageCharacterThumb128,R.id.ImageCharacterThumb129,R.id.ImageCharacterThumb130,R.id.ImageCharacterThumb131,R.id.ImageCharacterThumb132,R.id.ImageCharacterThumb133,R.id.ImageCharacterThumb134,R.id.ImageCharacterThumb135,R.id.ImageCharacterThumb136,R.id.ImageCharacterThumb137,R.id.ImageCharacterThumb138,R.id.ImageCharacterThumb139,R.id.ImageCharacterThumb140,R.id.ImageCharacterThumb141,R.id.ImageCharacterThumb142,R.id.ImageCharacterThumb143,R.id.ImageCharacterThumb144,R.id.ImageCharacterThumb145,R.id.ImageCharacterThumb146,R.id.ImageCharacterThumb147,R.id.ImageCharacterThumb148,R.id.ImageCharacterThumb149,R.id.ImageCharacterThumb150,R.id.ImageCharacterThumb151,R.id.ImageCharacterThumb152,R.id.ImageCharacterThumb153,R.id.ImageCharacterThumb154,R.id.ImageCharacterThumb155,R.id.ImageCharacterThumb156,R.id.ImageCharacterThumb157,R.id.ImageCharacterThumb158,R.id.ImageCharacterThumb159,R.id.ImageCharacterThumb160,R.id.ImageCharacterThumb161,R.id.ImageCharacterThumb162,R.id.ImageCharacterThumb163,R.id.ImageCharacterThumb164,R.id.ImageCharacterThumb165,R.id.ImageCharacterThumb166,R.id.ImageCharacterThumb167,R.id.ImageCharacterThumb168,R.id.ImageCharacterThumb169,R.id.ImageCharacterThumb170,R.id.ImageCharacterThumb171,R.id.ImageCharacterThumb172,R.id.ImageCharacterThumb173,R.id.ImageCharacterThumb174,R.id.ImageCharacterThumb175,R.id.ImageCharacterThumb176,R.id.ImageCharacterThumb177,R.id.ImageCharacterThumb178,R.id.ImageCharacterThumb179,R.id.ImageCharacterThumb180,R.id.ImageCharacterThumb181,R.id.ImageCharacterThumb182,R.id.ImageCharacterThumb183,R.id.ImageCharacterThumb184,R.id.ImageCharacterThumb185,R.id.ImageCharacterThumb186,R.id.ImageCharacterThumb187,R.id.ImageCharacterThumb188,R.id.ImageCharacterThumb189,R.id.ImageCharacterThumb190,R.id.ImageCharacterThumb191,R.id.ImageCharacterThumb192,R.id.ImageCharacterThumb193,R.id.ImageCharacterThumb194,R.id.ImageCharacterThumb195,R.id.ImageCharacterThumb196,R.id.ImageCharacterThumb197,R.id.ImageCharacterThumb198,R.id.ImageCharacterThumb199,R.id.ImageCharacterThumb200,R.id.ImageCharacterThumb201,R.id.ImageCharacterThumb202,R.id.ImageCharacterThumb203,R.id.ImageCharacterThumb204,R.id.ImageCharacterThumb205,R.id.ImageCharacterThumb206,R.id.ImageCharacterThumb207,R.id.ImageCharacterThumb208,R.id.ImageCharacterThumb209,R.id.ImageCharacterThumb210,R.id.ImageCharacterThumb211,R.id.ImageCharacterThumb212,R.id.ImageCharacterThumb213,R.id.ImageCharacterThumb214,R.id.ImageCharacterThumb215,R.id.ImageCharacterThumb216,R.id.ImageCharacterThumb217,R.id.ImageCharacterThumb218,R.id.ImageCharacterThumb219,R.id.ImageCharacterThumb220,R.id.ImageCharacterThumb221,R.id.ImageCharacterThumb222,R.id.ImageCharacterThumb223,R.id.ImageCharacterThumb224,R.id.ImageCharacterThumb225,R.id.ImageCharacterThumb226,R.id.ImageCharacterThumb227,R.id.ImageCharacterThumb228,R.id.ImageCharacterThumb229,R.id.ImageCharacterThumb230,R.id.ImageCharacterThumb231,R.id.ImageCharacterThumb232,R.id.ImageCharacterThumb233,R.id.ImageCharacterThumb234,R.id.ImageCharacterThumb235,R.id.ImageCharacterThumb236,R.id.ImageCharacterThumb237,R.id.ImageCharacterThumb238,R.id.ImageCharacterThumb239,R.id.ImageCharacterThumb240,R.id.ImageCharacterThumb241,R.id.ImageCharacterThumb242,R.id.ImageCharacterThumb243,R.id.ImageCharacterThumb244,R.id.ImageCharacterThumb245,R.id.ImageCharacterThumb246,R.id.ImageCharacterThumb247,R.id.ImageCharacterThumb248,R.id.ImageCharacterThumb249,R.id.ImageCharacterThumb250,R.id.ImageCharacterThumb251,R.id.ImageCharacterThumb252,R.id.ImageCharacterThumb253,R.id.ImageCharacterThumb254,R.id.ImageCharacterThumb255,R.id.ImageCharacterThumb256,R.id.ImageCharacterThumb257,R.id.ImageCharacterThumb258,R.id.ImageCharacterThumb259,R.id.ImageCharacterThumb260,R.id.ImageCharacterThumb261,R.id.ImageCharacterThumb262,R.id.ImageCharacterThumb263,R.id.ImageCharacterThumb264,R.id.ImageCharacterThumb265,R.id.ImageCharacterThumb266,R.id.ImageCharacterThumb267,R.id.ImageCharacterThumb268,R.id.ImageCharacterThumb269,R.id.ImageCharacterThumb270,R.id.ImageCharacterThumb271,R.id.ImageCharacterThumb272,R.id.ImageCharacterThumb273,R.id.ImageCharacterThumb274,R.id.ImageCharacterThumb275,R.id.ImageCharacterThumb276,R.id.ImageCharacterThumb277,R.id.ImageCharacterThumb278,R.id.ImageCharacterThumb279,R.id.ImageCharacterThumb280,R.id.ImageCharacterThumb281,R.id.ImageCharacterThumb282,R.id.ImageCharacterThumb283,R.id.ImageCharacterThumb284,R.id.ImageCharacterThumb285,R.id.ImageCharacterThumb286,R.id.ImageCharacterThumb287,R.id.ImageCharacterThumb288,R.id.ImageCharacterThumb289,R.id.ImageCharacterThumb290,R.id.ImageCharacterThumb291,R.id.ImageCharacterThumb292,R.id.ImageCharacterThumb293,R.id.ImageCharacterThumb294,R.id.ImageCharacterThumb295,R.id.ImageCharacterThumb296,R.id.ImageCharacterThumb297,R.id.ImageCharacterThumb298,R.id.ImageCharacterThumb299,R.id.ImageCharacterThumb300,R.id.ImageCharacterThumb301,R.id.ImageCharacterThumb302,R.id.ImageCharacterThumb303,R.id.ImageCharacterThumb304,R.id.ImageCharacterThumb305,R.id.ImageCharacterThumb306,R.id.ImageCharacterThumb307,R.id.ImageCharacterThumb308,R.id.ImageCharacterThumb309,R.id.ImageCharacterThumb310,R.id.ImageCharacterThumb311,R.id.ImageCharacterThumb312,R.id.ImageCharacterThumb313,R.id.ImageCharacterThumb314,R.id.ImageCharacterThumb315,R.id.ImageCharacterThumb316,R.id.ImageCharacterThumb317,R.id.ImageCharacterThumb318,R.id.ImageCharacterThumb319,R.id.ImageCharacterThumb320,R.id.ImageCharacterThumb321,R.id.ImageCharacterThumb322,R.id.ImageCharacterThumb323,R.id.ImageCharacterThumb324,R.id.ImageCharacterThumb325,R.id.ImageCharacterThumb326,R.id.ImageCharacterThumb327,R.id.ImageCharacterThumb328,R.id.ImageCharacterThumb329,R.id.ImageCharacterThumb330,R.id.ImageCharacterThumb331,R.id.ImageCharacterThumb332,R.id.ImageCharacterThumb333,R.id.ImageCharacterThumb334,R.id.ImageCharacterThumb335,R.id.ImageCharacterThumb336,R.id.ImageCharacterThumb337,R.id.ImageCharacterThumb338,R.id.ImageCharacterThumb339,R.id.ImageCharacterThumb340,R.id.ImageCharacterThumb341,R.id.ImageCharacterThumb342,R.id.ImageCharacterThumb343,R.id.ImageCharacterThumb344,R.id.ImageCharacterThumb345,R.id.ImageCharacterThumb346,R.id.ImageCharacterThumb347,R.id.ImageCharacterThumb348,R.id.ImageCharacterThumb349,R.id.ImageCharacterThumb350,R.id.ImageCharacterThumb351,R.id.ImageCharacterThumb352,R.id.ImageCharacterThumb353};

    /**
     * Index of the highlighted sticky thumbnail; click handlers read it to clear the old highlight
     * before storing the new index, and setupThumbnails overwrites it from preferences once the
     * grid is built.
     */
    private int selectedSticky = 0;
    private int selectedCharacter = 0;
    /**
     * Key for every per-memo preference read and write here; onCreate replaces this default with
     * the intent extra before initUi runs.
     */
    private int appWidgetId = 0;

    /**
     * The layout must be set first because each step looks up views with findViewById.
     * setupThumbnails runs last and relies on appWidgetId already being set by onCreate.
     */
    private void initUi(){
        setContentView(R.layout.activity_memo_kisekae);

        applyBackgrounds();
        setupBackAndRate();
        setupThumbnails();
    }

    private void applyBackgrounds() {
        int topBack = AppPreferences.getInstance().getMainBack();
        // The stored preference value indexes TOP_BACKGROUND_RES directly, so it must stay within
        // that array's bounds; the bottom background below follows the same rule.
        findViewById(R.id.LayoutTop).setBackgroundResource(AppConstants.TOP_BACKGROUND_RES[topBack]);

        int bottomBack = AppPreferences.getInstance().getMainMenuButtonBack();
        findViewById(R.id.LayoutBottom).setBackgroundResource(AppConstants.BOTTOM_BACKGROUND_RES[bottomBack]);
    }

    private void setupBackAndRate() {
        // Back only plays the sound and finishes; nothing is saved here because selections are
        // written on each click.
        findViewById(R.id.LayoutBack).setOnClickListener(v -> {
            playClickSound();
            finish();
        });

        float rate = GachaManager.getInstance().getCompletionRate();
        // Truncates to one decimal instead of rounding: a rate of 45.67 becomes floor(456.7) =
        // 456, then 45.6.
        double roundedRate = Math.floor(rate * 10.0F) / 10.0;
        // The truncated value is narrowed back to float and passed as the format argument of the
        // string resource.
        String rateStr = getString(R.string.complete_rate_decimal_kisekae, (float)roundedRate);
        ((TextView)findViewById(R.id.TextCompleteRate)).setText(rateStr);
    }

    private void setupThumbnails() {
        final GachaManager gm = GachaManager.getInstance();

        // Views are held in an array so each click handler can reach both the previously selected
        // thumbnail and the clicked one by index.
        final ImageView[] stickyItems = new ImageView[stickyThumbIds.length];
        for (int i = 0; i < stickyItems.length; i++) {
            stickyItems[i] = findViewById(stickyThumbIds[i]);
            // The tag carries the item index into the listener; the loop variable i changes and
            // cannot be captured by the lambda.
            stickyItems[i].setTag(i);
            stickyItems[i].setOnClickListener(v -> {
                playClickSound();
                int index = (Integer) v.getTag();
                if (gm.isStickyUnlocked(index)) {
                    // Clearing the old highlight before setting the new one matters when the
                    // clicked item is already selected: the same view is cleared and then
                    // highlighted again, so it keeps its focus frame.
                    stickyItems[selectedSticky].setBackgroundColor(Color.parseColor("#00000000"));
                    stickyItems[index].setBackgroundResource(R.drawable.img_focus_sticky);
                    updateStickyPreview(index);
                    selectedSticky = index;
                    // Saved at once on each click; onPause only tells the widget to reload what is
                    // already stored.
                    AppPreferences.getInstance().setMemoSticky(appWidgetId, index);
                    // The new flag and its badge are cleared only when an unlocked item is
                    // actually chosen, not when its thumbnail is merely shown.
                    if (gm.isStickyNew(index)) {
                        gm.setStickyNew(index, false);
                        hideBadge((FrameLayout) stickyItems[index].getParent());
                    }
                } else {
                    // Locked items change no selection, preview or preference; the click only
                    // opens the notice dialog.
                    showDisabledItemDialog();
                }
            });
            // Locked items show a key placeholder instead of their art but still have the listener
            // above, which routes their clicks to the dialog.
            if (gm.isStickyUnlocked(i)) {
                stickyItems[i].setImageResource(gm.getStickyResId(i));
            } else {
                stickyItems[i].setImageResource(R.drawable.img_key_sticky);
            }
            if (gm.isStickyNew(i)) {
                // The thumbnail's parent is cast to FrameLayout, so each thumbnail must sit
                // directly inside a FrameLayout in the layout or this cast throws.
                addNewBadge((FrameLayout) stickyItems[i].getParent());
            }
        }

        final ImageView[] characterItems = new ImageView[characterThumbIds.length];
        for (int i = 0; i < characterItems.length; i++) {
            characterItems[i] = findViewById(characterThumbIds[i]);
            characterItems[i].setTag(i);
            characterItems[i].setOnClickListener(v -> {
                playClickSound();
                int index = (Integer) v.getTag();
                if (gm.isCharacterUnlocked(index)) {
                    // Same clear-then-highlight order as the sticky handler, for the same reason.
                    characterItems[selectedCharacter].setBackgroundColor(Color.parseColor("#00000000"));
                    characterItems[index].setBackgroundResource(R.drawable.img_focus_character);
                    updateCharacterPreview(index);
                    selectedCharacter = index;
                    AppPreferences.getInstance().setMemoCharacter(appWidgetId, index);
                    // Only for id 0 (the value AppWidgetManager.INVALID_APPWIDGET_ID has, so also
                    // the id used when no widget id arrived) and with notifications enabled,
                    // AlarmHelper.showStatusBar is called right after the new character is saved.
                    if (appWidgetId == 0 && AppPreferences.getInstance().isNotificationEnabled()) {
                        AlarmHelper.showStatusBar(getApplicationContext());
                    }
                    if (gm.isCharacterNew(index)) {
                        gm.setCharacterNew(index, false);
                        hideBadge((FrameLayout) characterItems[index].getParent());
                    }
                } else {
                    showDisabledItemDialog();
                }
            });
            if (gm.isCharacterUnlocked(i)) {
                characterItems[i].setImageResource(gm.getCharacterResId(i));
            } else {
                characterItems[i].setImageResource(R.drawable.img_key_character);
            }
            if (gm.isCharacterNew(i)) {
                addNewBadge((FrameLayout) characterItems[i].getParent());
            }
        }

        // Selection is restored only after both grids exist. The stored index is used directly as
        // an array index without checking range or unlock state, so a value outside the array
        // throws here.
        selectedSticky = AppPreferences.getInstance().getMemoSticky(appWidgetId);
        // Only the highlight is set on restore; the handler's later clear of selectedSticky relies
        // on this being the one highlighted view.
        stickyItems[selectedSticky].setBackgroundResource(R.drawable.img_focus_sticky);
        updateStickyPreview(selectedSticky);
        // Opacity is applied once from preferences; nothing on this screen changes it afterwards.
        applyStickyPreviewAlpha(findViewById(R.id.ImagePreviewSticky));
        selectedCharacter = AppPreferences.getInstance().getMemoCharacter(appWidgetId);
        characterItems[selectedCharacter].setBackgroundResource(R.drawable.img_focus_character);
        updateCharacterPreview(selectedCharacter);
    }

    private void addNewBadge(FrameLayout container) {
        // A fresh badge view is created per new item and anchored at the bottom-right corner of
        // the thumbnail's container.
        ImageView badge = new ImageView(this);
        badge.setImageResource(R.drawable.img_item_new);
        badge.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.BOTTOM
        ));
        // addView appends, so in a container holding only the thumbnail the badge becomes child 1,
        // which is the position hideBadge reads.
        container.addView(badge);
    }

    private void hideBadge(FrameLayout container) {
        // Assumes the badge is the second child of the container. When no badge was added to a
        // one-child container, getChildAt(1) returns null and nothing happens.
        View badge = container.getChildAt(1);
        if (badge != null) {
            // The badge is hidden with GONE rather than removed, so the child positions in the
            // container stay the same.
            badge.setVisibility(View.GONE);
        }
    }

    private void updateCharacterPreview(int index) {
        // Looks the art up in GachaManager's static table, so the preview shows the item whatever
        // its lock state; the index must lie within CHARACTER_RESOURCES.
        findViewById(R.id.ImagePreviewCharacter).setBackgroundResource(GachaManager.CHARACTER_RESOURCES[index]);
    }

    private void applyStickyPreviewAlpha(ImageView target) {
        // Stored opacity is on a 0-100 scale and view alpha on 0-1, so a stored 75 becomes 0.75.
        target.setAlpha(AppPreferences.getInstance().getMemoOpacity(appWidgetId) / 100.0f);
    }

    private void updateStickyPreview(int index) {
        // Sets the background, not the image, of the sticky preview, so the alpha applied to that
        // view affects this art too.
        findViewById(R.id.ImagePreviewSticky).setBackgroundResource(GachaManager.STICKY_RESOURCES[index]);
    }

    /**
     * Suppresses the lint warning for inflating with a null parent, which the dialog content below
     * needs because it has no parent yet.
     */
    @SuppressLint("InflateParams")
    private void showDisabledItemDialog() {
        // Inflated without a parent view; ArtsDialog becomes its host through setDialogContent.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_disable_sticy_item, null);

        final ArtsDialog dialog = new ArtsDialog(this);
        dialog.setDialogContent(dialogView);
        dialog.show();

        // The close button is looked up in the inflated view, which the dialog holds, so attaching
        // its listener after show still works.
        View closeButton = dialogView.findViewById(R.id.ButtonClose);
        closeButton.setOnClickListener(v -> {
            playClickSound();
            // The lambda captures this dialog instance, so each opened dialog closes only itself.
            dialog.cancel();
        });
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The superclass setup runs before the widget id is read and before any view is built.
        super.onCreate(icicle);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra falls back to INVALID_APPWIDGET_ID, which equals the field's default
            // of 0, so a null intent and an absent extra both leave the id at 0.
            appWidgetId = intent.getIntExtra("extra_appwidget_id",
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Must follow the id read: setupThumbnails loads the saved sticky, character and opacity
        // under appWidgetId.
        initUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including after finish from the back button, so the widget is asked
        // to reload whatever was last saved.
        notifyWidgetChanged();
    }

    //ウィジェットをリフレッシュ
    private void notifyWidgetChanged() {
        // With no widget id there is no widget to refresh; choices made on this screen were still
        // saved under id 0.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

        // An explicit broadcast addressed to MemoWidgetProvider, so only that receiver gets it.
        Intent updateIntent = new Intent(this, MemoWidgetProvider.class);
        updateIntent.setAction("action_pref_changed");
        // Passes the id under the framework's standard extra key, so the provider can tell which
        // widget instance to redraw.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
        sendBroadcast(updateIntent);
    }
}
