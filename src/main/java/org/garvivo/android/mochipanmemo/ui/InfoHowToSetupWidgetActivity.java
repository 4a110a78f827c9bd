/*
 * Displays the activity_info_howto_setup_widget layout after BaseActivity setup, with no listeners
 * or state of its own.
 */
package org.garvivo.android.mochipanmemo.ui;

import android.os.Bundle;

import base.BaseActivity;

import org.garvivo.android.mochipanmemo.R;

public class InfoHowToSetupWidgetActivity extends BaseActivity {

    private void setupLayout(){
        setContentView(R.layout.activity_info_howto_setup_widget);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout();
    }
}
