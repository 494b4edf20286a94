/*
 * The contents of the play-now code alert (layout nxp_play_now_code_alert_content_view): three
 * lines of text, a button that shows the play-now code, and the positive and negative buttons,
 * stacked in portrait and side by side in landscape. Each button runs the Runnable it is given.
 */
package com.callalin.platform.ui.auth.selector.playnow.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.platform.ui.R;

public class NXPPlayNowCodeAlertContentView extends LinearLayout {
    public NXPPlayNowCodeAlertContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLine1Text(String text) {
        ((TextView) findViewById(R.id.line1Text)).setText(text);
    }

    public void setLine2Text(String text) {
        ((TextView) findViewById(R.id.line2Text)).setText(text);
    }

    public void setLine3Text(String text) {
        ((TextView) findViewById(R.id.line3Text)).setText(text);
    }

    public void setPositiveButtonText(String text) {
        ((Button) findViewById(R.id.positiveButton)).setText(text);
    }

    public void setNegativeButtonText(String text) {
        ((Button) findViewById(R.id.negativeButton)).setText(text);
    }

    public void setShowPlayNowCodeButtonClickListener(Runnable listener) {
        findViewById(R.id.showPlayNowCodeButton).setOnClickListener(v -> listener.run());
    }

    public void setPositiveButtonClickListener(Runnable listener) {
        findViewById(R.id.positiveButton).setOnClickListener(v -> listener.run());
    }

    public void setNegativeButtonClickListener(Runnable listener) {
        findViewById(R.id.negativeButton).setOnClickListener(v -> listener.run());
    }

    public void updateLayoutParams(int orientation) {
        ((LinearLayout) findViewById(R.id.buttonLayout)).setOrientation(
                orientation == Configuration.ORIENTATION_LANDSCAPE ? HORIZONTAL : VERTICAL);
    }
}
