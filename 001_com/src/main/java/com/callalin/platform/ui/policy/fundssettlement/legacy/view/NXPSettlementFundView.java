/*
 * The funds-settlement birth month screen (layout nxp_settlement_fund_view): a title, a
 * description, the birth month field (tapped, it opens the picker; it is not typed in), the confirm
 * button (disabled until a month is picked) and the close button.
 */
package com.callalin.platform.ui.policy.fundssettlement.legacy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;

public class NXPSettlementFundView extends LinearLayout {
    public NXPSettlementFundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String text) {
        ((TextView) findViewById(R.id.title)).setText(text);
    }

    public void setDescriptionText(String text) {
        ((TextView) findViewById(R.id.descriptionText)).setText(text);
    }

    public void setBirthDay(String text) {
        ((TextView) findViewById(R.id.birthDayEditText)).setText(text);
    }

    public void setConfirmButtonEnabled(boolean enabled) {
        findViewById(R.id.confirmButton).setEnabled(enabled);
    }

    public void setConfirmButton(String text, NUIClickListener listener) {
        Button button = findViewById(R.id.confirmButton);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    public void setOnBirthDayEditTextClickListener(NUIClickListener listener) {
        findViewById(R.id.birthDayEditText).setOnClickListener(listener);
    }

    public void setOnCloseButtonClickListener(NUIClickListener listener) {
        findViewById(R.id.closeBtn).setOnClickListener(listener);
    }
}
