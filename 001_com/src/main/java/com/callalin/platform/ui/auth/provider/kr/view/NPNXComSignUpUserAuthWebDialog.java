/*
 * The identity check a sign-up page opens (nxp://authpopup): NPNXComWebDialog posting the
 * popup's parameters to its URL once shown. Its page ends with nxp://authsuccess (the result's
 * query, under KEY_RESULT, to the result listener) or nxp://webviewclose (no result).
 */
package com.callalin.platform.ui.auth.provider.kr.view;

import android.app.Activity;
import android.os.Bundle;

public class NPNXComSignUpUserAuthWebDialog extends NPNXComWebDialog {
    private static final String KEY_URL = "url";
    private static final String KEY_PARAMS = "params";

    public static NPNXComSignUpUserAuthWebDialog newInstance(Activity activity, String url, String params) {
        NPNXComSignUpUserAuthWebDialog dialog = new NPNXComSignUpUserAuthWebDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_URL, url);
        args.putString(KEY_PARAMS, params);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void activityCreated() {
        initNXJoinAuth(getArguments().getString(KEY_URL), getArguments().getString(KEY_PARAMS));
    }
}
