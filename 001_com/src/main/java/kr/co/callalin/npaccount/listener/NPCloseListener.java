package kr.co.callalin.npaccount.listener;

import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;

/** Gets the close of a screen: its name and request tag. */
public interface NPCloseListener {
    void onClose(NXToyCloseResult result);
}
