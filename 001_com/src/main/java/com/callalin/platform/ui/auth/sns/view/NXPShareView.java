/*
 * The share dialog's card (layout nxp_share_view): a title, a close button, a description and a
 * grid with one button per share target.
 */
package com.callalin.platform.ui.auth.sns.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.callalin.platform.ui.R;

public class NXPShareView extends FrameLayout {
    public NXPShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setDescriptionText(String text) {
        ((TextView) findViewById(R.id.shareDescription)).setText(text);
    }

    public void setListAdapter(ListAdapter adapter) {
        ((GridView) findViewById(R.id.shareList)).setAdapter(adapter);
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        findViewById(R.id.closeBtn).setOnClickListener(listener);
    }
}
