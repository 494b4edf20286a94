/*
 * The funds-settlement birth month picker (layout nxp_date_picker_view): the common month and
 * year picker under its legacy name, with its listener under the legacy name too.
 */
package com.callalin.platform.ui.policy.fundssettlement.legacy.view;

import android.content.Context;
import android.util.AttributeSet;

import com.callalin.platform.ui.common.NUIDatePickerView;

public class NXPDatePickerView extends NUIDatePickerView {
    public NXPDatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface NXPDatePcikerListener extends NXPDatePickerListener {
    }
}
