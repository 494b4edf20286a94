/*
 * The view binding of layout nui_turnstile_webview_container (written by hand: the build makes no
 * bindings): its root and the frame "container" that holds the web view.
 */
package com.callalin.platform.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.callalin.platform.ui.R;

public final class NuiTurnstileWebviewContainerBinding {
    private final FrameLayout rootView;
    public final FrameLayout container;

    private NuiTurnstileWebviewContainerBinding(FrameLayout rootView, FrameLayout container) {
        this.rootView = rootView;
        this.container = container;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static NuiTurnstileWebviewContainerBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.nui_turnstile_webview_container, null, false);
        return new NuiTurnstileWebviewContainerBinding((FrameLayout) root, root.findViewById(R.id.container));
    }
}
