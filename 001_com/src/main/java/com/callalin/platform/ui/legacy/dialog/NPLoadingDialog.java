/*
 * The loading indicator that NPDialogBase shows over a dialog: a window in the dialog's theme
 * holding the big progress overlay, which the user cannot cancel.
 */
package com.callalin.platform.ui.legacy.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.callalin.platform.ui.R;

public class NPLoadingDialog extends Dialog {
    public NPLoadingDialog(Activity activity, int theme) {
        super(activity, theme);
        setCancelable(false);
        setContentView(R.layout.nx_progressbar_big_style);
    }
}
