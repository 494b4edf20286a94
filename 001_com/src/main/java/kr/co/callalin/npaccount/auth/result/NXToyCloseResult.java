package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/** A screen's close: its name, with the request tag it reports. */
public class NXToyCloseResult extends NXToyResult {
    public String screenName;

    @Override
    public String toString() {
        return super.toString() + "{screenName=" + screenName + "}";
    }
}
