package com.callalin.platform.ui.legacy.compatible;

import com.callalin.core.requestpostman.result.NXToyResult;

/** Receives a screen's result in the legacy form. */
public interface NUILegacyListener {
    void onResult(NXToyResult result);
}
