/*
 * Tracks which memo papers and characters are unlocked and runs the gacha that unlocks them. Two
 * ordered resource tables, 130 papers and 353 characters, define the indices every other part
 * stores. One singleton mirrors an unlocked flag and a new flag per entry in memory, writing each
 * change straight to preferences under a key made of a prefix plus the index. init must run before
 * the flags are read; otherwise every entry reads as locked. draw and drawOneMore both end in
 * unlockRandom, which picks uniformly among all locked entries of both kinds.
 */
package util;

import java.util.Random;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;

public class GachaManager {
    // 付箋（メモ用紙）
    public static final int[] STICKY_RESOURCES = {
            R.drawable.img_sticky_001, R.drawable.img_sticky_002, R.drawable.img_sticky_003, R.drawable.img_sticky_004, R.drawable.img_sticky_005, R.drawable.img_sticky_006,
            R.drawable.img_sticky_007, R.drawable.img_sticky_008, R.drawable.img_sticky_009, R.drawable.img_sticky_010, R.drawable.img_sticky_011, R.drawable.img_sticky_012,
            R.drawable.img_sticky_013, R.drawable.img_sticky_014, R.drawable.img_sticky_015, R.drawable.img_sticky_016, R.drawable.img_sticky_017, R.drawable.img_sticky_018,
            R.drawable.img_sticky_019, R.drawable.img_sticky_020, R.drawable.img_sticky_021, R.drawable.img_sticky_022, R.drawable.img_sticky_023, R.drawable.img_sticky_024,
            R.drawable.img_sticky_025, R.drawable.img_sticky_026, R.drawable.img_sticky_027, R.drawable.img_sticky_028, R.drawable.img_sticky_029, R.drawable.img_sticky_030,
            R.drawable.img_sticky_031, R.drawable.img_sticky_032, R.drawable.img_sticky_033, R.drawable.img_sticky_034, R.drawable.img_sticky_035, R.drawable.img_sticky_036,
            R.drawable.img_sticky_037, R.drawable.img_sticky_038, R.drawable.img_sticky_039, R.drawable.img_sticky_040, R.drawable.img_sticky_041, R.drawable.img_sticky_042,
            R.drawable.img_sticky_043, R.drawable.img_sticky_044, R.drawable.img_sticky_045, R.drawable.img_sticky_046, R.drawable.img_sticky_047, R.drawable.img_sticky_048,
            R.drawable.img_sticky_049, R.drawable.img_sticky_050, R.drawable.img_sticky_051, R.drawable.img_sticky_052, R.drawable.img_sticky_053, R.drawable.img_sticky_054,
            R.drawable.img_sticky_055, R.drawable.img_sticky_056, R.drawable.img_sticky_057, R.drawable.img_sticky_058, R.drawable.img_sticky_059, R.drawable.img_sticky_060,
            R.drawable.img_sticky_061, R.drawable.img_sticky_062, R.drawable.img_sticky_063, R.drawable.img_sticky_064, R.drawable.img_sticky_065, R.drawable.img_sticky_066,
            R.drawable.img_sticky_067, R.drawable.img_sticky_068, R.drawable.img_sticky_069, R.drawable.img_sticky_070, R.drawable.img_sticky_071, R.drawable.img_sticky_072,
            R.drawable.img_sticky_073, R.drawable.img_sticky_074, R.drawable.img_sticky_075, R.drawable.img_sticky_076, R.drawable.img_sticky_077, R.drawable.img_sticky_078,
            R.drawable.img_sticky_079, R.drawable.img_sticky_080, R.drawable.img_sticky_081, R.drawable.img_sticky_082, R.drawable.img_sticky_083, R.drawable.img_sticky_084,
            R.drawable.img_sticky_085, R.drawable.img_sticky_086, R.drawable.img_sticky_087, R.drawable.img_sticky_088, R.drawable.img_sticky_089, R.drawable.img_sticky_090,
            R.drawable.img_sticky_091, R.drawable.img_sticky_092, R.drawable.img_sticky_093, R.drawable.img_sticky_094, R.drawable.img_sticky_095, R.drawable.img_sticky_096,
            R.drawable.img_sticky_097, R.drawable.img_sticky_098, R.drawable.img_sticky_099, R.drawable.img_sticky_100, R.drawable.img_sticky_101, R.drawable.img_sticky_102,
            R.drawable.img_sticky_103, R.drawable.img_sticky_104, R.drawable.img_sticky_105, R.drawable.img_sticky_106, R.drawable.img_sticky_107, R.drawable.img_sticky_108,
            R.drawable.img_sticky_109, R.drawable.img_sticky_110, R.drawable.img_sticky_111, R.drawable.img_sticky_112, R.drawable.img_sticky_113, R.drawable.img_sticky_114,
            R.drawable.img_sticky_115, R.drawable.img_sticky_116, R.drawable.img_sticky_117, R.drawable.img_sticky_118, R.drawable.img_sticky_119, R.drawable.img_sticky_120,
            R.drawable.img_sticky_121, R.drawable.img_sticky_122, R.drawable.img_sticky_123, R.drawable.img_sticky_124, R.drawable.img_sticky_125, R.drawable.img_sticky_126,
            R.drawable.img_sticky_127, R.drawable.img_sticky_128, R.drawable.img_sticky_129, R.drawable.img_sticky_130};

    // キャラクター（ボーナスのスタンプもキャラクター）
    public static final int[] CHARACTER_RESOURCES = {
            R.drawable.img_character_001, R.drawable.img_character_002, R.drawable.img_character_003, R.drawable.img_character_004, R.drawable.img_character_005, R.drawable.img_character_006,
            R.drawable.img_character_007, R.drawable.img_character_008, R.drawable.img_character_009, R.drawable.img_character_010, R.drawable.img_character_011, R.drawable.img_character_012,
            R.drawable.img_character_013, R.drawable.img_character_014, R.drawable.img_character_015, R.drawable.img_character_016, R.drawable.img_character_017, R.drawable.img_character_018,
            R.drawable.img_character_019, R.drawable.img_character_020, R.drawable.img_character_021, R.drawable.img_character_022, R.drawable.img_character_023, R.drawable.img_character_024,
            R.drawable.img_character_025, R.drawable.img_character_026, R.drawable.img_character_027, R.drawable.img_character_028, R.drawable.img_character_029, R.drawable.img_character_030,
            R.drawable.img_character_031, R.drawable.img_character_032, R.drawable.img_character_033, R.drawable.img_character_034, R.drawable.img_character_035, R.drawable.img_character_036,
            R.drawable.img_character_037, R.drawable.img_character_038, R.drawable.img_character_039, R.drawable.img_character_040, R.drawable.img_character_041, R.drawable.img_character_042,
            R.drawable.img_character_043, R.drawable.img_character_044, R.drawable.img_character_045, R.drawable.img_character_046, R.drawable.img_character_047, R.drawable.img_character_048,
            R.drawable.img_character_049, R.drawable.img_character_050, R.drawable.img_character_051, R.drawable.img_character_052, R.drawable.img_character_053, R.drawable.img_character_054,
            R.drawable.img_character_055, R.drawable.img_character_056, R.drawable.img_character_057, R.drawable.img_character_058, R.drawable.img_character_059, R.drawable.img_character_060,
            R.drawable.img_character_061, R.drawable.img_character_062, R.drawable.img_character_063, R.drawable.img_character_064, R.drawable.img_character_065, R.drawable.img_character_066,
            R.drawable.img_character_067, R.drawable.img_character_068, R.drawable.img_character_069, R.drawable.img_character_070, R.drawable.img_character_071, R.drawable.img_character_072,
            R.drawable.img_character_073, R.drawable.img_character_074, R.drawable.img_character_075, R.drawable.img_character_076, R.drawable.img_character_077, R.drawable.img_character_078,
            R.drawable.img_character_079, R.drawable.img_character_080, R.drawable.img_character_081, R.drawable.img_character_082, R.drawable.img_character_083, R.drawable.img_character_084,
            R.drawable.img_character_085, R.drawable.img_character_086, R.drawable.img_character_087, R.drawable.img_character_088, R.drawable.img_character_089, R.drawable.img_character_090,
            R.drawable.img_character_091, R.drawable.img_character_092, R.drawable.img_character_093, R.drawable.img_character_094, R.drawable.img_character_095, R.drawable.img_character_096,
            R.drawable.img_character_097, R.drawable.img_character_098, R.drawable.img_character_099, R.drawable.img_character_100, R.drawable.img_character_101, R.drawable.img_character_102,
            R.drawable.img_character_103, R.drawable.img_character_104, R.drawable.img_character_105, R.drawable.img_character_106, R.drawable.img_character_107, R.drawable.img_character_108,
            R.drawable.img_character_109, R.drawable.img_character_110, R.drawable.img_character_111, R.drawable.img_character_112, R.drawable.img_character_113, R.drawable.img_character_114,
            R.drawable.img_character_115, R.drawable.img_character_116, R.drawable.img_character_117, R.drawable.img_character_118, R.drawable.img_character_119, R.drawable.img_character_120,
            R.drawable.img_character_121, R.drawable.img_character_122, R.drawable.img_character_123, R.drawable.img_character_124, R.drawable.img_character_125, R.drawable.img_character_126,
            R.drawable.img_character_127, R.drawable.img_character_128, R.drawable.img_character_129, R.drawable.img_character_130, R.drawable.img_character_131, R.drawable.img_character_132,
            R.drawable.img_character_133, R.drawable.img_character_134, R.drawable.img_character_135, R.drawable.img_character_136, R.drawable.img_character_137, R.drawable.img_character_138,
            R.drawable.img_character_139, R.drawable.img_character_140, R.drawable.img_character_141, R.drawable.img_character_142, R.drawable.img_character_143, R.drawable.img_character_144,
            R.drawable.img_character_145, R.drawable.img_character_146, R.drawable.img_character_147, R.drawable.img_character_148, R.drawable.img_character_149, R.drawable.img_character_150,
            R.drawable.img_character_151, R.drawable.img_character_152, R.drawable.img_character_153, R.drawable.img_character_154, R.drawable.img_character_155, R.drawable.img_character_156,
            R.drawable.img_character_157, R.drawable.img_character_158, R.drawable.img_character_159, R.drawable.img_character_160, R.drawable.img_character_161, R.drawable.img_character_162,
            R.drawable.img_character_163, R.drawable.img_character_164, R.drawable.img_character_165, R.drawable.img_character_166, R.drawable.img_character_167, R.drawable.img_character_168,
            R.drawable.img_character_169, R.drawable.img_character_170, R.drawable.img_character_171, R.drawable.img_character_172, R.drawable.img_character_173, R.drawable.img_character_174,
            R.drawable.img_character_175, R.drawable.img_character_176, R.drawable.img_character_177, R.drawable.img_character_178, R.drawable.img_character_179, R.drawable.img_character_180,
            R.drawable.img_character_181, R.drawable.img_character_182, R.drawable.img_character_183, R.drawable.img_character_184, R.drawable.img_character_185, R.drawable.img_character_186,
            R.drawable.img_character_187, R.drawable.img_character_188, R.drawable.img_character_189, R.drawable.img_character_190, R.drawable.img_character_191, R.drawable.img_character_192,
            R.drawable.img_character_193, R.drawable.img_character_194, R.drawable.img_character_195, R.drawable.img_character_196, R.drawable.img_character_197, R.drawable.img_character_198,
            R.drawable.img_character_199, R.drawable.img_character_200, R.drawable.img_character_201, R.drawable.img_character_202, R.drawable.img_character_203, R.drawable.img_character_204,
            R.drawable.img_character_205, R.drawable.img_character_206, R.drawable.img_character_207, R.drawable.img_character_208, R.drawable.img_character_209, R.drawable.img_character_210,
            R.drawable.img_character_211, R.drawable.img_character_212, R.drawable.img_character_213, R.drawable.img_character_214, R.drawable.img_character_215, R.drawable.img_character_216,
            R.drawable.img_character_217, R.drawable.img_character_218, R.drawable.img_character_219, R.drawable.img_character_220, R.drawable.img_character_221, R.drawable.img_character_222,
            R.drawable.img_character_223, R.drawable.img_character_224, R.drawable.img_character_225, R.drawable.img_character_226, R.drawable.img_character_227, R.drawable.img_character_228,
            R.drawable.img_character_229, R.drawable.img_character_230, R.drawable.img_character_231, R.drawable.img_character_232, R.drawable.img_character_233, R.drawable.img_character_234,
            R.drawable.img_character_235, R.drawable.img_character_236, R.drawable.img_character_237, R.drawable.img_character_238, R.drawable.img_character_239, R.drawable.img_character_240,
            R.drawable.img_character_241, R.drawable.img_character_242, R.drawable.img_character_243, R.drawable.img_character_244, R.drawable.img_character_245, R.drawable.img_character_246,
            R.drawable.img_character_247, R.drawable.img_character_248, R.drawable.img_character_249, R.drawable.img_character_250, R.drawable.img_character_251, R.drawable.img_character_252,
            R.drawable.img_character_253, R.drawable.img_character_254, R.drawable.img_character_255, R.drawable.img_character_256, R.drawable.img_character_257, R.drawable.img_character_258,
            R.drawable.img_character_259, R.drawable.img_character_260, R.drawable.img_character_261, R.drawable.img_character_262, R.drawable.img_character_263, R.drawable.img_character_264,
            R.drawable.img_character_265, R.drawable.img_character_266, R.drawable.img_character_267, R.drawable.img_character_268, R.drawable.img_character_269, R.drawable.img_character_270,
            R.drawable.img_character_271, R.drawable.img_character_272, R.drawable.img_character_273, R.drawable.img_character_274, R.drawable.img_character_275, R.drawable.img_character_276,
            R.drawable.img_character_277, R.drawable.img_character_278, R.drawable.img_character_279, R.drawable.img_character_280, R.drawable.img_character_281, R.drawable.img_character_282,
            R.drawable.img_character_283, R.drawable.img_character_284, R.drawable.img_character_285, R.drawable.img_character_286, R.drawable.img_character_287, R.drawable.img_character_288,
            R.drawable.img_character_289, R.drawable.img_character_290, R.drawable.img_character_291, R.drawable.img_character_292, R.drawable.img_character_293, R.drawable.img_character_294,
            R.drawable.img_character_295, R.drawable.img_character_296, R.drawable.img_character_297, R.drawable.img_character_298, R.drawable.img_character_299, R.drawable.img_character_300,
            R.drawable.img_character_301, R.drawable.img_character_302, R.drawable.img_character_303, R.drawable.img_character_304, R.drawable.img_character_305, R.drawable.img_character_306,
            R.drawable.img_character_307, R.drawable.img_character_308, R.drawable.img_character_309, R.drawable.img_character_310, R.drawable.img_character_311, R.drawable.img_character_312,
            R.drawable.img_character_313, R.drawable.img_character_314, R.drawable.img_character_315, R.drawable.img_character_316, R.drawable.img_character_317, R.drawable.img_character_318,
            R.drawable.img_character_319, R.drawable.img_character_320, R.drawable.img_character_321, R.drawable.img_character_322, R.drawable.img_character_323, R.drawable.img_character_324,
            R.drawable.img_character_325, R.drawable.img_character_326, R.drawable.img_character_327, R.drawable.img_character_328, R.drawable.img_character_329, R.drawable.img_character_330,
            R.drawable.img_character_331, R.drawable.img_character_332, R.drawable.img_character_333, R.drawable.img_character_334, R.drawable.img_character_335, R.drawable.img_character_336,
            R.drawable.img_character_337, R.drawable.img_character_338, R.drawable.img_character_339, R.drawable.img_character_340, R.drawable.img_character_341, R.drawable.img_character_342,
            R.drawable.img_character_343, R.drawable.img_character_344, R.drawable.img_character_345, R.drawable.img_character_346, R.drawable.img_character_347, R.drawable.img_character_348,
            R.drawable.img_character_349, R.drawable.img_character_350, R.drawable.img_character_351, R.drawable.img_character_352, R.drawable.img_character_353};

    // 当たりの確率（1/WIN_ODDS）
    private static final int WIN_ODDS = 3;
    // この回数連続で外れたら次は当たり
    private static final int MAX_CONTINUOUSLY_LOSE = 3;

    /**
     * Created at class load, so getInstance never returns null; the synchronized accessor only
     * returns this field.
     */
    private static GachaManager instance = new GachaManager();

    /**
     * One Random serves both the win roll in draw and the pick in unlockRandom.
     */
    private final Random random = new Random();
    /**
     * Each flag array matches its table's length, so an index valid for a resource table is valid
     * for its flags and the reverse.
     */
    private final boolean[] stickyUnlocked = new boolean[STICKY_RESOURCES.length];
    /**
     * unlockRandom sets this to true on each win; it stays true until setStickyNew or
     * setCharacterNew changes it, and init restores it from preferences.
     */
    private final boolean[] stickyNew = new boolean[STICKY_RESOURCES.length];
    private final boolean[] characterUnlocked = new boolean[CHARACTER_RESOURCES.length];
    private final boolean[] characterNew = new boolean[CHARACTER_RESOURCES.length];

    /**
     * ガチャの結果
     */
    public static class GachaResult {
        /**
         * False for a loss, in which case type and index are both 0 and point at no real prize.
         */
        public final boolean won;
        // 0: 付箋, 1: キャラクター
        public final int type;
        /**
         * Position in STICKY_RESOURCES when type is 0, or in CHARACTER_RESOURCES when type is 1.
         */
        public final int index;

        public GachaResult(boolean won, int type, int index) {
            this.won = won;
            this.type = type;
            this.index = index;
        }
    }

    /**
     * Protected rather than private, so a subclass can exist; the shared instance is still the one
     * getInstance returns.
     */
    protected GachaManager() {
    }

    public static synchronized GachaManager getInstance() {
        return instance;
    }

    /**
     * 保存されている解放状態を読み込む（0番は最初から使える）
     */
    public void init() {
        AppPreferences pref = AppPreferences.getInstance();
        // The key is a prefix plus the index, for example pref_sticky_unlocked12 for paper 12. The
        // default makes only index 0 of each kind unlocked when nothing was saved.
        for (int i = 0; i < stickyUnlocked.length; i++) {
            stickyUnlocked[i] = pref.readBoolean("pref_sticky_unlocked" + i, i == 0);
            stickyNew[i] = pref.readBoolean("pref_sticky_new" + i, false);
        }
        // Characters use the same scheme with their own prefixes. Only keys up to the current
        // table length are read.
        for (int i = 0; i < characterUnlocked.length; i++) {
            characterUnlocked[i] = pref.readBoolean("pref_character_unlocked" + i, i == 0);
            characterNew[i] = pref.readBoolean("pref_character_new" + i, false);
        }
    }

    /**
     * Reads memory only, so the answer reflects init and later unlocks. The index must lie within
     * the table or the array access throws.
     */
    public boolean isStickyUnlocked(int index) {
        return stickyUnlocked[index];
    }

    public boolean isCharacterUnlocked(int index) {
        return characterUnlocked[index];
    }

    /**
     * Updates memory first, then the saved key, so the two agree after the call. Unlocking an
     * entry that is already unlocked rewrites the same value and sets its new flag to isNew.
     */
    public void unlockSticky(int index, boolean isNew) {
        stickyUnlocked[index] = true;
        AppPreferences.getInstance().writeBoolean("pref_sticky_unlocked" + index, true);
        // The new flag goes through setStickyNew, so it is stored the same way as a direct call.
        setStickyNew(index, isNew);
    }

    public void unlockCharacter(int index, boolean isNew) {
        characterUnlocked[index] = true;
        AppPreferences.getInstance().writeBoolean("pref_character_unlocked" + index, true);
        setCharacterNew(index, isNew);
    }

    /**
     * Read from memory; reflects init and every later setStickyNew.
     */
    public boolean isStickyNew(int index) {
        return stickyNew[index];
    }

    public boolean isCharacterNew(int index) {
        return characterNew[index];
    }

    /**
     * Writes the flag without checking whether the entry is unlocked, and saves it immediately
     * under its own key.
     */
    public void setStickyNew(int index, boolean isNew) {
        stickyNew[index] = isNew;
        AppPreferences.getInstance().writeBoolean("pref_sticky_new" + index, isNew);
    }

    public void setCharacterNew(int index, boolean isNew) {
        characterNew[index] = isNew;
        AppPreferences.getInstance().writeBoolean("pref_character_new" + index, isNew);
    }

    /**
     * Plain table lookups; unlike the flag readers they give correct results before init.
     */
    public int getStickyResId(int index) {
        return STICKY_RESOURCES[index];
    }

    public int getCharacterResId(int index) {
        return CHARACTER_RESOURCES[index];
    }

    /**
     * Bonus stamps share the character table, so this returns the same id as getCharacterResId for
     * any index.
     */
    public int getStampResource(int index) {
        return CHARACTER_RESOURCES[index];
    }

    /**
     * コンプリート率（%）
     */
    public float getCompletionRate() {
        // Unlocked share of all 483 entries, in percent. With 100 still locked, 383*100/483 is
        // about 79.3. On a fresh install only the two index-0 entries count, about 0.41. Float
        // math keeps the fraction.
        return (stickyUnlocked.length + characterUnlocked.length - countLocked()) * 100.0f
                / (stickyUnlocked.length + characterUnlocked.length);
    }

    /**
     * Recounts every flag on each call. draw and drawOneMore check this so unlockRandom never runs
     * with nothing left to pick.
     */
    public boolean isAllCollected() {
        return countLocked() == 0;
    }

    /**
     * ガチャを引く。ランダム、または連続で外れた後に当たる
     */
    public GachaResult draw() {
        AppPreferences pref = AppPreferences.getInstance();
        // The loss streak lives in preferences, so it carries over between sessions.
        int lose = pref.getContinuouslyLose();
        // Wins when something is still locked and either the streak has reached 3 or a 1-in-3 roll
        // hits; after three saved losses, the next draw wins without rolling. Because of
        // short-circuit order, the roll is skipped when everything is collected and when the
        // streak already forces a win.
        if (!isAllCollected() && (lose >= MAX_CONTINUOUSLY_LOSE || random.nextInt(WIN_ODDS) == 0)) {
            // Every win resets the streak before the unlock.
            pref.setContinuouslyLose(0);
            return unlockRandom();
        }
        // Each loss adds one. Once everything is collected every draw ends here, so the count
        // keeps growing.
        pref.setContinuouslyLose(lose + 1);
        // A loss reuses type 0 and index 0, so callers must check won before using either.
        return new GachaResult(false, 0, 0);
    }

    /**
     * リワード広告のおまけ。未解放があれば必ず当たる
     */
    public GachaResult drawOneMore() {
        // Unlike draw, this neither reads nor changes the loss streak.
        if (isAllCollected()) {
            return new GachaResult(false, 0, 0);
        }
        // Always a win here, since the check above guarantees at least one locked entry.
        return unlockRandom();
    }

    /**
     * Counts false flags across both tables; on a fresh install that is 129 + 352 = 481.
     */
    private int countLocked() {
        int count = 0;
        for (boolean unlocked : stickyUnlocked) {
            if (!unlocked) count++;
        }
        for (boolean unlocked : characterUnlocked) {
            if (!unlocked) count++;
        }
        return count;
    }

    // 未解放の中からひとつ選んで新着として解放する
    private GachaResult unlockRandom() {
        // pick is a rank among locked entries, papers first and then characters. countLocked must
        // be above zero because nextInt needs a positive bound; both callers check isAllCollected
        // first.
        int pick = random.nextInt(countLocked());
        for (int i = 0; i < stickyUnlocked.length; i++) {
            // The test compares before it decrements, so pick counts down only on locked entries
            // and the entry met when it is zero is chosen. Example: with papers 4 and 9 and
            // character 7 locked, pick 2 passes paper 4 (2 to 1) and paper 9 (1 to 0), then
            // selects character 7.
            if (!stickyUnlocked[i] && pick-- == 0) {
                // Unlocks with the new flag set, saving both flags before the result is returned.
                unlockSticky(i, true);
                return new GachaResult(true, 0, i);
            }
        }
        // Reached only when pick is at least the number of locked papers; the leftover rank
        // carries into the character table.
        for (int i = 0; i < characterUnlocked.length; i++) {
            if (!characterUnlocked[i] && pick-- == 0) {
                unlockCharacter(i, true);
                return new GachaResult(true, 1, i);
            }
        }
        return new GachaResult(false, 0, 0);
    }
}
