/*
 * A screen that shows a progress indicator; while it shows, the device back key is ignored.
 */
package com.callalin.platform.ui.interfaces;

public interface NUIProgress {
    void showProgress();

    void hideProgress();

    boolean isShowingProgress();
}
