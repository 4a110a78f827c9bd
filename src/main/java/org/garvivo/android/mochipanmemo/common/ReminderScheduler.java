/*
 * Keeps one app-wide sound pool holding three gacha effects. init must run before any play or stop
 * call, because the pool is null until then. The looping roll sound's stream id is kept so
 * stopRollSound can stop it. The hit and miss sounds play once through the shared play helper.
 */
package org.garvivo.android.mochipanmemo.common;

import android.content.Context;
import android.media.SoundPool;

import org.garvivo.android.mochipanmemo.R;

/**
 * ガチャの効果音（回転中・当たり・外れ）。音が鳴る設定のときだけ鳴らす
 */
public class ReminderScheduler {
  private static final ReminderScheduler instance = new ReminderScheduler();

  private SoundPool soundPool;
  private int rollId;
  private int hitId;
  private int missId;
  private int rollStreamId;

  protected ReminderScheduler() {
  }

  public static synchronized ReminderScheduler getInstance() {
    return instance;
  }

  public void init(Context context) {
    // Two streams let the looping roll sound overlap one hit or miss sound.
    soundPool = new SoundPool.Builder().setMaxStreams(2).build();
    rollId = soundPool.load(context, R.raw.se_gacha_roll, 1);
    hitId = soundPool.load(context, R.raw.se_gacha_hit, 1);
    missId = soundPool.load(context, R.raw.se_gacha_miss, 1);
  }

  // カプセルが回っている間
  public void playRollSound() {
    if (AppPreferences.getInstance().isSoundEnable()) {
      // A loop count of -1 repeats the sound until it is stopped; the stream id is overwritten on
      // each call.
      rollStreamId = soundPool.play(rollId, 1.0f, 1.0f, 1, -1, 1.0f);
    }
  }

  public void stopRollSound(Context context) {
    if (AppPreferences.getInstance().isSoundEnable()) {
      // Stops only the stream most recently started by playRollSound.
      soundPool.stop(rollStreamId);
    }
  }

  // 当たり
  public void playHitSound(Context context) {
    play(hitId);
  }

  // 外れ
  public void playMissSound(Context context) {
    play(missId);
  }

  private void play(int soundId) {
    if (AppPreferences.getInstance().isSoundEnable()) {
      soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }
  }
}
