/*
 * Lists the terms (layout nxp_terms_agreement_view), each as a check box (already checked when
 * agreed) with its required or optional mark and a View button that opens its page. Agree is
 * enabled while every required term is checked. Agree puts the answers (checked: agreed, else
 * disagreed) to the server with NXPTerms.agreeTerms; on success the terms take the answers, the
 * push-agreement toasts show, a new npToken goes to the token callback, and the listener gets code
 * 0; on failure it gets the error's code and texts. Close or back reports USER_CANCEL. Every result
 * carries the request tag given, and only the first one is reported.
 */
package com.callalin.platform.ui.auth.terms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core_ktx.auth.terms.NXPTerms;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;
import com.callalin.platform.ui.util.NUILocaleManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The dialog reports through dispatchResult only, and that method drops the listener on first use.
 * So whichever of agree's outcome or dispatchResultOnTeardown's cancel comes first is the one the
 * caller sees.
 */
public class NPTermsAgreementDialog extends NPDialogBase {
    public static final String TAG = "NPTermsAgreementDialog";
    private static final String KEY_REQUEST_TAG = "requestTag";
    private static final String KEY_SHOW_PROGRESS = "showProgress";

    /**
     * Parallel by index with checkBoxes: row i's check box belongs to terms.get(i).
     */
    private List<NXToyTerm> terms = new ArrayList<>();
    private String ticket;
    private NUILegacyListener resultListener;
    private NUILegacyCompatibleTerms.NUIUpdateNpTokenCallback npTokenCallback;
    /**
     * Rebuilt in createView, one per term in the same order. requiredTermsChecked and agree both
     * index it with the terms' positions.
     */
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * The request tag and progress flag live in the arguments bundle, so they are read back from
     * there when a result is stamped and when agree runs.
     */
    public static NPTermsAgreementDialog newInstance(Activity activity, int requestTag, boolean isShowProgressDialog) {
        NPTermsAgreementDialog dialog = new NPTermsAgreementDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putInt(KEY_REQUEST_TAG, requestTag);
        args.putBoolean(KEY_SHOW_PROGRESS, isShowProgressDialog);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Must be called before createView, which builds the rows from these terms. A null list
     * becomes empty, giving no rows and an Agree button that starts enabled.
     */
    public void setTerms(List<NXToyTerm> terms, String ticket) {
        this.terms = terms != null ? terms : new ArrayList<>();
        this.ticket = ticket;
    }

    public void setResultListener(NUILegacyListener listener, NUILegacyCompatibleTerms.NUIUpdateNpTokenCallback callback) {
        this.resultListener = listener;
        this.npTokenCallback = callback;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.nxp_terms_agreement_view, container, false);
        Context localizedContext = NUILocaleManager.localizedContext(applicationContext);
        ((TextView) rootView.findViewById(R.id.title)).setText(localizedContext.getString(R.string.npres_terms_title));
        Button agreeButton = rootView.findViewById(R.id.agreeButton);
        agreeButton.setText(localizedContext.getString(R.string.npres_terms_agree));

        LinearLayout termsLayout = rootView.findViewById(R.id.termsLayout);
        // Cleared so that a second createView does not leave old boxes ahead of the new ones and
        // shift the indexes away from terms.
        checkBoxes.clear();
        for (NXToyTerm term : terms) {
            CheckBox checkBox = new CheckBox(getActivity());
            // Only TERMS_TYPE_OPTIONAL gets the optional label; any other value is shown and
            // treated as required, as in requiredTermsChecked.
            checkBox.setText(localizedContext.getString(term.optional == NXPTermsManager.TERMS_TYPE_OPTIONAL
                    ? R.string.npres_terms_optional : R.string.npres_terms_required, term.title));
            checkBox.setChecked(term.isAgree == NXPTermsManager.TERMS_AGREE);
            // Each toggle rescans every required term rather than tracking a count.
            checkBox.setOnCheckedChangeListener((button, checked) -> agreeButton.setEnabled(requiredTermsChecked()));
            checkBoxes.add(checkBox);

            Button viewButton = new Button(getActivity());
            viewButton.setText(localizedContext.getString(R.string.npres_terms_view));
            viewButton.setOnClickListener(new NUIClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    NXPTermsManager.getInstance().showTermsDetail(getActivity(), term.title, term.termID);
                }
            });

            LinearLayout row = new LinearLayout(getActivity());
            // Width 0 with weight 1 lets the check box take the row's remaining width, leaving the
            // View button at its natural size.
            row.addView(checkBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(viewButton);
            termsLayout.addView(row);
        }
        agreeButton.setEnabled(requiredTermsChecked());
        agreeButton.setOnClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                agree();
            }
        });
        rootView.findViewById(R.id.closeBtn).setOnClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackPressed();
            }
        });
        return rootView;
    }

    /**
     * For example, terms [required, optional] with boxes [checked, unchecked] gives true, while
     * leaving the first one unchecked gives false. An empty list gives true.
     */
    private boolean requiredTermsChecked() {
        for (int i = 0; i < terms.size(); i++) {
            if (terms.get(i).optional != NXPTermsManager.TERMS_TYPE_OPTIONAL && !checkBoxes.get(i).isChecked()) {
                return false;
            }
        }
        return true;
    }

    private void agree() {
        // Answers are fresh objects carrying only termID and isAgree, so the dialog's own terms
        // stay unchanged if the server call fails.
        List<NXToyTerm> answers = new ArrayList<>();
        for (int i = 0; i < terms.size(); i++) {
            NXToyTerm answer = new NXToyTerm();
            answer.termID = terms.get(i).termID;
            answer.isAgree = checkBoxes.get(i).isChecked() ? NXPTermsManager.TERMS_AGREE : NXPTermsManager.TERMS_DISAGREE;
            answers.add(answer);
        }
        if (getArguments().getBoolean(KEY_SHOW_PROGRESS)) {
            showProgressDialog();
        }
        // The callback runs whether or not a progress dialog was shown, and dismissProgressDialog
        // is called in both cases.
        NXPTerms.agreeTerms(NXToySessionManager.getInstance().getAuthRequestCredential(), answers, ticket, (npToken, error) -> {
            dismissProgressDialog();
            if (error != null) {
                dispatchResult(new NXToyResult(error.getErrorCode(), NXStringUtil.getOrEmpty(error.getErrorText()),
                        NXStringUtil.getOrEmpty(error.getErrorDetail())));
            } else {
                // Only after success do the shown terms take the answers, matched by index, before
                // the push-agreement check reads them.
                for (int i = 0; i < terms.size(); i++) {
                    terms.get(i).isAgree = answers.get(i).isAgree;
                }
                Activity activity = getActivity();
                if (activity != null) {
                    NXPTermsManager.getInstance().showPushAgreementToastIfNeeded(activity, terms);
                }
                // A null or empty npToken, or a missing callback (as on the policy path), skips
                // the token update.
                if (NXStringUtil.isNotEmpty(npToken) && npTokenCallback != null) {
                    npTokenCallback.onUpdate(npToken);
                }
                dispatchResult(new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", ""));
            }
            // Dismissed after the result is dispatched, so the later cancel from
            // dispatchResultOnTeardown finds no listener and sends nothing.
            dismiss();
            // The callback is a Kotlin function type, so it must return Unit.INSTANCE when called
            // from Java.
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onBackPressed() {
        // The close button is routed here as well; this method itself sends no result.
        dismiss();
    }

    @Override
    protected void dispatchResultOnTeardown() {
        dispatchResult(new NXToyResult(NXToyErrorCode.USER_CANCEL.getCode(), "user cancel", "user cancel"));
    }

    /**
     * A null listener means a result was already reported or none was set, and the call does
     * nothing.
     */
    private void dispatchResult(NXToyResult result) {
        NUILegacyListener listener = resultListener;
        if (listener == null) {
            return;
        }
        // Cleared before the call, so even if the listener's own code leads to another dispatch,
        // it is not reported twice.
        resultListener = null;
        // Overwrites any tag the result carried with the one given to newInstance.
        result.requestTag = getArguments().getInt(KEY_REQUEST_TAG);
        listener.onResult(result);
    }
}
