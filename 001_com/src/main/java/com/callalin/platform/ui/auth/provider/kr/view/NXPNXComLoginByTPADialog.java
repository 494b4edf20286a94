/*
 * Runs a third-party-account login inside a WebView dialog and reports the resulting token.
 * newInstance stores the login type, the "nxp" return scheme, the package name and a fresh random
 * state string in the arguments, and createView loads the login URL built from them right away.
 * NXTPAWebViewClient watches for the completion URL, extracts the token and passes it with the
 * stored state to the result callback before dismissing. Each dispatch method clears its listener
 * before calling it, and didDispatchResult stops teardown from also reporting a close after a
 * result was delivered.
 */
package com.callalin.platform.ui.auth.provider.kr.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;

import java.security.SecureRandom;
import java.util.Random;

/**
 * TPA 로그인을 담당하는 WebDialog
 */
public class NXPNXComLoginByTPADialog extends NPDialogBase {
	public static final String KEY_TPA_TYPE = "tpaType";
	public static final String KEY_TPA_STATE = "state";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_SCHEME = "scheme";
	/**
	 * Set only when a result listener was actually called; teardown then skips the close callback.
	 */
	private boolean didDispatchResult = false;

	public static NXPNXComLoginByTPADialog newInstance(Activity activity, String tpaType) {
		NXPNXComLoginByTPADialog dialog = new NXPNXComLoginByTPADialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString(KEY_TPA_TYPE, tpaType);
		args.putString(KEY_SCHEME, "nxp");
		args.putString(KEY_PACKAGE, activity.getPackageName());
		// A new state is generated for each dialog instance and is reported back unchanged on
		// success.
		args.putString(KEY_TPA_STATE, generatorTPAStateString());
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		setDialogContentView(R.layout.nui_common_web_legacy);

		FrameLayout webViewContainer = findViewById(R.id.webViewContainer);

		this.webView = new WebView(getActivity());
		webViewContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		backButton = findViewById(R.id.backBtn);
		backButton.setVisibility(View.INVISIBLE);

		closeButton = findViewById(R.id.closeBtn);
		closeButton.setOnClickListener(new NUIClickListener() {
			@Override
			public void onSwallowClick(View v) {
				// Closing goes through onBackPressed, which only defers to the base dialog.
				onBackPressed();
			}
		});

		// For example, type "g" gives a path ending in "/login/app/g?scheme=nxp&state=" followed
		// by the 64-character state.
		String url = "https://login.vendor.example/login/app/" + getArguments().getString(KEY_TPA_TYPE) + "?scheme=" + getArguments().get(KEY_SCHEME) + "&state=" + getArguments().get(KEY_TPA_STATE);
		// Loading starts during view creation, so the URL is requested as soon as the dialog is
		// built.
		initTPALogin(url);

		return getView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void dispatchResultOnTeardown(){
		// A dialog that already delivered a success or failure does not also report a close.
		if (didDispatchResult) {
			return;
		}

		dispatchClose();
	}

	private void dispatchSuccess(String token, String state){
		if(resultListener == null) {
			return;
		}

		// The listener is copied and cleared before it is called, so a dismiss triggered from
		// inside the callback cannot deliver the result a second time.
		WebTPACallback listener = resultListener;
		resultListener = null;

		didDispatchResult = true;

		listener.onSuccess(token, state);
	}

	private void dispatchFailure(String error){
		if(resultListener == null){
			return;
		}

		WebTPACallback listener = resultListener;
		resultListener = null;

		didDispatchResult = true;

		listener.onFailure(error);
	}

	private void dispatchClose(){
		if(closeListener == null){
			return;
		}

		WebTPACloseCallback listener = closeListener;
		closeListener = null;

		listener.onClose();
	}

	private WebTPACallback resultListener;
	private WebTPACloseCallback closeListener;

	public interface WebTPACallback {
		void onSuccess(String token, String state);
		void onFailure(String error);
	}

	public interface WebTPACloseCallback {
		void onClose();
	}

	/**
	 * TPA 로그인 결과 처리에 대한 결과 값을 받는 Listener 를 설정한다.
	 *
	 * @param listener Callback 인터페이스를 구현한 TPA 로그인 수단 처리 결과값을 받는 리스너
	 */
	public void setResultListener(WebTPACallback listener) {
		resultListener = listener;
	}

	public void setCloseListener(WebTPACloseCallback listener){
		closeListener = listener;
	}

	private static String generatorTPAStateString(){
		String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.-";
		Random rand = new SecureRandom();
		// Builds 64 characters, each drawn with SecureRandom from a 65-character URL-safe alphabet
		// of letters, digits, '_', '.' and '-'.
		char[] tpaStateCharArray = new char[64];
		StringBuilder tpaStateStringBuilder = new StringBuilder();
		for(int i = 0; i < 64; i++){
			tpaStateCharArray[i] = characters.charAt(rand.nextInt(characters.length()));
			tpaStateStringBuilder.append(tpaStateCharArray[i]);
		}

		return tpaStateStringBuilder.toString();
	}

	/**
	 * 웹뷰를 초기화하고 TPA 로그인 URL을 로딩한다.
	 **/
	public void initTPALogin(String url) {
		initWebView();
		webView.loadUrl(url);
	}

	private void initWebView() {
		NXToyCommonPreferenceController.getInstance().getLocale();

		webView.setWebViewClient(new NXTPAWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		String userAgentString = webSettings.getUserAgentString();
		userAgentString += " GSSDK-Android/1.6.33";
		webSettings.setUserAgentString(userAgentString);
		// This fixed desktop browser string replaces the tagged user agent set just above, so it
		// is the one the page receives.
		webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
		// The cache and all cookies are cleared on every initialization, so each login starts
		// without stored session cookies.
		webView.clearCache(true);
		CookieManager.getInstance().removeAllCookies(null); // 매번 강제로 설정하자..
	}

	public class NXTPAWebViewClient  extends WebViewClient {
		private final static String TPA_LOGIN_COMPLETION_SCHEME = "nxp://NexonComTPAAuth";

		@SuppressLint("Override")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismissProgressDialog();
			ToyLog.d("onReceivedError. " + errorCode + " " + description + " " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressDialog();
			ToyLog.d("onPageStarted:" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			ToyLog.d( "onPageFinished:" + url);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading( final WebView view, final String url) {
			if (url.startsWith(TPA_LOGIN_COMPLETION_SCHEME)){
				ToyLog.d("shouldOverrideUrlLoading" + url);
				String tokenValue;
				try{
					// For example, a completion URL ending in "?token=abc" yields "abc";
					// everything after "token=" is taken, including any later parameters, and a
					// URL without "token=" throws here and is reported as a failure.
					String token = url.substring(url.indexOf("token="));
					tokenValue = token.substring(token.indexOf("=") + 1);
				} catch (IndexOutOfBoundsException e){
					dispatchFailure("internal parsing error occurred.");
					dismiss();

					return true;
				}

				// The state reported is the one generated for this dialog, not a value read from
				// the completion URL.
				String state = getArguments().getString(KEY_TPA_STATE);
				ToyLog.d("state : " + state);
				dispatchSuccess(tokenValue, state);
				dismiss();

				return true;
			}

			// Every other URL gets the default WebViewClient handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
