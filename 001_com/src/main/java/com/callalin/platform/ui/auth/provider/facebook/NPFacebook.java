/*
 * Facebook as a share target: share hands the text to the installed Facebook app with a plain send
 * intent and reports, once that app returns through NPActivityResultManager (request code Share),
 * SUCCESS when it answers RESULT_OK and USER_CANCEL otherwise. The caller checks first that the app
 * is installed.
 */
package com.callalin.platform.ui.auth.provider.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.constants.NXToyShareType;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;

public class NPFacebook {
    private final Activity activity;

    public NPFacebook(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param savedInstanceState the caller's saved state, handed back in the listener's bundle
     * @param image an image to share beside the text, or null
     */
    public void share(Activity activity, final Bundle savedInstanceState, String title, String content, String url,
                      Uri image, final NPAuthListener listener) {
        Activity host = activity != null ? activity : this.activity;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(NXToyShareType.FACEBOOK.getPackageName());
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content + "\n" + url);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }

        NPActivityResultManager.getInstance().registerActivityResultCallback(NXToyRequestTag.Share.getValue(),
                new NPActivityResultManager.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", savedInstanceState);
                        } else {
                            listener.onResult(NXToyErrorCode.USER_CANCEL.getCode(), "Share canceled", savedInstanceState);
                        }
                    }
                });
        host.startActivityForResult(intent, NXToyRequestTag.Share.getValue());
    }
}
