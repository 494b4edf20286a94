/*
 * The funds-settlement item confirmation (layout nxp_settlement_fund_item_confirm_view): a title,
 * the item's name and price, one link row per term (added by addTerm), the purchase button and the
 * close button.
 */
package com.callalin.platform.ui.policy.fundssettlement.legacy.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;

public class NXPSettlementFundItemConfirmView extends LinearLayout {
    public NXPSettlementFundItemConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String text) {
        ((TextView) findViewById(R.id.title)).setText(text);
    }

    public void setItemNameText(String text) {
        ((TextView) findViewById(R.id.itemNameText)).setText(text);
    }

    public void setItemPriceText(String text) {
        ((TextView) findViewById(R.id.itemPriceText)).setText(text);
    }

    /** A row with the term's title, underlined like a link, that runs the listener when tapped. */
    public void addTerm(String title, NUIClickListener listener) {
        TextView row = new TextView(getContext());
        row.setText(title);
        row.setTextColor(getContext().getColor(R.color.nui_button));
        row.setPaintFlags(row.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        row.setPadding(0, 8, 0, 8);
        row.setOnClickListener(listener);
        ((LinearLayout) findViewById(R.id.termsLayout)).addView(row);
    }

    public void setOnConfirmButton(String text, NUIClickListener listener) {
        Button button = findViewById(R.id.confirmButton);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    public void setOnCloseButtonClickListener(NUIClickListener listener) {
        findViewById(R.id.closeBtn).setOnClickListener(listener);
    }
}
