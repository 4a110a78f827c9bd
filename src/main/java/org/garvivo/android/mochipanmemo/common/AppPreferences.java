/*
 * Stores app settings and per-memo data in one private SharedPreferences file through a single
 * eagerly created instance. init must be called with a Context before any read or write, because
 * every typed read and write helper goes through the prefs handle it sets. Each named getter and
 * setter pair maps to one fixed key with its own default; per-memo values append the slot number
 * to a key prefix, so each slot has separate entries and matching remove methods. Writes go
 * through commitEditor, which saves asynchronously while useApply is true.
 */
package org.garvivo.android.mochipanmemo.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

@SuppressLint({"CommitPrefEdits", "NewApi"})
public class AppPreferences {

  // Created at class load, so getInstance never returns null, but the instance cannot read or
  // write until init runs.
  private static AppPreferences instance = new AppPreferences();

  // Changing this name points reads at a different file, leaving all previously stored values
  // behind.
  private static String PREF_FILE_NAME = "PREF_GARVIVO";

  // SharedPreferences
  private SharedPreferences prefs;

  /**
   * true なら apply、false なら commit で保存する
   */
  private static boolean useApply = true;

  /**
   * コンストラクタ
   */
  protected AppPreferences() {
    // コンストラクタ
  }

  /**
   * インスタンスを取得<br>
   * 
   * @return インスタンス
   */
  public static synchronized AppPreferences getInstance() {
    return instance;
  }

  /**
   * 初期化処理<br>
   *<br>
   * @param context Activity
   */
  public void init(Context context) {
    // MODE_PRIVATE limits the file to this app's own user ID.
    this.prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * 書き込み
   * 
   * @param key キー
   * @param value バリュー
   */
  public void writeInt(String key, int value) {
    // Each write opens its own editor and saves it at once, so setting several keys costs one save
    // per key.
    Editor editor = prefs.edit();
    editor.putInt(key, value);
    commitEditor(editor);
  }

  /**
   * 書き込み
   * 
   * @param key キー
   * @param value バリュー
   */
  public void writeLong(String key, long value) {
    Editor editor = prefs.edit();
    editor.putLong(key, value);
    commitEditor(editor);
  }

  /**
   * 書き込み
   * 
   * @param key キー
   * @param value バリュー
   */
  public void writeBoolean(String key, boolean value) {
    Editor editor = prefs.edit();
    editor.putBoolean(key, value);
    commitEditor(editor);
  }

  /**
   * 書き込み
   * 
   * @param key キー
   * @param value バリュー
   */
  public void writeString(String key, String value) {
    Editor editor = prefs.edit();
    editor.putString(key, value);
    commitEditor(editor);
  }

  /**
   * 読み出す
   * 
   * @param key キー
   * @param defaultValue デフォルト値
   * @return 読み出された現在の値
   */
  public int readInt(String key, int defaultValue) {
    // Returns defaultValue when the key is absent; a key stored with another type makes
    // SharedPreferences throw ClassCastException.
    return prefs.getInt(key, defaultValue);
  }

  /**
   * 読み出す
   * 
   * @param key キー
   * @param defaultValue デフォルト値
   * @return 読み出された現在の値
   */
  public long readLong(String key, long defaultValue) {
    return prefs.getLong(key, defaultValue);
  }

  /**
   * 読み出す
   * 
   * @param key キー
   * @param defaultValue デフォルト値
   * @return 読み出された現在の値
   */
  public boolean readBoolean(String key, boolean defaultValue) {
    return prefs.getBoolean(key, defaultValue);
  }

  /**
   * 読み出す
   * 
   * @param key キー
   * @param defaultValue デフォルト値
   * @return 読み出された現在の値
   */
  public String readString(String key, String defaultValue) {
    return prefs.getString(key, defaultValue);
  }

  /**
   * 書き込んだ値を削除する
   * 
   * @param key キー
   */
  public void remove(String key) {
    Editor editor = prefs.edit();
    editor.remove(key);
    commitEditor(editor);
  }

  // apply updates memory at once and writes to disk in the background with no result; commit
  // writes synchronously on the calling thread and returns a success flag, which is ignored here.
  private void commitEditor(Editor editor) {
    if (useApply) {
        editor.apply();
    } else {
        editor.commit();
    }
  }
  
  // 振動する
  public boolean isVibrationEnabled() {
    return readBoolean("pref_key_vibration", false);
  }
  public void setVibration(boolean bl) {
    writeBoolean("pref_key_vibration", bl);
  }
  public boolean isHowtoSetupEnabled() {
    // Defaults to true, so the setup guide counts as enabled until it is explicitly turned off.
    return readBoolean("pref_enable_howto_setup", true);
  }
  public void setHowtoSetupEnabled(boolean bl) {
    writeBoolean("pref_enable_howto_setup", bl);
  }
  public boolean isSuggestStampEnabled() {
    return readBoolean("pref_enable_suggest_stamp", true);
  }
  public void setSuggestStampEnabled(boolean bl) {
    writeBoolean("pref_enable_suggest_stamp", bl);
  }
  // カスタマイズのバッジ
  public boolean isKisekaeBadge() {
    return readBoolean("pref_is_kisekae_badge", false);
  }
  public void setKisekaeBadge(boolean bl) {
    writeBoolean("pref_is_kisekae_badge", bl);
  }
  // 初回のガチャかどうか
  public boolean isFirstGameGacha() {
    // True until set otherwise, so a fresh install is treated as never having played the gacha.
    return readBoolean("pref_is_first_game_gacha", true);
  }
  public void setFirstGameGacha(boolean bl) {
    writeBoolean("pref_is_first_game_gacha", bl);
  }
  // 連続失敗回数
  public int getContinuouslyLose() {
    // Counts consecutive losses; reads 0 until first written.
    return readInt("pref_continuously_lose", 0);
  }
  public void setContinuouslyLose(int value) {
    writeInt("pref_continuously_lose", value);
  }
  // ガチャ結果通知
  public boolean isGachaNotificationEnabled() {
    return readBoolean("pref_key_gacha_notification", true);
  }
  public void setGachaNotification(boolean bl) {
    writeBoolean("pref_key_gacha_notification", bl);
  }
  // ガチャの星数
  public void setGameGachaStar(int star) {
    writeInt("pref_game_gacha_star",star);
  }

  public int getGameGachaStar() {
    // A fresh install starts with 4 stars.
    return readInt("pref_game_gacha_star",4);
  }
  // 星の回復時間
  public long getRecoverTimeForStar() {
    // 0 means no recovery time has been saved.
    return readLong("pref_recover_time_for_star", 0);
  }
  public void setRecoverTimeForStar(long ms) {
    writeLong("pref_recover_time_for_star", ms);
  }
  // 音が鳴る状態にする
  public boolean isSoundEnable() {
    return readBoolean("pref_key_sound_enable", true);
  }
  public void setSoundEnable(boolean bl) {
    writeBoolean("pref_key_sound_enable", bl);
  }
  // 通知を有効にする
  public boolean isNotificationEnabled() {
    // Off until enabled; MemoApplication checks this at startup before showing the status-bar
    // notification.
    return readBoolean("notification", false);
  }
  public void setNotification(boolean bl) {
    writeBoolean("notification", bl);
  }
  // アプリ共有済みフラグ
  public boolean isShardedApp() {
    return readBoolean("pref_is_shareded_app", false);
  }
  public void setShardedApp(boolean bl) {
    writeBoolean("pref_is_shareded_app", bl);
  }
  // インストーラー情報
  public String getInstallReferrer() {
    // Returns organic when no referrer has been stored; AnalyticsTracker sends this value as a
    // user property.
    return readString("pref_install_referrer", "organic");
  }
  public void setLaunchNum(int num) {
    writeInt("launch_num", num);
  }
  public int getLaunchNum() {
    return readInt("launch_num", 0);
  }
  public void setLastLaunchTime(long ms) {
    // 最終起動日時を更新
    writeLong("pref_last_launch_time", ms);
  }
  public long getLastLaunchTime() {
    return readLong("pref_last_launch_time", 0);
  }
  public void setMainBack(int value) {
    writeInt("pref_main_back", value);
  }
  public int getMainBack() {
    // Defaults to background index 5 when nothing has been saved.
    return readInt("pref_main_back", 5);
  }
  public void setMainMenuButtonBack(int value) {
    writeInt("pref_main_menu_button_back", value);
  }
  public int getMainMenuButtonBack() {
    return readInt("pref_main_menu_button_back", 0);
  }
  public void setWallpaper(int value) {
    writeInt("pref_key_wallpaper", value);
  }
  public int getWallpaper() {
    return readInt("pref_key_wallpaper", 0);
  }
  public void setLocalPushStatus(int value) {
    writeInt("pref_local_push_status", value);
  }
  public int getLocalPushStatus() {
    return readInt("pref_local_push_status", 0);
  }
  public void setLocalPushStartTime(long value) {
    writeLong("pref_key_local_push_start_time", value);
  }
  public long getLocalPushStartTime() {
    // 0 means unset; MemoApplication writes the current time at startup whenever it reads 0.
    return readLong("pref_key_local_push_start_time", 0);
  }
  /*
   * 前回に最後にオープンしたコミックの日
   */
  public void setLastShowComicNewDay(int newDay) {
    writeInt("pref_last_show_comic_new_day", newDay);
  }
  public int getLastShowComicNewDay() {
    return readInt("pref_last_show_comic_new_day", 0);
  }

  // 最後にリワード広告を開いた日時
  public void setLastRewardVideoTime(long time) {
    // The key spelling must stay exactly as written, or times saved earlier would no longer be
    // found; the same holds for every key string here.
    writeLong("pref_last_reward_videwo_time", time);
  }
  public long getLastRewardVideoTime() {
    return readLong("pref_last_reward_videwo_time", 0);
  }

  /**
   * 4つの星ボーナスのスタンプ
   */
  public void set4BonusStamp(String key) {
    writeString("pref_4bouns_stamp", key);
  }
  public String get4BonusStamp() {
    return readString("pref_4bouns_stamp", "");
  }
  // メモアラーム
  public void setMemoAlarm(int mochiNumber, boolean enable) {
    // Per-slot key: slot 3 reads and writes pref_memo_alarm3, and every memo field below follows
    // the same append pattern.
    writeBoolean("pref_memo_alarm"+mochiNumber, enable);
  }
  public boolean isMemoAlarm(int mochiNumber) {
    return readBoolean("pref_memo_alarm"+mochiNumber, false);
  }
  // メモアラームサウンド
  public void setMemoAlarmSound(int mochiNumber, boolean enable) {
    writeBoolean("pref_memo_alarm_sound"+mochiNumber, enable);
  }
  public boolean isMemoAlarmSound(int mochiNumber) {
    // Sound is on by default, so a slot with no saved setting alerts with sound.
    return readBoolean("pref_memo_alarm_sound"+mochiNumber, true);
  }
  // メモのキャラクター
  public void setMemoCharacter(int mochiNumber, int character) {
    writeInt("pref_memo_character"+mochiNumber, character);
  }
  public int getMemoCharacter(int mochiNumber) {
    return readInt("pref_memo_character"+mochiNumber, 0);
  }
  // 本文
  public void setMemoContents(int mochiNumber, String contents) {
    writeString("pref_memo_conotents"+mochiNumber, contents);
  }
  public String getMemoContents(int mochiNumber) {
    return readString("pref_memo_conotents"+mochiNumber, "");
  }
  // 透明度
  public void setMemoOpacity(int mochiNumber, int opacity) {
    writeInt("pref_memo_opacity"+mochiNumber, opacity);
  }
  public int getMemoOpacity(int mochiNumber) {
    // Opacity defaults to 100 for a slot with no saved value.
    return readInt("pref_memo_opacity"+mochiNumber, 100);
  }
  // 貼付フラグ
  public void setMemoSticky(int mochiNumber, int sticky) {
    writeInt("pref_memo_sticky"+mochiNumber, sticky);
  }
  public int getMemoSticky(int mochiNumber) {
    return readInt("pref_memo_sticky"+mochiNumber, 0);
  }
  // 文字色
  public void setMemoTextColorIndex(int mochiNumber, int textColor) {
    writeInt("pref_memo_text_color_index"+mochiNumber, textColor);
  }
  public int getMemoTextColorIndex(int mochiNumber) {
    return readInt("pref_memo_text_color_index"+mochiNumber, 0);
  }
  // 文字サイズ
  public void setMemoTextSize(int mochiNumber, int textSize) {
    writeInt("pref_memo_text_size"+mochiNumber, textSize);
  }
  public int getMemoTextSize(int mochiNumber) {
    // Text size defaults to 1 for a slot with no saved value.
    return readInt("pref_memo_text_size"+mochiNumber, 1);
  }
  // メモアラームサウンドの削除
  public void removeMemoAlarmSound(int mochiNumber) {
    // Removing the key makes isMemoAlarmSound return its default of true again.
    remove("pref_memo_alarm_sound"+mochiNumber);
  }
  // メモアラーム時間
  public void setMemoAlarmTime(int mochiNumber, long ms) {
    writeLong("pref_memo_alarm_time"+mochiNumber, ms);
  }
  public long getMemoAlarmTime(int mochiNumber) {
    return readLong("pref_memo_alarm_time"+mochiNumber, 0);
  }
  // Only clears the stored flag so isMemoAlarm returns false; it does not cancel an alarm already
  // handed to AlarmManager.
  public void removeMemoAlarm(int mochiNumber) {
    remove("pref_memo_alarm"+mochiNumber);
  }
  public void removeMemoCharacter(int mochiNumber) {
    remove("pref_memo_character"+mochiNumber);
  }
  public void removeMemoContents(int mochiNumber) {
    remove("pref_memo_conotents"+mochiNumber);
  }
  public void removeMemoOpacity(int mochiNumber) {
    remove("pref_memo_opacity"+mochiNumber);
  }
  public void removeMemoSticky(int mochiNumber) {
    remove("pref_memo_sticky"+mochiNumber);
  }
  public void removeMemoTextColorIndex(int mochiNumber) {
    remove("pref_memo_text_color_index"+mochiNumber);
  }
  public void removeMemoTextSize(int mochiNumber) {
    remove("pref_memo_text_size"+mochiNumber);
  }
  public void removeMemoAlarmTime(int mochiNumber) {
    remove("pref_memo_alarm_time"+mochiNumber);
  }

  // ピン留めウィジェットのバッジ
  public void setPinAppWidgetBadge(boolean bl) {
    // Cleared by the pin-widget dialog whenever the user picks either widget.
    writeBoolean("pref_pin_app_widget_badge", bl);
  }
}
