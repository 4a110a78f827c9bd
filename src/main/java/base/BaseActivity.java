/*
 * Each activity extending this class gets its own sound pool, with the click sound loaded in
 * onCreate and released in onDestroy. playClickSound therefore works only between those two
 * callbacks, and only when the sound setting is on.
 */
package base;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Bundle;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;

public class BaseActivity extends Activity {
    private SoundPool soundPool;
    private int clickSoundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPool = new SoundPool.Builder().build();
        // Loading is asynchronous, so a click right after onCreate may be silent. The returned id
        // is what playClickSound passes to play.
        clickSoundId = soundPool.load(this, R.raw.se_click, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the pool's native resources. Any playClickSound call after this point has no
        // working pool.
        soundPool.release();
    }

    /**
     * 音が鳴る設定ならクリック音を鳴らす
     */
    public void playClickSound() {
        if (AppPreferences.getInstance().isSoundEnable()) {
            soundPool.play(clickSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }
}
