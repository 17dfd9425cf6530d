/*
 * Activity that shows a spinner progress dialog as soon as it is created and dismisses it in
 * onDestroy or whenever dismissDialog is called.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogActivity extends Activity {
    private ProgressDialog dialog;
    
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Nulling the field makes a second call, such as the one from onDestroy, do nothing.
            dialog = null;
        }
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // 処理中表示
        setProgressBarIndeterminateVisibility(true);

        // The spinner dialog is shown until dismissDialog is called or the activity is destroyed.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }
}
