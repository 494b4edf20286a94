/*
 * A web dialog's window: a WebView (JavaScript, DOM storage and page-opened windows on) in a
 * frame, with its page client (an NUIWebViewClient, a plain one until one is set) and its chrome
 * client, whose delegate makes and closes the windows the page opens.
 */
package com.callalin.platform.ui.web;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.callalin.platform.ui.web.jsinterface.NUIWebJavascriptInterface;

public class NUIWebView extends FrameLayout {
    private final WebView webView;
    private final NUIWebChromeClient chromeClient = new NUIWebChromeClient();
    private NUIWebViewClient webViewClient;

    public NUIWebView(Context context) {
        super(context);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(chromeClient);
        setWebViewClient(new NUIWebViewClient(context));
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    public NUIWebChromeClient getChromeClient() {
        return chromeClient;
    }

    public NUIWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void setWebViewClient(NUIWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public void addJavascriptInterface(NUIWebJavascriptInterface jsInterface) {
        webView.addJavascriptInterface(jsInterface, jsInterface.getName());
    }

    /** The frame's and the page's background colour. */
    public void setBackground(int color) {
        setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }
}
