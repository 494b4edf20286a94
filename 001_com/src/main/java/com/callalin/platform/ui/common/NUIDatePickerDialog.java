/*
 * A dialog around NUIDatePickerView that reports exactly one outcome to the listener set with
 * setDatePickerListener. Confirm forwards the year and month and then dismisses. Cancel, back or
 * any other teardown without a confirm ends in onCancel through dispatchResultOnTeardown, which
 * NPDialogBase runs once from onDestroy.
 */
package com.callalin.platform.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIDialogBase;

public class NUIDatePickerDialog extends NUIDialogBase {
    public static final String TAG = "NUIDatePickerDialog";

    private NUIDatePickerView.NXPDatePickerListener datePickerListener;

    /**
     * The theme depends on whether the host activity is fullscreen. It is stored under
     * "android:theme", which NXPDialogFragment.onCreate reads back.
     */
    public static NUIDatePickerDialog newInstance(Activity currentActivity) {
        NUIDatePickerDialog dialog = new NUIDatePickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(currentActivity));
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        NUIDatePickerView datePicker = (NUIDatePickerView) inflater.inflate(R.layout.nui_date_picker_view, container, false);
        datePicker.setOnDatePickerListener(new NUIDatePickerView.NXPDatePickerListener() {
            @Override
            public void onConfirm(int year, int month) {
                // Dispatching before dismiss clears the listener, so the teardown dispatch later
                // finds nothing and no cancel follows a confirm.
                dispatchConfirm(year, month);
                dismiss();
            }

            @Override
            public void onCancel() {
                // The listener is not called here; onCancel reaches it through
                // dispatchResultOnTeardown when the dialog is destroyed.
                dismiss();
            }
        });

        return datePicker;
    }

    @Override
    public void onBackPressed() {
       dismiss();
    }

    @Override
    protected void dispatchResultOnTeardown() {
        dispatchCancel();
    }

    private void dispatchConfirm(int year, int month) {
        if (datePickerListener == null) {
            return;
        }

        // The field is cleared before the listener is called, so any later or re-entrant dispatch
        // finds null and the listener fires at most once.
        NUIDatePickerView.NXPDatePickerListener listener = datePickerListener;
        datePickerListener = null;
        listener.onConfirm(year, month);
    }

    private void dispatchCancel() {
        if (datePickerListener == null) {
            return;
        }

        NUIDatePickerView.NXPDatePickerListener listener = datePickerListener;
        datePickerListener = null;
        listener.onCancel();
    }

    public void setDatePickerListener(NUIDatePickerView.NXPDatePickerListener datePickerListener) {
        this.datePickerListener = datePickerListener;
    }
}
