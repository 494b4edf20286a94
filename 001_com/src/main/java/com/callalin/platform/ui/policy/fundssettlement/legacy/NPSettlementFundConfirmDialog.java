/*
 * Asks an agreement question about the item, with yes, no, close and back controls, and reports
 * one outcome to an NPSettlementFundConfirmListener. Yes opens NPFundsSettlementItemConfirmDialog
 * on top and waits, forwarding its confirm as onComplete and its close as onClose before
 * dismissing itself. No sends onComplete with a SETTLEMENT_FUND_DISAGREE result, and back sends
 * onCancel. The teardown hook sends onClose if nothing was sent earlier. Every dispatch clears the
 * listener before calling it, so the first outcome wins.
 */
package com.callalin.platform.ui.policy.fundssettlement.legacy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core_ktx.localization.NXPLocale;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;
import com.callalin.platform.ui.policy.fundssettlement.legacy.view.NXPSettlementFundConfirmView;
import com.callalin.platform.ui.util.NUILocaleManager;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class NPSettlementFundConfirmDialog extends NPDialogBase {

    public static final String KEY_ITEM_NAME = "itemName";
    public static final String KEY_ITEM_PRICE = "itemPrice";
    public static final String TAG = "NPSettlementFundConfirmDialog";

    /**
     * Only onComplete carries a result (confirm or disagree); for onClose and onCancel the
     * receiver decides what they mean.
     */
    public interface NPSettlementFundConfirmListener {
        void onComplete(NXToyResult result);
        void onClose();
        void onCancel();
    }

    private String itemName;
    private String itemPrice;

    /**
     * Never shown here; it is only forwarded to the item confirmation opened by yes.
     */
    private List<NXToyTerm> policyTerms;

    private NPSettlementFundConfirmListener resultListener;

    public static NPSettlementFundConfirmDialog newInstance(Activity activity, String itemName, String itemPrice) {
        NPSettlementFundConfirmDialog dialog = new NPSettlementFundConfirmDialog();

        Bundle data = new Bundle();
        data.putInt("android:theme", getToyDefaultTheme(activity));

        data.putString(KEY_ITEM_NAME, itemName);
        data.putString(KEY_ITEM_PRICE, itemPrice);

        dialog.setArguments(data);

        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        NXPSettlementFundConfirmView rootView = (NXPSettlementFundConfirmView)inflater.inflate(R.layout.nxp_settlement_fund_confirm_view, container, false);

        Bundle data = getArguments();
        itemName = data.getString(KEY_ITEM_NAME);
        itemPrice = data.getString(KEY_ITEM_PRICE);

        Context jajpLocalizedContext = NUILocaleManager.localizedContext(applicationContext, NXPLocale.LOCALE.JA_JP);
        rootView.setTitle(jajpLocalizedContext.getString(R.string.npsettlementfund_minor_agree_title));
        // The item name is passed twice, so the format string's first two placeholders both
        // receive it.
        rootView.setDescriptionText(String.format(jajpLocalizedContext.getString(R.string.npsettlementfund_minor_agree_desc), itemName, itemName));

        // Yes keeps this dialog open beneath the item confirmation, and it is dismissed only when
        // that dialog reports back.
        rootView.setYesButton(jajpLocalizedContext.getString(R.string.yes), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                showSettlementFundItemConfirm();
            }
        });

        // No ends the flow through onComplete rather than onClose, so the receiver gets the
        // disagree code instead of a cancel.
        rootView.setNoButton(jajpLocalizedContext.getString(R.string.no), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                NXToyResult result = new NXToyResult(NXToyErrorCode.SETTLEMENT_FUND_DISAGREE.getCode(), "Not agree", "Not agree");
                result.requestTag = NXToyRequestTag.GetPolicyList.getValue();
                dispatchComplete(result);
                dismiss();
            }
        });

        rootView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                onBackPressed();
            }
        });

        // The back button reports onCancel, which is separate from close, so the receiver can keep
        // its own screen open.
        rootView.setOnBackButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                dispatchCancel();
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Public entry with the same effect as the close button.
     */
    public void onCloseBtnClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reports onClose only when no other outcome has been dispatched.
     */
    @Override
    protected void dispatchResultOnTeardown() {
        dispatchClose();
    }

    private void dispatchClose() {
        NPSettlementFundConfirmListener listener = resultListener;
        if (listener == null) {
            return;
        }
        resultListener = null;
        listener.onClose();
    }

    private void dispatchCancel() {
        NPSettlementFundConfirmListener listener = resultListener;
        if (listener == null) {
            return;
        }
        resultListener = null;
        listener.onCancel();
    }

    private void dispatchComplete(NXToyResult result) {
        NPSettlementFundConfirmListener listener = resultListener;
        if (listener == null) {
            return;
        }
        resultListener = null;
        listener.onComplete(result);
    }

    public void setResultListener(NPSettlementFundConfirmListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setPolicyTerms(List<NXToyTerm> terms) {
        if (terms != null) {
            this.policyTerms = terms;
        } else {
            this.policyTerms = new ArrayList<>();
        }
    }

    /**
     * The item confirmation's onClose result is dropped; this dialog reports a bare onClose
     * instead, which its opener turns into its own cancel result.
     */
    private void showSettlementFundItemConfirm() {
        NPFundsSettlementItemConfirmDialog dialog = NPFundsSettlementItemConfirmDialog.newInstance(getActivity(), itemName, itemPrice);
        dialog.setResultListener(new NPFundsSettlementItemConfirmDialog.NPSettlementFundItemConfirmListener() {
            @Override
            public void onConfirm(NXToyResult result) {
                dispatchComplete(result);
                dismiss();
            }

            @Override
            public void onClose(NXToyResult result) {
                dispatchClose();
                dismiss();
            }
        });
        // Terms must be set before showDialog because the item confirmation reads them while
        // building its view.
        dialog.setPolicyTerms(policyTerms);
        dialog.showDialog(getActivity(), NPFundsSettlementItemConfirmDialog.TAG);
    }
}
