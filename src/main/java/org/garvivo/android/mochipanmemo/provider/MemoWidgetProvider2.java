package org.garvivo.android.mochipanmemo.provider;

/**
 * 大きいウィジェット（appwidget_memo_big、描き方は MemoWidgetProvider と同じ）
 */
public class MemoWidgetProvider2 extends MemoWidgetProvider {
}
