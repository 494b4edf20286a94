package kr.co.callalin.android.sns;

import android.os.Bundle;

/** Receives the result of a sign-in or share: its code (0 is success), text and data. */
public interface NPAuthListener {
    void onResult(int errorCode, String errorText, Bundle result);
}
