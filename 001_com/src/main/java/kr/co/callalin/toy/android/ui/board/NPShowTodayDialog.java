/*
 * Shows a web notice in a full-screen dialog with an optional "don't show today" row, and sends
 * two custom URL schemes from the page either to a community screen or to an external browser.
 * newInstance stores the web info as JSON, a group service code and the row flag in the fragment
 * arguments, and initContent and the row's click handler read them back. Two values together
 * decide whether the row is visible, whether the toolbar sits at the top or bottom, and whether
 * the touch listener is attached: the size of webViewList and whether currentWebView can go back.
 * These are re-evaluated after a page finishes loading, after back navigation, after a window
 * closes and after a configuration change.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.community.NUICommunity;
import com.callalin.platform.ui.util.NUILocaleManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.web.NXPSchemeAction;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.community.NPCommunity;

public class NPShowTodayDialog extends NPWebDialogFullScreen {

	public final static String TAG = "NPShowTodayDialog";
	public final static String KEY_DATE_FORMAT = "yyyyMMdd";
	private final static String KEY_GROUP_CODE = "groupCode";
	private final static String KEY_USE_DONTSHOWTODAY = "useDontShowToday";
	private CheckBox dontShowTodayCheckBox;
	private LinearLayout dontShowTodayLayout;
	private final String SCHEME_COMMUNITY = "nxpToy://community";
	private final String SCHEME_BROWSER = "nxpToy://browser";
	private final static String KEY_QUERY_THREAD_ID = "thread";
	private final static String KEY_QUERY_COMMUNITY_ID = "community";
	private TodayMetaCallbackListener metaCallbackListener;

	/**
	 * Handles both registered schemes. It returns early when the scheme or data is null or empty,
	 * URL-decodes the data, and keeps the raw data if decoding throws. It then takes the text
	 * after "goUrl=" as the target URL.
	 */
	private final NXPWebSchemeActionListener schemeActionListener = new NXPWebSchemeActionListener() {

		@Override
		public void actionPerformed(String schemeName, String paramData) {
			if (NXStringUtil.isNullOrEmpty(schemeName) || NXStringUtil.isNullOrEmpty(paramData)) {
				return;
			}

			try {
				paramData = URLDecoder.decode(paramData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String goUrl = paramData.replaceFirst("goUrl=", "");

			if (NXStringUtil.isNullOrEmpty(goUrl)) {
				return;
			}

			if (SCHEME_COMMUNITY.equalsIgnoreCase(schemeName)) {
				Map<String, String> param = new HashMap<>();
				// communityId stays 0 and param stays empty when the query lacks the values. For
				// example, "?community=12&thread=34" gives id 12 with link_type THREAD_ID and
				// link_id "34".
				long communityId = 0;
				try {
                    Uri uri = Uri.parse(goUrl);
                    String threadId = uri.getQueryParameter(KEY_QUERY_THREAD_ID);

                    if(!NXStringUtil.isNullOrEmpty(threadId)) {
                        param.put("link_type", "THREAD_ID");
                        param.put("link_id", threadId);
                    }

					communityId = parseCommunityId(uri.getQueryParameter(KEY_QUERY_COMMUNITY_ID));
				}
				catch (Exception e){
					ToyLog.d("thread Id is invalid format! : " + paramData);
				}

				// The first callback passes the meta string to the listener, if one is set, and
				// closes this dialog. The second callback ignores its result, and the third
				// handles failures.
				NPCommunity.Companion.showCommunity(getActivity(), communityId, param, meta -> {
					if(metaCallbackListener != null) {
						metaCallbackListener.onClick(meta);
					}

					dismiss();
				}, result -> {

				}, result -> {

					// No popup is shown once the hosting activity is no longer running.
					if (isNotRunningActivity()) {
						return;
					}

					// A country restriction shows no popup at all. An invalid parameter shows the
					// coming-soon popup, and any other error shows the unavailable popup.
					if(result.errorCode == NXToyErrorCode.COMMUNITY_RESTRICT_COUNTRY.getCode()) {
						return;
					}

					if (result.errorCode == NXToyErrorCode.COMMUNITY_INVALID_PARAMETER.getCode()) {
						NUICommunity.Companion.showComingSoonPopup(getActivity(), null);
					} else {
						NUICommunity.Companion.showUnavailablePopup(getActivity(), null);
					}

				});
			} else if (SCHEME_BROWSER.equalsIgnoreCase(schemeName)) {
				if (!NXStringUtil.isNullOrEmpty(goUrl)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goUrl));
					// CLEAR_TOP together with SINGLE_TOP lets an existing matching activity in the
					// task receive the intent instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivity(intent);
				}
			} else {
				ToyLog.d("Unknown scheme! : " + schemeName + " / schemeData : " + paramData);
			}
		}
	};

	/**
	 * Use this factory rather than the bare constructor, because initContent and the row's click
	 * handler read these arguments and getArguments() would otherwise be null.
	 */
	public static NPShowTodayDialog newInstance(Activity activity, NXPWebInfo webInfo, int groupServiceCode, boolean useDontShowToday) {
		NPShowTodayDialog dialogFragment = new NPShowTodayDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", getToyDefaultTheme(activity));
		bundle.putInt(KEY_GROUP_CODE, groupServiceCode);
		bundle.putBoolean(KEY_USE_DONTSHOWTODAY, useDontShowToday);
		bundle.putString("web_info", NXJsonUtil.toJsonString(webInfo));
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	@Override
	public void initContent(Dialog parentDialog) {
		// A missing "web_info" argument falls back to an empty JSON object.
		webInfo = NXJsonUtil.fromObject(getArguments().getString("web_info", "{}"), NXPWebInfo.class);

		setDialogContentView(R.layout.nxp_web_showtoday);

		webViewContainer = findViewById(com.callalin.platform.ui.R.id.webViewContainer);
		// currentWebView was created in the parent's createView and is attached here to fill the
		// container.
		webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		toolbar = findViewById(com.callalin.platform.ui.R.id.toolbar);
		backButton = findViewById(com.callalin.platform.ui.R.id.backBtn);
		closeButton = findViewById(com.callalin.platform.ui.R.id.closeBtn);
		progressBar = findViewById(R.id.npcommon_progress_bar);

		setCommunitySchemeAction();
		setDontShowTodayButton(parentDialog);
	}

	/**
	 * When the flag is false, the method returns before dontShowTodayLayout is assigned. The field
	 * stays null, which onPageStarted and displayDontShowToday check for.
	 */
	private void setDontShowTodayButton(Dialog parentDialog) {
		boolean useDontShowToday = getArguments().getBoolean(KEY_USE_DONTSHOWTODAY);

		if (!useDontShowToday) {
			ToyLog.d("Don't Show Today button is not Displayed. useDontShowToday : " + useDontShowToday);
			return;
		}

		dontShowTodayCheckBox = findViewById(R.id.dontShowTodayCheckBox);
		TextView dontShowTodayText = findViewById(R.id.dontShowTodayText);
		dontShowTodayText.setText(NUILocaleManager.localizedContext(applicationContext).getString(com.callalin.platform.ui.R.string.dont_show_today));

		dontShowTodayLayout = findViewById(R.id.dontShowTodayLayout);
		dontShowTodayLayout.setVisibility(View.VISIBLE);

		dontShowTodayLayout.setOnClickListener(new NUIClickListener() {
			@Override
			protected void onSwallowClick(View view) {
				int groupServiceCode = getArguments().getInt(KEY_GROUP_CODE, 0);
				NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
				// The click flips the checkbox from its previous state. If it was unchecked,
				// today's date is saved as an eight-digit yyyyMMdd string under the group code; if
				// it was checked, an empty string is saved. Either way the dialog then closes.
				final boolean isChecked = dontShowTodayCheckBox.isChecked();
				dontShowTodayCheckBox.setChecked(!isChecked);

				if (!isChecked) {
					pref.setNotShowDateForShowToday(groupServiceCode, NXDateUtil.getCurrentTimeFormat(KEY_DATE_FORMAT));
				} else {
					pref.setNotShowDateForShowToday(groupServiceCode, "");
				}

				dismiss();
			}
		});
	}

	/**
	 * Returns 0 for null, empty or non-numeric input. For example, "42" gives 42 and "abc" gives 0
	 * after a log line.
	 */
	private long parseCommunityId(String communityIdValue) {
		if (NXStringUtil.isNullOrEmpty(communityIdValue)) {
			return 0L;
		}

		long communityId = 0;

		try {
			communityId = Long.parseLong(communityIdValue);
		} catch (NumberFormatException e) {
			ToyLog.d("community Id is invalid format! : " + communityIdValue);
		}

		return communityId;
	}

	private void setCommunitySchemeAction() {
		// A fresh list replaces any scheme actions already held in schemeActions.
		schemeActions = new ArrayList<>();
		schemeActions.add(new NXPSchemeAction(SCHEME_COMMUNITY, schemeActionListener));
		schemeActions.add(new NXPSchemeAction(SCHEME_BROWSER, schemeActionListener));
	}

	@Override
	public WebViewClient getWebViewClient() {
		return new NPWebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// The row is hidden while a page loads, and onPageFinished decides again whether
				// to show it.
				if (dontShowTodayLayout != null) {
					dontShowTodayLayout.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				displayDontShowToday();
				changeToolbarGravity();
				setToolbarVisibilityTouchEvent();
			}
		};
	}

	/**
	 * The touch listener is attached only when there is history or more than one web view. It is
	 * not removed here when that condition stops holding.
	 */
	private void setToolbarVisibilityTouchEvent() {
        if(webViewList.size() == 1 && !currentWebView.canGoBack()) {
            return;
        }

        currentWebView.setOnTouchListener(touchListener);
	}

    /**
     * Back first navigates within currentWebView and refreshes the layout. Otherwise it closes a
     * stacked window, or, when only one web view is left, clears the list and dismisses.
     */
    @Override
    public void onBackPressed() {
        hideProgressbar();

        if(currentWebView.canGoBack()) {
            currentWebView.goBack();

            changeToolbarGravity();
            displayDontShowToday();
            setToolbarVisibilityTouchEvent();
        }
        else {
            if(webViewList.size() > 1) {
                closeWindow();
            }
            else {
                webViewList.clear();
                dismiss();
            }
        }
	}

    @Override
    public void closeWindow() {
        super.closeWindow();

        displayDontShowToday();
        changeToolbarGravity();
        setToolbarVisibilityTouchEvent();
    }

    @Override
	public String getDialogName() {
		return "today";
	}

	@Override
	public NXToyRequestTag getRequestTag() {
		return NXToyRequestTag.ShowToday;
	}

	/**
	 * The row is shown only on the first page of a single web view. INVISIBLE hides it but keeps
	 * its layout space.
	 */
	private void displayDontShowToday() {
		if(dontShowTodayLayout == null) {
			return;
		}

		if (webViewList.size() == 1 && !currentWebView.canGoBack()) {
			dontShowTodayLayout.setVisibility(View.VISIBLE);
		} else {
			dontShowTodayLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The toolbar goes to the top on the first page of a single web view, and to the bottom
	 * otherwise. For example, two web views, or one web view with history, give BOTTOM.
	 */
	private void changeToolbarGravity() {
		if(toolbar == null) {
			return;
		}

		// The cast requires the toolbar's parent to be a FrameLayout; any other parent throws
		// ClassCastException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();

		if (webViewList.size() == 1 && !currentWebView.canGoBack()) {
			params.gravity = Gravity.TOP;
		}
		else {
			params.gravity = Gravity.BOTTOM;
		}

		toolbar.setLayoutParams(params);
	}

	/**
	 * The listener receives the meta string from the community success callback. When it is null,
	 * that callback only closes the dialog.
	 */
	public void setTodayMetaCallbackListener(TodayMetaCallbackListener todayMetaCallbackListener) {
		this.metaCallbackListener = todayMetaCallbackListener;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		changeToolbarGravity();
		setToolbarVisibilityTouchEvent();
	}

	@Override
	protected List<Integer> getManagedViewIdList() {
		return Arrays.asList(com.callalin.platform.ui.R.id.closeBtn
				, com.callalin.platform.ui.R.id.backBtn
				, R.id.dontShowTodayLayout
				, R.id.npcommon_progress_bar
                , R.id.webViewContainer
		);
	}

	/**
	 * Implemented by callers to receive the meta string passed back when the community screen
	 * opens.
	 */
	public interface TodayMetaCallbackListener {
		void onClick(String meta);
	}
}
