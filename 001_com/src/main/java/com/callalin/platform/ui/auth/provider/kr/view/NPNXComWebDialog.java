package com.callalin.platform.ui.auth.provider.kr.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;

import java.util.ArrayList;

import kr.co.callalin.android.sns.NPAuthListener;

/**
 * NXCom이 제공하는 다양한 인증에 대해서 웹뷰 처리를 하는 클래스. <br>
 *
 * 다양한 수단으로 인증할 경우에는 NXCom에서 해당 방법을 도와주는 웹 페이지를 로딩하는데 이때 필요한 웹뷰 처리를 해주는 클래스이다.
 */
public class NPNXComWebDialog extends NPDialogBase {

	public static final String TAG = "NPNXComWebDialog";
	/**
	 * Serves both as the argument key read by initNXAuth and as the query parameter name appended
	 * to the verification URL.
	 */
	public static final String KEY_APPCRYPT = "appcrypt";
	public static final String EMAIL = "email";
	public static final String BIRTHDAY = "birtyday";
	public static final String NICKNAME = "nickname";
	/**
	 * Bundle key under which the authsuccess handler stores the raw query string of the
	 * intercepted URL.
	 */
	public static final String KEY_RESULT = "NXComResult";

	/**
	 * Notified only by the webviewclose and authsuccess URLs; when null, those URLs just dismiss
	 * the dialog.
	 */
	protected NPAuthListener resultListener;

	/**
	 * Cleared after its first call in dispatchResultOnTeardown, so repeated teardown calls fire it
	 * at most once.
	 */
	protected OnCloseListener closeListener;

	/**
	 * Only the theme is stored here; initNXJoinAuth and initNXAuth use the WebView that createView
	 * creates, so they must run after the view exists.
	 */
	public static NPNXComWebDialog newInstance(Activity activity) {
        NPNXComWebDialog dialog = new NPNXComWebDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
		setDialogContentView(R.layout.nui_common_web_legacy);
		FrameLayout webViewContainer = findViewById(R.id.webViewContainer);

		// The WebView is built in code with the activity context and added to fill the whole
		// container.
		this.webView = new WebView(getActivity());
		webViewContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		backButton = findViewById(R.id.backBtn);
		// The back button stays hidden; back navigation goes through onBackPressed to the page
		// instead.
		backButton.setVisibility(View.INVISIBLE);

		closeButton = findViewById(R.id.closeBtn);
		closeButton.setOnClickListener(new NUIClickListener() {
			@Override
			public void onSwallowClick(View v) {
				// Dismisses directly without calling resultListener.
				dismiss();
			}
		});

        return getView();
    }

    @Override
    public void onBackPressed() {
        // Back is delegated to the page's MFW.Back() function, so the page decides what happens,
        // such as navigating to the webviewclose URL.
        webView.loadUrl("javascript:MFW.Back();");
    }

	@Override
	protected void dispatchResultOnTeardown() {
		if(closeListener != null){
			closeListener.onClose();
			closeListener = null;
		}
	}

	/**
	 * 인증 처리의 결과 값을 받는 리스너를 설정한다.
	 *
	 * @param listener 인증수단 처리 결과값을 받는 리스너
	 */
	public void setResultListener(NPAuthListener listener) {
		this.resultListener = listener;
	}

	public void setCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	public interface OnCloseListener{
		void onClose();
	}

	/**
	 * Installs the intercepting client and enables JavaScript, which the javascript: URLs used for
	 * Back and for callbacks need, then appends an SDK tag to the existing user agent.
	 */
	private void initWebView() {
		NXToyCommonPreferenceController.getInstance().getLocale();
		this.webView.setWebViewClient(new NXJoinWebViewClient(getActivity()));
		this.webView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		String userAgentString = webSettings.getUserAgentString();
		userAgentString += " GSSDK-Android/1.6.33";
		webSettings.setUserAgentString(userAgentString);
	}

	public void initNXJoinAuth(String url, String params) {
		initWebView();
		// The params string is sent as the POST body using the platform default charset of
		// getBytes().
		this.webView.postUrl(url, params.getBytes());
	}

	/**
	 * 본인 인증을 위한 URL을 로딩한다.
	 *
	 */
	public void initNXAuth() {

		initWebView();

		// The appcrypt value comes from the dialog arguments and becomes an empty string when that
		// argument is missing.
		String url = "https://member.vendor.example/mobile/verify/realname.aspx?pagetype=2&" + KEY_APPCRYPT + "="
				+ getArguments().getString(KEY_APPCRYPT, "");

		webView.loadUrl(url);
	}

	public String loadingMessage() {

		return getString(R.string.progress_loading);

	}

	/**
	 *
	 * js에 콜백 파라미터를 넘기기 위해 str을 분리한다.
	 *
	 * @param str 인증 결과가 담긴 문자열
	 * @return 인증 결과를 파싱한 ArrayList
	 */
	public static ArrayList<String> parseQueryString(String str) {
		// Keeps only the value of each key=value pair, in order; for example
		// "callbackfunc=f&a=1&b=2" gives [f, 1, 2], while pieces such as "x", "k=" or "a=b=c" do
		// not split into exactly two parts and are skipped.
		ArrayList<String> parsedResult = new ArrayList<>();
		String[] splitValues = str.split("&");
		for (String value : splitValues) {
			String[] valuePair = value.split("=");

			//2개 이상 split 되므로 value pair 구분
			if(valuePair.length == 2) {
				parsedResult.add(valuePair[1]);
			}
		}

		return parsedResult;
	}

	public class NXJoinWebViewClient extends WebViewClient {
		private String authpopupPrefix = "nxp://authpopup/?openurl=";
		private String webviewClosePrefix = "nxp://webviewclose";
		private String authSuccessPrefix = "nxp://authsuccess/?callbackfunc=";
		private String userverifySuccessPrefix = "nxp://realnamesuccess";

		private Activity activity;

		public NXJoinWebViewClient(Activity activity) {
			this.activity = activity;
		}

		@SuppressLint("Override")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismissProgressDialog();
			ToyLog.e("NXJoinWebViewClient.onReceivedError, " + errorCode + " " + description + " " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressDialog();
			ToyLog.dd("NXJoinWebViewClient.onPageStarted, url:" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			ToyLog.dd("NXJoinWebViewClient.onPageFinished, url:" + url);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			ToyLog.dd("NXJoinWebViewClient.shouldOverrideUrlLoading:" + url);
			// Web pages and about:blank return false, so they load inside the WebView.
			if (url.startsWith("http") || url.startsWith("about:blank")) {
				return false;
			} else if (url.startsWith(authpopupPrefix)) { // 본인 인증 팝업 띄우기

				String scheme = url.replace(authpopupPrefix, "");

				//params를 분리
				int delimiterIndex = scheme.indexOf("?");
				// A URL without '?' has no params and is opened whole.
				String authParams = delimiterIndex < 0 ? "" : scheme.substring(delimiterIndex + 1);
				scheme = delimiterIndex < 0 ? scheme : scheme.substring(0, delimiterIndex);
				authParams = authParams.replace("protocol=webkit", "");

                // The nested dialog loads the extracted page with the remaining params; its result
                // comes back through the listener below.
                NPNXComSignUpUserAuthWebDialog signUpUserAuthWebDialog = NPNXComSignUpUserAuthWebDialog.newInstance(activity, scheme, authParams);
				signUpUserAuthWebDialog.setResultListener(new NPAuthListener() {

					@Override
					public void onResult(int resultCode, String resultMessage, Bundle resultBundle) {
						// Results other than SUCCESS are ignored and this dialog stays open.
						if(resultCode == NXToyErrorCode.SUCCESS.getCode()) {

							String result = resultBundle.getString("NXComResult");

							// callback 함수 호출을 위한 result값이 없으면 빠져나가도록 한다.
							if (NXStringUtil.isNullOrEmpty(result)) {
								dismiss();
								return;
							}

							// The first parsed value is used as the callback function name, so the
							// result must contain at least one key=value pair.
							ArrayList<String> parseArray = parseQueryString(result);

							StringBuilder javascriptFunctionCall = new StringBuilder();
							javascriptFunctionCall.append("javascript:")
									.append(parseArray.get(0)) // javascript callback function
									.append("(");

							// parameter 붙이기
							for(int i = 1; i < parseArray.size(); i++) {
								javascriptFunctionCall.append("'")
										.append(parseArray.get(i))
										.append("'");

								// A comma goes only between parameters, never after the last one.
								if((i + 1) < parseArray.size()) {
									javascriptFunctionCall.append(",");
								}
							}
							javascriptFunctionCall.append(");");
							webView.loadUrl(javascriptFunctionCall.toString());
						}
					}
				});

				signUpUserAuthWebDialog.showDialog(activity, "NPNXComSignUpUserAuthWebDialog");

				return true;
			} else if (url.startsWith(webviewClosePrefix)) {

				if (resultListener != null) {
					// A close request from the page is reported as SUCCESS with an empty bundle
					// before the dialog is dismissed.
					resultListener.onResult(NXToyErrorCode.SUCCESS.getCode(), "close webview", new Bundle());
				}

				dismiss();

				return true;
			} else if (url.startsWith(authSuccessPrefix)) {

				Bundle result = new Bundle();
				result.putString(KEY_RESULT, url.substring(url.indexOf('?') + 1));

				if (resultListener != null) {
					resultListener.onResult(NXToyErrorCode.SUCCESS.getCode(), "success", result);
				}

				dismiss();

				return true;
			} else if (url.startsWith(userverifySuccessPrefix)) {
				/**어카운트 웹뷰 실명인증 성공 페이지로 연결된 경우 **/
				return super.shouldOverrideUrlLoading(view, url);
			} else if (url.startsWith("intent://")) {
				Intent intent = null;

				try {
					// When parsing fails, the intent stays null and the URL is consumed below
					// without anything being opened.
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (Exception e) {
					ToyLog.d("intent exception:" + e.getMessage());
				}

				if (intent == null) {
					return true;
				}

				// Adding the browsable category, clearing component and selector, and removing the
				// URI grant flags leaves the target to be resolved from intent filters alone, with
				// no URI permissions granted from the URL.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

				final PackageManager packageManager = activity.getPackageManager();
				final ComponentName info = intent.resolveActivity(packageManager);
				if (info != null) {
					startActivity(intent);
				} else {
					// When no installed activity matches, the package named in the intent URL is
					// opened in the app store, and only if some app can handle that store link.
					final String packageName = intent.getPackage();
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=" + packageName));
					ComponentName marketInfo = marketIntent.resolveActivity(packageManager);
					if (marketInfo != null) {
						startActivity(marketIntent);
					}
				}

				return true;
			}

			try {
				// 어레인지 된 URL 형식이 있으므로 없는 경우에는 그러려니 하고 넘어가자
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Exception e) {
				ToyLog.d("startActivity exception:" + e.getMessage());
			}
			return true;
		}
	}
}
