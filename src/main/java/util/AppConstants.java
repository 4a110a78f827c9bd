/*
 * Tables of color resource ids selected by a stored index: 18 top backgrounds, 7 bottom
 * backgrounds and 20 text colors. Saved indices must stay within each table's length. Entry order
 * is what those indices point to, so reordering or removing entries changes the colors of existing
 * settings.
 */
package util;

import org.garvivo.android.mochipanmemo.R;

public class AppConstants {
    // メイン画面上部の背景（設定ダイアログ ImageBgColor01-18）
    public static final int[] TOP_BACKGROUND_RES = {
            R.color.top_back_01, R.color.top_back_02, R.color.top_back_03, R.color.top_back_04, R.color.top_back_05, R.color.top_back_06, R.color.top_back_07, R.color.top_back_08, R.color.top_back_09, R.color.top_back_10, R.color.top_back_11, R.color.top_back_12, R.color.top_back_13, R.color.top_back_14, R.color.top_back_15, R.color.top_back_16, R.color.top_back_17, R.color.top_back_18};

    // メニューボタンの背景（ImageMenuButtonBgColor01-07）
    public static final int[] BOTTOM_BACKGROUND_RES = {
            R.color.bottom_back_01, R.color.bottom_back_02, R.color.bottom_back_03, R.color.bottom_back_04, R.color.bottom_back_05, R.color.bottom_back_06, R.color.bottom_back_07};

    // 文字色（ColorUtil.getColor で読む）
    public static final int[] TEXT_COLORS = {
            R.color.text_color_01, R.color.text_color_02, R.color.text_color_03, R.color.text_color_04, R.color.text_color_05, R.color.text_color_06, R.color.text_color_07, R.color.text_color_08, R.color.text_color_09, R.color.text_color_10, R.color.text_color_11, R.color.text_color_12, R.color.text_color_13, R.color.text_color_14, R.color.text_color_15, R.color.text_color_16, R.color.text_color_17, R.color.text_color_18, R.color.text_color_19, R.color.text_color_20};
}
