/*
 * Runs a survey page in a full-screen web dialog and exposes a JavaScript bridge named
 * "NXLiveApp". When the page calls getUniqueID, the bridge gathers the advertising ID, user ID, a
 * session number and an OS string, and calls the page's setUniqueID with them. Cookies are cleared
 * when the WebView is initialized, and text zoom is fixed. The toolbar reappears when the page
 * scrolls back to the top. onDestroy removes the bridge and destroys the WebView before the
 * parent's teardown runs.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySession;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.lang.ref.WeakReference;

import kr.co.callalin.android.util.NXAdsUtil;
import kr.co.callalin.mdev.android.web.NXPWebInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NXPSurveyDialog extends NPWebDialogFullScreen {

    public final static String TAG = "NXPSurveyNPDialog";

    @Override
    public String getDialogName() {
        return "survey";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.CloseWeb;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View resultView = super.createView(inflater, container);
        // A text zoom of 100 keeps the page at its own font size regardless of the system
        // font-scale setting.
        currentWebView.getSettings().setTextZoom(100);

        return resultView;
    }

    private static final String SURVEY_INTERFACE_NAME = "NXLiveApp";

    public static NXPSurveyDialog newInstance(Activity activity, NXPWebInfo webInfo) {
        NXPSurveyDialog dialogFragment = new NXPSurveyDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString("web_info", NXJsonUtil.toJsonString(webInfo));
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void initContent(Dialog parentDialog) {
        webInfo = NXJsonUtil.fromObject(getArguments().getString("web_info", "{}"), NXPWebInfo.class);

        setDialogContentView(R.layout.nxp_common_web);

        webViewContainer = findViewById(com.callalin.platform.ui.R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        toolbar = findViewById(com.callalin.platform.ui.R.id.toolbar);
        backButton = findViewById(com.callalin.platform.ui.R.id.backBtn);
        backButton.setVisibility(View.INVISIBLE);
        closeButton = findViewById(com.callalin.platform.ui.R.id.closeBtn);
        progressBar = findViewById(R.id.npcommon_progress_bar);

        currentWebView.setOnTouchListener(touchListener);
        toolbar.setOnTouchListener(toolbarTouchListener);
        // Only a scroll position of exactly 0 brings the toolbar back; other positions are left to
        // the touch listeners.
        currentWebView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if(scrollY == 0) {
                showToolbar(true);
            }
        });

        // The bridge holds the WebView through a weak reference, so the bridge does not keep the
        // view alive.
        currentWebView.addJavascriptInterface(new NXPSurveyBannerInterface(currentWebView), SURVEY_INTERFACE_NAME);
    }

    @Override
    protected void initWebView(WebView webView) {
        super.initWebView(webView);
        // Passing null means no callback when the removal completes. CookieManager is shared, so
        // this clears cookies for every WebView in the app, not just this dialog.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Override
    public void onDestroy() {
        // The bridge is removed before the WebView is destroyed, and super.onDestroy runs last.
        if (currentWebView != null) {
            currentWebView.removeJavascriptInterface(SURVEY_INTERFACE_NAME);
            currentWebView.destroy();
        }

        super.onDestroy();
    }

    private class NXPSurveyBannerInterface {

        private final WeakReference<WebView> currentWebView;

        public NXPSurveyBannerInterface(WebView currentWebView) {
            this.currentWebView = new WeakReference<>(currentWebView);
        }

        @JavascriptInterface
        public void getUniqueID() {
            NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
            String advertiseID = pref.getAdvertisingId();
            boolean limitAdTrackingEnabled = NXAdsUtil.isLimitAdTrackingEnabled(applicationContext);

            // The advertising ID is sent as an empty string when it equals the fixed constant or
            // when the device limits ad tracking.
            if ("00000000-0000-0000-0000-000000000000".equals(advertiseID) || limitAdTrackingEnabled) {
                advertiseID = "";
            }

            NXToySession session = NXToySessionManager.getInstance().getSession();
            long nexonSN = session.getNexonSn();
            String pid = NXStringUtil.getOrEmpty(session.getUserId());
            // A session number of 0 is sent as an empty string rather than "0".
            String nexonSNString = nexonSN == 0 ? "" : String.valueOf(nexonSN);

            JSONObject addInfoJson = new JSONObject();

            try {
                // The value joins pref.getOs() with the OS release in parentheses. For example,
                // "X" and release "13" give "X(13)".
                addInfoJson.put("os", pref.getOs() + "(" + Build.VERSION.RELEASE + ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // values are passed as escaped string literals
            injectScript("javascript:setUniqueID(" +
                    JSONObject.quote(advertiseID) + "," +
                    JSONObject.quote(pid) + "," +
                    JSONObject.quote(nexonSNString) + "," +
                    addInfoJson
                    + ")");
        }

        /**
         * Nothing runs if the WebView has already been collected. Otherwise the script is posted
         * so that evaluateJavascript runs on the view's thread.
         */
        private void injectScript(String script) {
            if (currentWebView.get() == null) {
                return;
            }
            currentWebView.get().post(() -> currentWebView.get().evaluateJavascript(script, null));
        }
    }
}
