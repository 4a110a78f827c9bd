/*
 * Live wallpaper that paints the app's own memo, id 0, from the same stored settings the widgets
 * use. The static drawMemo does all the painting on whatever canvas it is given. The engine only
 * locks the wallpaper surface, calls drawMemo and posts the result, which it does when the
 * wallpaper becomes visible and when the surface changes.
 */
package org.garvivo.android.mochipanmemo.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import util.AppConstants;
import util.GachaManager;

import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ColorUtil;

/**
 * アプリのメモ（id:0）を描くライブ壁紙
 */
public class LiveWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new MemoEngine();
    }

    /**
     * 付箋、キャラクター、メモの文字を画面の中央に描く
     */
    public static void drawMemo(Context context, Canvas canvas) {
        AppPreferences pref = AppPreferences.getInstance();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The square's side is four fifths of the shorter edge, centered. On 1080x1920 this gives
        // size=864, left=108, top=528.
        int size = Math.min(width, height) * 4 / 5;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        // The whole canvas is filled first, so nothing from an earlier frame remains outside the
        // square.
        canvas.drawColor(ColorUtil.getColor(context, AppConstants.TOP_BACKGROUND_RES[pref.getMainBack()]));

        Drawable sticky = context.getDrawable(GachaManager.STICKY_RESOURCES[pref.getMemoSticky(0)]);
        sticky.setBounds(left, top, left + size, top + size);
        // mutate keeps the alpha change from reaching other users of the drawable's shared state.
        // Opacity 100 gives full alpha 255.
        sticky.mutate().setAlpha(pref.getMemoOpacity(0) * 255 / 100);
        sticky.draw(canvas);
        Drawable character = context.getDrawable(GachaManager.CHARACTER_RESOURCES[pref.getMemoCharacter(0)]);
        // The character fills the lower-right third of the square; with size 864 it spans 576 to
        // 864 from the square's corner on both axes.
        character.setBounds(left + size * 2 / 3, top + size * 2 / 3, left + size, top + size);
        character.draw(canvas);

        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorUtil.getColor(context, AppConstants.TEXT_COLORS[pref.getMemoTextColorIndex(0)]));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics()));
        String memo = pref.getMemoContents(0);
        // Text wraps at five sixths of the square's width. With size 864 the lines are 720 px
        // wide, leaving a 72 px margin on each side after the translate below.
        StaticLayout layout = StaticLayout.Builder.obtain(memo, 0, memo.length(), paint, size * 5 / 6)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        // save and restore undo the translate, so later drawing on this canvas is not shifted.
        canvas.save();
        canvas.translate(left + size / 12f, top + size / 12f);
        layout.draw(canvas);
        canvas.restore();
    }

    private class MemoEngine extends Engine {
        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                draw();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            draw();
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas may return null when the surface is not ready; nothing is drawn then.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                drawMemo(LiveWallpaperService.this, canvas);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
