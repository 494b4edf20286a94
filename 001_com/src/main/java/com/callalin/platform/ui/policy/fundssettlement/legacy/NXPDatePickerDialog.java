/*
 * Hosts an NXPDatePickerView in a dialog and passes the chosen year and month to a single
 * listener. The view's confirm forwards the pair and then dismisses. Its cancel and the back key
 * only dismiss, and the teardown hook then sends onCancel if nothing was sent. Because each
 * dispatch clears the listener first, a confirm is never followed by a cancel.
 */
package com.callalin.platform.ui.policy.fundssettlement.legacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.platform.ui.R;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;
import com.callalin.platform.ui.policy.fundssettlement.legacy.view.NXPDatePickerView;

@Deprecated
public class NXPDatePickerDialog extends NPDialogBase {

    public static final String TAG = "NXPDatePickerDialog";
    private NXPDatePickerView.NXPDatePcikerListener datePickerListener;

    /**
     * Only the theme goes into the arguments; the listener is read at dispatch time, so it must be
     * set before the user acts.
     */
    public static NXPDatePickerDialog newInstance(Activity activity) {
        NXPDatePickerDialog dialog = new NXPDatePickerDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        NXPDatePickerView root = (NXPDatePickerView) inflater.inflate(R.layout.nxp_date_picker_view, container, false);
        // Dispatching before dismissing lets the confirm reach the listener before the teardown
        // hook can report a cancel.
        NXPDatePickerView.NXPDatePcikerListener innerListener = new NXPDatePickerView.NXPDatePcikerListener() {
            @Override
            public void onConfirm(int year, int month) {
                dispatchConfirm(year, month);
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };
        root.setOnDatePickerListener(innerListener);
        return root;
    }

    /**
     * Back dismisses without dispatching; any onCancel comes from the teardown hook.
     */
    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    protected void dispatchResultOnTeardown() {
        dispatchCancel();
    }

    private void dispatchConfirm(int year, int month) {
        NXPDatePickerView.NXPDatePcikerListener listener = datePickerListener;
        if (listener == null) {
            return;
        }
        datePickerListener = null;
        listener.onConfirm(year, month);
    }

    private void dispatchCancel() {
        NXPDatePickerView.NXPDatePcikerListener listener = datePickerListener;
        if (listener == null) {
            return;
        }
        datePickerListener = null;
        listener.onCancel();
    }

    public void setDatePickerListener(NXPDatePickerView.NXPDatePcikerListener listener) {
        this.datePickerListener = listener;
    }
}
