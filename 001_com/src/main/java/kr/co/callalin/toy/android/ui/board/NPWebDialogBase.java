/*
 * Base of the legacy web dialogs. A subclass makes currentWebView in createView and lays out its
 * views in initContent (parsing webInfo, putting the web view into webViewContainer); createView
 * here then sets the web view up (initWebView: settings, getWebViewClient, the chrome client),
 * wires the close and back buttons and loads webInfo's URL. The page client hands schemeActions'
 * schemes to their listeners, shows the progress bar while a page loads and the back button when
 * the page can go back. Windows the page opens stack up in webViewList; back goes back in the
 * page, then closes the top window, then closes the dialog. On a configuration change the layout
 * is built again, the managed views (getManagedViewIdList) keeping their visibility. Closing
 * reports getRequestTag and getDialogName to the result listener once.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.web.NXPSchemeAction;
import kr.co.callalin.mdev.android.web.NXPWebInfo;

public abstract class NPWebDialogBase extends NPDialogBase {
    protected WebView currentWebView;
    protected NXPWebInfo webInfo;
    protected FrameLayout webViewContainer;
    protected ProgressBar progressBar;
    protected TextView titleTextView;
    protected LinearLayout toolbar;
    protected List<NXPSchemeAction> schemeActions;
    /** The page's first window and those it opened, the current one last. */
    protected final List<WebView> webViewList = new ArrayList<>();

    /** Scrolling the page hides the toolbar (the dialogs bring it back at the top). */
    protected final View.OnTouchListener touchListener = (view, event) -> {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            showToolbar(false);
        }
        return false;
    };
    /** Touches on the toolbar that its buttons leave stay there instead of reaching the page under it. */
    protected final View.OnTouchListener toolbarTouchListener = (view, event) -> true;

    private NUILegacyListener resultListener;

    public abstract String getDialogName();

    public abstract NXToyRequestTag getRequestTag();

    abstract void initContent(Dialog dialog);

    /** The ids of the views whose visibility outlasts a rebuild of the layout. */
    abstract List<Integer> getManagedViewIdList();

    public void setSchemeActions(List<NXPSchemeAction> schemeActions) {
        this.schemeActions = schemeActions;
    }

    /** Gets, once, the result of closing: code SUCCESS, getRequestTag's value, getDialogName as the detail. */
    public void setResultListener(NUILegacyListener listener) {
        this.resultListener = listener;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        initContent(getDialog());
        webViewList.add(currentWebView);
        initWebView(currentWebView);
        bindButtons();
        currentWebView.loadUrl(webInfo.getUrl());
        return getView();
    }

    protected void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(new NPWebChromeClient());
    }

    protected WebViewClient getWebViewClient() {
        return new NPWebViewClient();
    }

    private void bindButtons() {
        if (closeButton != null) {
            closeButton.setOnClickListener(new NUIClickListener() {
                @Override
                protected void onSwallowClick(View view) {
                    dismiss();
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new NUIClickListener() {
                @Override
                protected void onSwallowClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    public void showToolbar(boolean show) {
        if (toolbar != null) {
            toolbar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void hideProgressbar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (currentWebView != null && currentWebView.canGoBack()) {
            currentWebView.goBack();
        } else if (webViewList.size() > 1) {
            closeWindow();
        } else {
            dismiss();
        }
    }

    /** Closes the top window the page opened, showing the one under it. */
    public void closeWindow() {
        if (webViewList.size() < 2) {
            return;
        }
        WebView closing = webViewList.remove(webViewList.size() - 1);
        webViewContainer.removeView(closing);
        closing.destroy();
        currentWebView = webViewList.get(webViewList.size() - 1);
        checkCanGoBack(currentWebView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webViewContainer == null || webViewList.isEmpty()) {
            return;
        }

        List<Integer> ids = getManagedViewIdList();
        int[] visibility = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            View view = findViewById(ids.get(i));
            visibility[i] = view == null ? View.VISIBLE : view.getVisibility();
        }

        for (WebView window : webViewList) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        WebView top = currentWebView;
        currentWebView = webViewList.get(0);
        initContent(getDialog());
        for (int i = 1; i < webViewList.size(); i++) {
            webViewContainer.addView(webViewList.get(i), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        currentWebView = top;

        for (int i = 0; i < ids.size(); i++) {
            View view = findViewById(ids.get(i));
            if (view != null) {
                view.setVisibility(visibility[i]);
            }
        }
        bindButtons();
    }

    @Override
    protected void dispatchResultOnTeardown() {
        if (resultListener == null) {
            return;
        }
        NUILegacyListener listener = resultListener;
        resultListener = null;
        listener.onResult(new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", getDialogName(), getRequestTag().getValue()));
    }

    public class NPWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgressbar();
            if (titleTextView != null && view.getTitle() != null) {
                titleTextView.setText(view.getTitle());
            }
            checkCanGoBack(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (NXPSchemeAction.dispatch(schemeActions, url)) {
                return true;
            }
            if (url.startsWith("http") || url.startsWith("about:")) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                ToyLog.d("no app for " + url);
            }
            return true;
        }

        public void checkCanGoBack(WebView view, String url) {
            NPWebDialogBase.this.checkCanGoBack(view);
        }
    }

    /** Makes the windows the page opens (window.open) and closes the one it closes. */
    public class NPWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView window = new WebView(view.getContext());
            initWebView(window);
            webViewContainer.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webViewList.add(window);
            currentWebView = window;
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            if (window == currentWebView) {
                closeWindow();
            }
        }
    }
}
