/*
 * Shows a modal alert with three lines of text, a positive and a negative button, and a button
 * that runs a caller-supplied action to show the play-now code. Callers must set the texts and
 * runnables before createView runs, because initView copies the fields into the content view only
 * once. Whichever of the positive, negative or teardown paths dispatches first clears both
 * runnables, so at most one button callback ever runs. Orientation changes are passed on to both
 * views so they can resize.
 */
package com.callalin.platform.ui.auth.selector.playnow.dialog;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.platform.ui.R;
import com.callalin.platform.ui.auth.selector.playnow.view.NXPPlayNowCodeAlertContentView;
import com.callalin.platform.ui.auth.selector.playnow.view.NXPPlayNowCodeAlertView;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;

public class NXPPlayNowCodeAlertDialog extends NPDialogBase {

	public static final String TAG = NXPPlayNowCodeAlertDialog.class.getSimpleName();

	private String positiveButtonText;
	private String negativeButtonText;

	private NXPPlayNowCodeAlertView alertView;
	private NXPPlayNowCodeAlertContentView contentView;

	/**
	 * Runs when the show-code button is tapped; unlike the other two buttons, this path does not
	 * dismiss the dialog.
	 */
	private Runnable playnowCodeSelectorViewer;
	private Runnable positiveButtonClickRunnable;
	private Runnable negativeButtonClickRunnable;

	private String line1Text;
	private String line2Text;
	private String line3Text;

	public static NXPPlayNowCodeAlertDialog newInstance(Activity activity) {

		NXPPlayNowCodeAlertDialog fragment = new NXPPlayNowCodeAlertDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", getToyDefaultTheme(activity));

		fragment.setArguments(bundle);

		return fragment;
	}

	public void setPlaynowCodeSelectorViewer(Runnable runnable) {
		playnowCodeSelectorViewer = runnable;
	}

	/**
	 * Reads the fields once, so setter calls made after the view exists do not reach the content
	 * view.
	 */
	private void initView() {
		contentView.setShowPlayNowCodeButtonClickListener(this::showPlayNowCode);
		contentView.setPositiveButtonText(positiveButtonText);
		contentView.setNegativeButtonText(negativeButtonText);

		// Dispatching before dismiss clears both runnables, so if dismissal leads to
		// dispatchResultOnTeardown the negative runnable is already null and does not run as well.
		contentView.setPositiveButtonClickListener(() -> {
			dispatchPositive();
			dismiss();
		});

		contentView.setNegativeButtonClickListener(() -> {
			dispatchNegative();
			dismiss();
		});

		contentView.setLine1Text(line1Text);
		contentView.setLine2Text(line2Text);
		contentView.setLine3Text(line3Text);

		// The content view sits inside the alert view's scroll area, then both views are sized for
		// the orientation the device has right now.
		alertView.setScrollViewContents(contentView);
		updateLayoutParams(getResources().getConfiguration().orientation);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		alertView = (NXPPlayNowCodeAlertView) inflater.inflate(
				R.layout.nxp_play_now_code_alert_view,
				container,
				false
		);
		contentView = (NXPPlayNowCodeAlertContentView) inflater.inflate(
				R.layout.nxp_play_now_code_alert_content_view,
				container,
				false
		);
		// Both views must be inflated before initView, which dereferences contentView and
		// alertView.
		initView();
		return alertView;
	}

	private void showPlayNowCode() {
		if(playnowCodeSelectorViewer != null) {
			playnowCodeSelectorViewer.run();
		}
	}

	private void updateLayoutParams(int orientation) {
		// A configuration change can arrive before createView has inflated the views, so each view
		// is null-checked.
		if (alertView != null) {
			alertView.updateLayoutParams(orientation);
		}
		if (contentView != null) {
			contentView.updateLayoutParams(orientation);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void dispatchResultOnTeardown() {
		// Closing without a button counts as a negative answer; if a button already dispatched,
		// the runnable is null and nothing runs.
		dispatchNegative();
	}

	private void dispatchNegative() {
		// The runnable is copied before the fields are cleared so it still runs, and clearing
		// first keeps a re-entrant dismiss from running it twice.
		Runnable pending = negativeButtonClickRunnable;
		consumeRunnables();
		if(pending != null) {
			pending.run();
		}
	}

	private void dispatchPositive() {
		Runnable pending = positiveButtonClickRunnable;
		consumeRunnables();
		if(pending != null) {
			pending.run();
		}
	}

	private void consumeRunnables() {
		positiveButtonClickRunnable = null;
		negativeButtonClickRunnable = null;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		updateLayoutParams(configuration.orientation);
	}

	/**
	 * Must be called before the view is created; the text is applied in initView and the runnable
	 * is consumed on first dispatch.
	 */
	public void setPositiveButton(String text, Runnable runnable) {
		this.positiveButtonText = text;
		this.positiveButtonClickRunnable = runnable;
	}

	public void setNegativeButton(String text, Runnable runnable) {
		this.negativeButtonText = text;
		this.negativeButtonClickRunnable = runnable;
	}

	public void setLine1Text(String text) {
		this.line1Text = text;
	}

	public void setLine2Text(String text) {
		this.line2Text = text;
	}

	public void setLine3Text(String text) {
		this.line3Text = text;
	}
}
