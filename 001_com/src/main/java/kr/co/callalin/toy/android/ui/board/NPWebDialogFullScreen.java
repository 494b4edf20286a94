/*
 * Provides the base for full-screen web dialogs. createView builds the WebView before delegating,
 * and initContent puts that WebView into the container of the nui_common_web_legacy layout and
 * looks up the back button, close button and progress bar. Subclasses replace initContent with
 * their own layouts and extend getManagedViewIdList.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.ui.R;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;

public abstract class NPWebDialogFullScreen extends NPWebDialogBase {
	public final static String TAG = "NPWebDialogFullScreen";

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		// The WebView is built before delegating so that currentWebView is already set when
		// initContent adds it to the container.
		currentWebView = new WebView(inflater.getContext());
		return super.createView(inflater, container);
	}

	@Override
	public void initContent(Dialog parentDialog) {
		webInfo = NXJsonUtil.fromObject(getArguments().getString("web_info", "{}"), NXPWebInfo.class);

		setDialogContentView(R.layout.nui_common_web_legacy);

		webViewContainer = findViewById(R.id.webViewContainer);
		webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		backButton = findViewById(R.id.backBtn);
		closeButton = findViewById(R.id.closeBtn);
		// The progress bar id comes from the account module's R class, while the other ids here
		// come from the platform UI R class.
		progressBar = findViewById(com.callalin.npaccount.R.id.npcommon_progress_bar);
	}

	@Override
	protected List<Integer> getManagedViewIdList() {
		return Arrays.asList(	R.id.closeBtn
		                      , R.id.backBtn
		                      , com.callalin.npaccount.R.id.npcommon_progress_bar
                              , R.id.webViewContainer
		);
	}
}
