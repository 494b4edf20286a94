/*
 * The funds-settlement minor agreement (layout nxp_settlement_fund_confirm_view): a title, a
 * description, the yes and no buttons, and the back and close buttons.
 */
package com.callalin.platform.ui.policy.fundssettlement.legacy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;

/**
 * Each setter looks up its child by id every time it is called. Setters called before the layout's
 * children exist find nothing and fail when they use the missing view.
 */
public class NXPSettlementFundConfirmView extends LinearLayout {
    public NXPSettlementFundConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String text) {
        ((TextView) findViewById(R.id.title)).setText(text);
    }

    public void setDescriptionText(String text) {
        ((TextView) findViewById(R.id.descriptionText)).setText(text);
    }

    /**
     * Calling this again replaces both the text and the listener, since a view keeps only one
     * click listener.
     */
    public void setYesButton(String text, NUIClickListener listener) {
        Button button = findViewById(R.id.yesButton);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    public void setNoButton(String text, NUIClickListener listener) {
        Button button = findViewById(R.id.noButton);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    /**
     * The close and back buttons get only a listener; their look comes from the layout.
     */
    public void setOnCloseButtonClickListener(NUIClickListener listener) {
        findViewById(R.id.closeBtn).setOnClickListener(listener);
    }

    public void setOnBackButtonClickListener(NUIClickListener listener) {
        findViewById(R.id.backBtn).setOnClickListener(listener);
    }
}
