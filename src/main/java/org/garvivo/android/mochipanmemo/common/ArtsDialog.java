/*
 * Shows a caller-supplied view inside a dialog built from a fixed layout and theme;
 * setDialogContent swaps in the view, and tapping outside dismisses the dialog.
 */
package org.garvivo.android.mochipanmemo.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.garvivo.android.mochipanmemo.R;

public class ArtsDialog extends Dialog {
  private LinearLayout rootLayout;

  public ArtsDialog(Context context) {
    super(context, R.style.Garvivo_Dialog);
    setContentView(R.layout.garvivo_dialog);
    this.rootLayout = findViewById(R.id.LayoutRoot);
    setCanceledOnTouchOutside(true);
  }

  public void setDialogContent(View view) {
    // Clearing first means repeated calls show only the latest view.
    rootLayout.removeAllViews();
    rootLayout.addView(view);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
