package org.garvivo.android.mochipanmemo.provider;

import org.garvivo.android.mochipanmemo.R;

/**
 * 大きいウィジェット
 */
public class MemoWidgetProvider2 extends MemoWidgetProvider {
    @Override
    protected int getLayoutId() {
        return R.layout.widget_memo_big;
    }
}
