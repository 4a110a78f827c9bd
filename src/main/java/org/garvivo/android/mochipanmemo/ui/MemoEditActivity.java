/*
 * Edits the memo text stored in AppPreferences under a widget id; id 0 is the app itself. onCreate
 * reads the widget id and size flag from the intent before building views, because the text size
 * and contents are looked up by that id. Save writes the text and remembers it as saved. The Back
 * key and back button compare the field with that saved text and ask for confirmation if it
 * differs. Voice input inserts recognized speech at the cursor. Every onPause broadcasts a change
 * notice to the matching widget provider.
 */
package org.garvivo.android.mochipanmemo.ui;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import util.AlarmHelper;

import base.BaseActivity;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.ArtsDialog;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.BannerAdLoader;
import org.garvivo.android.mochipanmemo.common.DelayedRunner;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider;
import org.garvivo.android.mochipanmemo.provider.MemoWidgetProvider2;

public class MemoEditActivity extends BaseActivity {

    /**
     * Set in setupViews; it stays null until then.
     */
    private EditText editText = null;
    /**
     * Last text known to be stored. It is set on load and on each save, and confirmBack compares
     * the field against it.
     */
    private String savedText;
    /**
     * Stays INVALID_APPWIDGET_ID unless the intent supplies extra_appwidget_id. An invalid id
     * still keys AppPreferences reads and writes, but it suppresses the widget broadcast.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * True selects MemoWidgetProvider2 as the broadcast target; false selects MemoWidgetProvider.
     */
    private boolean isBigWidget = false;

    /**
     * TextUtils.equals also treats two nulls as equal. Unchanged text finishes at once. Changed
     * text opens a dialog where Yes leaves without saving and No just closes the dialog so editing
     * continues.
     */
    private void confirmBack() {
        String newContents = editText.getText().toString();
        if( TextUtils.equals(newContents,savedText) ){
            finish();
        }
        // 編集されている場合、保存確認
        else{
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_edit_back_confirm, null);

            final ArtsDialog dialog = new ArtsDialog(this);
            dialog.setDialogContent(dialogView);
            dialog.setCanceledOnTouchOutside(false);

            View buttonYes = dialogView.findViewById(R.id.ButtonYes);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playClickSound();
                    finish();
                }
            });
            View buttonNo = dialogView.findViewById(R.id.ButtonNo);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playClickSound();
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Sends an explicit broadcast with action_pref_changed and the widget id to the chosen
     * provider class. It runs on every pause, whether or not anything was saved.
     */
    private void notifyWidgetChanged() {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {return;}

        Intent intent;

        if (isBigWidget) {
            intent = new Intent(this, MemoWidgetProvider2.class);
        } else {
            intent = new Intent(this, MemoWidgetProvider.class);
        }

        intent.setAction("action_pref_changed");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        sendBroadcast(intent);
    }

    private void setupAdBanner(){
        BannerAdLoader adHelper = new BannerAdLoader(this);
        adHelper.loadBanner();
    }

    private void setupViews(){
        setContentView(R.layout.activity_memo_edit);

        // サイズの取得
        int textSizeType = AppPreferences.getInstance().getMemoTextSize(widgetId);
        // Type 0 gives 17sp, 1 gives 14sp, 2 gives 12sp, and any other value keeps 22sp. For
        // example, a stored type 1 shows the text at 14sp.
        float textSize = 22.0f;
        if( textSizeType == 0 ){
            textSize = 17.0f;
        }
        else if( textSizeType == 1 ){
            textSize = 14.0f;
        }
        else if( textSizeType == 2 ){
            textSize = 12.0f;
        }

        // メモの取得
        String contents = AppPreferences.getInstance().getMemoContents(widgetId);

        // UI 設定
        editText = findViewById(R.id.edit_memo);
        editText.setText(contents);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        // Matching savedText to the loaded text lets an unedited screen close without the
        // confirmation dialog.
        savedText = contents;

        // 保存
        findViewById(R.id.LayoutSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClickSound();
                String contents = editText.getText().toString();
                // Saving keeps the screen open and updates savedText, so a later back press
                // without edits finishes directly.
                AppPreferences.getInstance().setMemoContents(widgetId,contents);
                savedText = contents;
                // アプリ本体（id:0）のみアラーム再セット
                if (widgetId == 0 && AppPreferences.getInstance().isNotificationEnabled()) {
                    AlarmHelper.showStatusBar(getApplicationContext());
                }
                Toast.makeText(MemoEditActivity.this, getString(R.string.activity_edit_saved_memo), Toast.LENGTH_LONG).show();
            }
        });

        // 音声入力
        findViewById(R.id.LayoutVoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClickSound();
                try{
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.memo_input_speak));
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    // Request code 128 is matched in onActivityResult, and EXTRA_MAX_RESULTS asks
                    // for a single candidate. If no recognizer activity exists, a toast is shown
                    // instead.
                    startActivityForResult(intent,128);
                }
                catch( ActivityNotFoundException ex ){
                    Toast.makeText(MemoEditActivity.this, getString(R.string.memo_no_input_speak), Toast.LENGTH_LONG).show();
                }
            }
        });

        // クリア
        findViewById(R.id.LayoutClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClickSound();
                // Clearing empties only the field; the stored memo is unchanged until Save.
                editText.setText("");
            }
        });

        // バックボタン
        findViewById(R.id.LayoutBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClickSound();
                confirmBack();
            }
        });
    }

    /**
     * Intercepts only the Back key-down so it goes through confirmBack. The matching key-up and
     * every other key pass to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if( event.getAction()==KeyEvent.ACTION_DOWN ){
            int keyCode = event.getKeyCode();
            if( keyCode == KeyEvent.KEYCODE_BACK){
                confirmBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All returned strings are joined with no separator.
        if( requestCode == 128 && resultCode == RESULT_OK ){
            StringBuilder strBuilder = new StringBuilder();
            ArrayList<String> contents = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            int nSize = contents.size();
            for( int i=0; i<nSize; i++ ){
                strBuilder.append(contents.get(i));
            }
            if( editText != null ){
                final String text = editText.getText().toString();
                final String spoken = strBuilder.toString();
                // Text, spoken string and cursor are captured now, and the insertion runs 50 ms
                // later through DelayedRunner. For example, "abcd" with the cursor at 2 and spoken
                // "XY" gives "abXYcd" with the cursor at 4. If the cursor is -1, front and back
                // stay empty and the field becomes just the spoken text.
                final int cursor = editText.getSelectionStart();
                DelayedRunner.postDelayed(new DelayedRunner.DelayedTask() {
                    @Override
                    public void run() {
                        String front = "";
                        String back = "";
                        if( cursor != -1 ){
                            front = text.substring(0,cursor);
                            back = text.substring(cursor,text.length());
                        }

                        String result = front + spoken;
                        editText.setText(result + back);
                        editText.setSelection(result.length());

                    }
                },50L);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before setupViews because setupViews uses widgetId to load the size and
        // contents.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if( intent != null ){
            this.widgetId = intent.getIntExtra("extra_appwidget_id",AppWidgetManager.INVALID_APPWIDGET_ID);
            this.isBigWidget = intent.getBooleanExtra("is_big",false);
        }

        setupViews();
        setupAdBanner();
    }

    /**
     * Pausing is the only point where widgets are told to refresh, so returning to the home screen
     * updates them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // 更新したWidgetに応じてUI通知
        notifyWidgetChanged();
    }
}
