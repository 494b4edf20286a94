/*
 * Shows web content in a dialog built on NPWebDialogBase, picking one of three layouts from the
 * web info and legacy flag that newInstance stores in the arguments Bundle. The web info travels
 * as JSON and is parsed back in initContent, which then fills webViewContainer with the WebView
 * that createView makes before handing off to the base class. JavaScript interfaces gathered by
 * addJavascriptInterface are attached in initWebView and removed by the same names in onDestroy.
 * The backButtonHidden flag is shared by back-press handling and the page client, so both see the
 * same state.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.jsinterface.NXPWebJavascriptInterface;

public class NXPWebDialog extends NPWebDialogBase {
    public static final String TAG = "NXPWebDialog";
    /**
     * The key under which newInstance writes the legacy flag and initContent reads it (false when
     * missing).
     */
    private static final String KEY_IS_LEGACY_UI = "isLegacyUi";
    /**
     * Nothing here clears this once hideBackButton sets it, so the back button stays invisible and
     * a back press closes the dialog for the rest of the dialog's life.
     */
    private boolean backButtonHidden = false;
    /**
     * Interfaces reach the WebView only when initWebView walks this list, so ones added after that
     * call are never attached.
     */
    private final List<NXPWebJavascriptInterface> javascriptInterfaces = new ArrayList<>();

    public static NXPWebDialog newInstance(Activity activity, NXPWebInfo webInfo, boolean isLegacyUi) {
        NXPWebDialog dialog = new NXPWebDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", NPWebDialogBase.getToyDefaultTheme(activity));
        arguments.putString("web_info", NXJsonUtil.toJsonString(webInfo));
        arguments.putBoolean(KEY_IS_LEGACY_UI, isLegacyUi);

        dialog.setArguments(arguments);
        // Scheme actions are set on the instance itself, unlike the other values, which go into
        // the arguments Bundle.
        dialog.setSchemeActions(webInfo.getSchemeActions());

        return dialog;
    }

    public void hideBackButton() {
        backButtonHidden = true;
    }

    @Override
    public void onBackPressed() {
        // With the back button hidden, a back press closes the whole dialog instead of taking the
        // base class's path.
        if (backButtonHidden) {
            dismiss();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public String getDialogName() {
        return "webview";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.CloseWeb;
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return new NPWebViewClient() {
            @Override
            public void checkCanGoBack(WebView view, String url) {
                // backButton is null until one of the init methods has run, so this check also
                // covers pages that report before the layout is set up.
                if (backButtonHidden && backButton != null) {
                    backButton.setVisibility(View.INVISIBLE);
                }
                else {
                    super.checkCanGoBack(view, url);
                }
            }
        };
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        currentWebView = new WebView(getActivity());
        currentWebView.setBackgroundResource(R.color.nxp_color_common_webview_background);

        return super.createView(inflater, container);
    }

    @Override
    void initContent(Dialog dialog) {
        // If "web_info" is missing, the JSON "{}" is parsed instead, giving a web info built from
        // an empty object.
        webInfo = NXJsonUtil.fromObject(getArguments().getString("web_info", "{}"), NXPWebInfo.class);

        // titlebar가 있는 UI
        if (webInfo.hasTitleBar()) {
            // A title bar wins over the legacy flag, which is read only when there is no title
            // bar.
            initWithTitleBar(dialog);
        }
        // 레거시 UI
        else if (getArguments().getBoolean(KEY_IS_LEGACY_UI, false)) {
            initLegacyWebView(dialog);
        }
        // titlebar가 없는 UI
        else {
            initWithoutTitleBar(dialog);
        }
    }

    @Override
    protected List<Integer> getManagedViewIdList() {
        // The ids must exist in the inflated layout; R.id.title is only in the title-bar layout,
        // and the legacy layout uses the second list.
        if (webInfo.hasTitleBar()) {
            return Arrays.asList(
                    R.id.backBtn,
                    R.id.title,
                    R.id.webViewContainer,
                    R.id.closeBtn,
                    com.callalin.npaccount.R.id.npcommon_progress_bar
            );
        }
        else {
            return Arrays.asList(
                    R.id.closeBtn,
                    R.id.backBtn,
                    com.callalin.npaccount.R.id.npcommon_progress_bar,
                    R.id.webViewContainer
            );
        }
    }

    @Override
    protected void initWebView(WebView webView) {
        // The base setup runs first, then each interface is bound under its getName() value.
        super.initWebView(webView);

        for (NXPWebJavascriptInterface jsInterface : javascriptInterfaces) {
            webView.addJavascriptInterface(jsInterface, jsInterface.getName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the same names as at registration, so each bound JavaScript name is removed again.
        if (currentWebView != null) {
            for (NXPWebJavascriptInterface jsInterface : javascriptInterfaces) {
                currentWebView.removeJavascriptInterface(jsInterface.getName());
            }
        }
    }

    private void initWithoutTitleBar(Dialog dialog) {
        setDialogContentView(com.callalin.npaccount.R.layout.nxp_common_web);

        webViewContainer = findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.backBtn);
        // The back button starts hidden in every layout and only checkCanGoBack on the client can
        // show it later.
        backButton.setVisibility(View.INVISIBLE);
        closeButton = findViewById(R.id.closeBtn);
        progressBar = findViewById(com.callalin.npaccount.R.id.npcommon_progress_bar);

        // Only this layout wires the base touch listeners for showing and hiding the toolbar, plus
        // the scroll hook that brings it back at the top.
        currentWebView.setOnTouchListener(touchListener);
        toolbar.setOnTouchListener(toolbarTouchListener);
        currentWebView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 맨 위로 스크롤되면 툴바를 다시 보여준다.
            if (scrollY == 0) {
                showToolbar(true);
            }
        });
    }

    private void initWithTitleBar(Dialog dialog) {
        setDialogContentView(com.callalin.npaccount.R.layout.nxp_web);

        backButton = findViewById(R.id.backBtn);
        backButton.setVisibility(View.INVISIBLE);
        titleTextView = findViewById(R.id.title);

        webViewContainer = findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        closeButton = findViewById(R.id.closeBtn);
        progressBar = findViewById(com.callalin.npaccount.R.id.npcommon_progress_bar);
    }

    public void addJavascriptInterface(NXPWebJavascriptInterface jsInterface) {
        // Nothing checks for duplicates, so adding an interface twice binds it twice under the
        // same name.
        javascriptInterfaces.add(jsInterface);
    }

    private void initLegacyWebView(Dialog dialog) {
        setDialogContentView(com.callalin.npaccount.R.layout.nxp_common_web_legacy);

        webViewContainer = findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        backButton = findViewById(R.id.backBtn);
        backButton.setVisibility(View.INVISIBLE);
        closeButton = findViewById(R.id.closeBtn);
        progressBar = findViewById(com.callalin.npaccount.R.id.npcommon_progress_bar);
    }
}
