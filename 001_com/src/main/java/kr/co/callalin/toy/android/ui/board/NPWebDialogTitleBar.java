/*
 * Provides the base for web dialogs with a title bar. createView builds the WebView before
 * delegating. initContent inflates the nxp_web layout, starts with the back button hidden, keeps
 * the title text view, and fills the container with the WebView. The view ids it looks up are the
 * ones it returns from getManagedViewIdList, including the title.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;

public abstract class NPWebDialogTitleBar extends NPWebDialogBase {

	public final static String TAG = "NPWebDialogTitleBar";

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		currentWebView = new WebView(inflater.getContext());
		return super.createView(inflater, container);
	}

	@Override
	public void initContent(Dialog parentDialog) {
		webInfo = NXJsonUtil.fromObject(getArguments().getString("web_info", "{}"), NXPWebInfo.class);

		setDialogContentView(R.layout.nxp_web);

		backButton = findViewById(com.callalin.platform.ui.R.id.backBtn);
		// INVISIBLE keeps the button's space in the title bar, so the title does not shift when
		// the button is shown later.
		backButton.setVisibility(View.INVISIBLE);

		titleTextView = findViewById(com.callalin.platform.ui.R.id.title);

		webViewContainer = findViewById(com.callalin.platform.ui.R.id.webViewContainer);
		webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		closeButton = findViewById(com.callalin.platform.ui.R.id.closeBtn);
		progressBar = findViewById(R.id.npcommon_progress_bar);
	}

	@Override
	List<Integer> getManagedViewIdList() {
		return Arrays.asList(com.callalin.platform.ui.R.id.backBtn
                , com.callalin.platform.ui.R.id.title
                , com.callalin.platform.ui.R.id.webViewContainer
                , com.callalin.platform.ui.R.id.closeBtn
                , R.id.npcommon_progress_bar);
	}
}
