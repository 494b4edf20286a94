/*
 * Offers a list of share targets and sends the title, content and URL taken from the fragment
 * arguments through the chosen one, then reports a single NXToyShareResult to the listener and
 * dismisses. A tap on a button reads the share type stored in its tag and routes it to the SMS,
 * e-mail, Facebook or package-targeted send path. Most paths register an activity-result callback
 * and then launch an activity, and the callback reports the preset code whatever the launched
 * activity returns. dispatchResult clears the listener before calling it, so a share result and
 * the teardown result never both arrive.
 */
package com.callalin.platform.ui.auth.sns;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.constants.NXToyShareType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXActivityUtil;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.auth.provider.facebook.NPFacebook;
import com.callalin.platform.ui.auth.sns.view.NXPShareView;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;
import com.callalin.platform.ui.util.NUILocaleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.npaccount.auth.result.NXToyShareResult;

public class NPShareDialog extends NPDialogBase {

	public static final String TAG = NPShareDialog.class.getSimpleName();

	/**
	 * Argument keys under which newInstance stores the share data and createView and share read it
	 * back.
	 */
	public final static String KEY_CONTENT = "content";
	public final static String KEY_TITLE = "title";
	public final static String KEY_URL = "url";
	
	private String title;
	private String content; 
	private String url;

	/**
	 * Single-use: dispatchResult sets it to null before calling it.
	 */
	private NUILegacyListener resultListener;

	public static NPShareDialog newInstance(Activity activity, String title, String content, String url){

		NPShareDialog fragment = new NPShareDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", getToyDefaultTheme(activity));
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_CONTENT, content);
		bundle.putString(KEY_URL, url);
		
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		NXPShareView shareView = (NXPShareView) inflater.inflate(R.layout.nxp_share_view, container, false);

		// The URL is read further down, so title, content and url are all filled in before any
		// button can be tapped.
		title = this.getArguments().getString(KEY_TITLE);
		content = this.getArguments().getString(KEY_CONTENT);
		List<NXToyShareType> prefList = new ArrayList<>();
		prefList.add(NXToyShareType.LINE);
		prefList.add(NXToyShareType.BAND);
		prefList.add(NXToyShareType.SMS);
		prefList.add(NXToyShareType.EMAIL);
		prefList.add(NXToyShareType.FACEBOOK);
		prefList.add(NXToyShareType.TWITTER);

		// Sorts ascending by numeric type code, so the on-screen order follows getType() and not
		// the order of the add calls above.
		Collections.sort(prefList, new Comparator<NXToyShareType>() {
			@Override
			public int compare(NXToyShareType type1, NXToyShareType type2) {
				return type1.getType()-type2.getType();
			}
		});


		// Wraps the application context so the description string resolves in the locale chosen by
		// NUILocaleManager.
		Context context = NUILocaleManager.localizedContext(applicationContext);

		url = this.getArguments().getString(KEY_URL);
		shareView.setTitle(NXToyCommonPreferenceController.getInstance().getServiceTitle());
		shareView.setDescriptionText(context.getString(R.string.npshare_text));

		shareView.setListAdapter(new NXPShareTypeListAdapter(getActivity(), R.layout.nxp_share_button, prefList));
		shareView.setOnCloseButtonClickListener(new NUIClickListener() {
			@Override
			public void onSwallowClick(View v) {
				onBackPressed();
			}
		});
		return shareView;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void dispatchResultOnTeardown() {
		// Reported when the dialog closes with no share result sent yet: a success code with
		// shareAppNo set to ALL's type stands for closing without picking a target.
		NXToyShareResult result = new NXToyShareResult(
				NXToyErrorCode.SUCCESS.getCode(), "", "");
		result.result.shareAppNo = NXToyShareType.ALL.getType();
		dispatchResult(result);
	}

	private void dispatchResult(NXToyResult result) {
		if (this.resultListener == null) {
			return;
		}
		// The listener is cleared before the call, so a dismiss triggered from inside onResult
		// finds it null and sends nothing more.
		NUILegacyListener listener = this.resultListener;
		this.resultListener = null;
		listener.onResult(result);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Builds a fresh view with no parent container on every configuration change, reading the
		// arguments and the sorted list again, so the layout matches the new configuration.
		View view = createView(getSupportLayoutInflater(), null);
		setDialogContentView(view);
	}

	/**
	 * <p>If you want result of this dialog,<br>
	 * please use this function to add listener.</p>
	 */
	public void setResultListener(NUILegacyListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * 공유 외부앱 실행 호출 함수
	 */
	private void share(final int shareType, String appName){
		Intent itSend = new Intent(Intent.ACTION_SEND);
		itSend.setType("text/plain");
		itSend.putExtra(Intent.EXTRA_TEXT, "[" + title + "]\n" + content + "\n" + url);
		// Restricts the send to one app package; isIntentAvailable below then checks whether that
		// app is installed.
		itSend.setPackage(appName);
		if(NXActivityUtil.isIntentAvailable(this.getActivity(),itSend)){
			// Facebook goes through NPFacebook instead of the intent, and its listener reports the
			// response code and message it receives, then dismisses.
			if(shareType == NXToyShareType.FACEBOOK.getType()){

				NPFacebook facebook = new NPFacebook(getActivity());
				Bundle bundle = new Bundle();
				Dialog dialog = getDialog();
				
				if(dialog != null){
					// Stays an empty Bundle when there is no Dialog; otherwise it holds the
					// dialog's saved state.
					bundle = dialog.onSaveInstanceState();
				}
				

				facebook.share(getActivity(), bundle, title, content, url, null, new NPAuthListener() {
					@Override
					public void onResult(int responseCode, String message, Bundle bundle) {
						NXToyShareResult result = new NXToyShareResult(responseCode, message,message);
						result.result.shareAppNo = shareType;
						dispatchResult(result);
						dismiss();
					}
				});
				return;
			}
			commonShareActivityForResult(getActivity(), itSend, shareType, NXToyErrorCode.SUCCESS.getCode() , "");

		}else{
			// If no installed app handles the send, the store page for that package opens instead,
			// and the result carries SHARE_NOT_INSTALLED once that activity returns.
			Uri uri = Uri.parse("market://details?id=" + appName);
			itSend = new Intent(Intent.ACTION_VIEW, uri);
			itSend.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			commonShareActivityForResult(getActivity(), itSend, shareType, NXToyErrorCode.SHARE_NOT_INSTALLED.getCode(), "Application for share method is not installed");
		}
	}
	
	/**
	 * 공유 액티비티 실행 호출에 대한 결과를 반환해주는 함수
	 */
	private void commonShareActivityForResult(Activity activity, Intent intent, final int shareType, final int errorCode, final String errorMessage){
		// The callback is registered under the same Share request code used by
		// startActivityForResult below, so the returning activity is routed to it.
		NPActivityResultManager.getInstance().registerActivityResultCallback(
				NXToyRequestTag.Share.getValue(),
				new NPActivityResultManager.ActivityResultCallback() {

					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
						// resultCode and data are ignored: the code reported is the one fixed by
						// the caller, e.g. SUCCESS for a launched share app.
						NXToyShareResult result = new NXToyShareResult(errorCode, errorMessage, "");
						result.result.shareAppNo = shareType;
						dispatchResult(result);
						dismiss();
					}
				}
		);

		activity.startActivityForResult(intent, NXToyRequestTag.Share.getValue());
	}

	/**
	 * 공유방식별 문자 공유
	 */
	private void SMS(final int shareType){
		// The body goes in the "sms_body" extra of an ACTION_SENDTO intent; as for e-mail, with no
		// app for it the failure is reported and the dialog dismissed without launching anything.
		Uri uri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", "["+title +"]\n"+ content + "\n"+url );
		if (!NXActivityUtil.isIntentAvailable(this.getActivity(), intent)) {
			NXToyShareResult result = new NXToyShareResult(NXToyErrorCode.SHARE_NOT_INSTALLED.getCode(), "Application for share method is not installed", "");
			result.result.shareAppNo = shareType;

			dispatchResult(result);
			dismiss();
			return;
		}
		commonShareActivityForResult(getActivity(), intent, shareType, NXToyErrorCode.SUCCESS.getCode() , "");
	}

	/**
	 * 공유방식별 이메일 공유
	 * @param shareType 공유 방식 타입
	 */
	private void Email(final int shareType){
		Intent itSend = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		itSend.putExtra(Intent.EXTRA_SUBJECT, title);
		itSend.putExtra(Intent.EXTRA_TEXT, content+"\n"+url);
		// When no app can handle the mailto intent, the failure is reported and the dialog
		// dismissed right away without launching anything.
		if (!NXActivityUtil.isIntentAvailable(this.getActivity(), itSend)) {
			NXToyShareResult result = new NXToyShareResult(NXToyErrorCode.SHARE_NOT_INSTALLED.getCode(), "Application for share method is not installed", "");
			result.result.shareAppNo = shareType;

			dispatchResult(result);
			dismiss();
			return;
		}
		commonShareActivityForResult(getActivity(), itSend, shareType, NXToyErrorCode.SUCCESS.getCode() , "");
	}

	private final NUIClickListener shareSnsClickListener = new NUIClickListener() {
		@Override
		protected void onSwallowClick(View v){
			// The tag is the Integer from getView's setTag, turned back into an int through its
			// string form.
			int shareType = Integer.parseInt(v.getTag().toString());
			// Stays empty for any type not matched below, so share then targets no package name.
			String appName = "";
			if(shareType == NXToyShareType.SMS.getType()){
				SMS(shareType);
			}else if(shareType == NXToyShareType.EMAIL.getType()){
				Email(shareType);
			}else{
				if(shareType == NXToyShareType.BAND.getType()){
					appName = NXToyShareType.BAND.getPackageName();
				}else if(shareType == NXToyShareType.LINE.getType()){
					appName = NXToyShareType.LINE.getPackageName();
				}else if(shareType == NXToyShareType.TWITTER.getType()){
					appName = NXToyShareType.TWITTER.getPackageName();
				}else if(shareType == NXToyShareType.FACEBOOK.getType()){
					appName = NXToyShareType.FACEBOOK.getPackageName();
				}

				share(shareType, appName);
			}
		}
	};

	/**
	 * Each row is a Button showing one share type, with its icon, tag and the shared click
	 * listener.
	 */
	private class NXPShareTypeListAdapter extends ArrayAdapter<NXToyShareType>{

		private final int layoutResId;

		public NXPShareTypeListAdapter(Context context, int layoutResId, List<NXToyShareType> types) {
			super(context, layoutResId, types);
			this.layoutResId = layoutResId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NXToyShareType shareType = getItem(position);
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(this.layoutResId, parent, false);
			}

			Button shareButton = (Button) convertView;
			// Binding is skipped when the row or its item is null, and the view is returned as it
			// is.
			if(shareButton != null && shareType != null) {
				shareButton.setBackgroundResource(getShareResIdFromType(shareType));
				shareButton.setTag(shareType.getType());
				shareButton.setOnClickListener(shareSnsClickListener);
				shareButton.setText(shareType.toString());
			}
			return convertView;
		}

		private int getShareResIdFromType(NXToyShareType type) {
			switch (type) {
				case LINE:
					return R.drawable.ic_share_line;
				case BAND:
					return R.drawable.ic_share_band;
				case SMS:
					return R.drawable.ic_share_sms;
				case EMAIL:
					return R.drawable.ic_share_mail;
				case FACEBOOK:
					return R.drawable.ic_share_facebook;
				case TWITTER:
					return R.drawable.ic_share_x;
				default:
					// Returns 0 for other types, such as ALL, which never appears in the list
					// built in createView.
					return 0;
			}
		}
	}
}
