/*
 * What a navigation dialog offers its pages: the header's back button and title, and moving
 * between pages. A Java interface, so that Kotlin reads the getters as properties.
 */
package com.callalin.platform.ui.interfaces;

import android.app.Fragment;

public interface NUINavigation {
    int getBackButtonVisibility();

    void setBackButtonVisibility(int value);

    CharSequence getNavigationTitle();

    void setNavigationTitle(CharSequence value);

    void back(Fragment sender);

    void close(Fragment sender);

    void navigate(Fragment fragment, boolean addToBackStack);
}
