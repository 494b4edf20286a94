/*
 * The frame of the play-now code alert (layout nxp_play_now_code_alert_view): a card that scrolls
 * its contents, as wide as the screen in portrait and at most 60% of it in landscape.
 */
package com.callalin.platform.ui.auth.selector.playnow.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.callalin.platform.ui.R;

public class NXPPlayNowCodeAlertView extends FrameLayout {
    public NXPPlayNowCodeAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewContents(View contents) {
        ViewGroup scrollView = findViewById(R.id.scrollView);
        scrollView.removeAllViews();
        scrollView.addView(contents);
    }

    public void updateLayoutParams(int orientation) {
        View scrollView = findViewById(R.id.scrollView);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.width = orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getResources().getDisplayMetrics().widthPixels * 6 / 10
                : ViewGroup.LayoutParams.MATCH_PARENT;
        scrollView.setLayoutParams(params);
    }
}
