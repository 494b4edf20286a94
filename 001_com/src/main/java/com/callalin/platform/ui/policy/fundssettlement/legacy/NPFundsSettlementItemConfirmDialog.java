/*
 * Shows the item name, price and policy terms and asks for a final purchase confirmation,
 * reporting the outcome to an NPSettlementFundItemConfirmListener. Both openers call
 * setResultListener and setPolicyTerms before showDialog, because createView reads the terms while
 * it builds the view. The alert's yes button sends onConfirm with error code 0. The teardown hook
 * sends onClose with a user-cancel result unless a confirm has already gone out. Each dispatch
 * clears the listener first, so at most one of the two callbacks fires, and only once.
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
import com.callalin.platform.ui.auth.terms.NXPTermsManager;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.common.NUIAlertDialog;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;
import com.callalin.platform.ui.policy.fundssettlement.legacy.view.NXPSettlementFundItemConfirmView;
import com.callalin.platform.ui.util.NUILocaleManager;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class NPFundsSettlementItemConfirmDialog extends NPDialogBase {

    public static final String KEY_ITEM_NAME = "itemName";
    public static final String KEY_ITEM_PRICE = "itemPrice";
    public static final String TAG = "NPFundsSettlementItemConfirmDialog";

    /**
     * onConfirm carries a code-0 success result; onClose carries the user-cancel result built at
     * teardown.
     */
    public interface NPSettlementFundItemConfirmListener {
        void onClose(NXToyResult result);
        void onConfirm(NXToyResult result);
    }

    /**
     * Set in createView and used again by onConfirm for the alert's button labels.
     */
    Context jajpLocalizedContext;
    private String itemName;
    private String itemPrice;
    /**
     * Read only in createView, so terms set after the view is built are not listed.
     */
    private List<NXToyTerm> policyTerms;
    private NPSettlementFundItemConfirmListener resultListener;

    public static NPFundsSettlementItemConfirmDialog newInstance(Activity activity, String itemName, String itemPrice) {
        NPFundsSettlementItemConfirmDialog dialog = new NPFundsSettlementItemConfirmDialog();

        Bundle data = new Bundle();
        data.putInt("android:theme", getToyDefaultTheme(activity));

        data.putString(KEY_ITEM_NAME, itemName);
        data.putString(KEY_ITEM_PRICE, itemPrice);

        dialog.setArguments(data);

        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        NXPSettlementFundItemConfirmView rootView = (NXPSettlementFundItemConfirmView)inflater.inflate(R.layout.nxp_settlement_fund_item_confirm_view, container, false);

        Bundle data = getArguments();
        itemName = data.getString(KEY_ITEM_NAME);
        itemPrice = data.getString(KEY_ITEM_PRICE);

        jajpLocalizedContext = NUILocaleManager.localizedContext(applicationContext, NXPLocale.LOCALE.JA_JP);
        rootView.setTitle(jajpLocalizedContext.getString(R.string.npsettlementfund_item_confirm_title));
        // These labels, and the alert text in onConfirm, are fixed literals in the source rather
        // than resources from the locale context.
        rootView.setItemNameText(String.format("商品: [%s]", itemName));
        rootView.setItemPriceText(String.format("価格: [%s]", itemPrice));

        // Null entries are skipped. Each remaining term becomes a row that opens its detail by
        // termID through NXPTermsManager, using the activity current at click time.
        if (policyTerms != null) {
            for (int i = 0; i < policyTerms.size(); i++) {
                NXToyTerm nxToyTerm = policyTerms.get(i);
                if (nxToyTerm != null) {
                    rootView.addTerm(nxToyTerm.title, new NUIClickListener() {
                        @Override
                        protected void onSwallowClick(View v) {
                            NXPTermsManager.getInstance().showTermsDetail(getActivity(), nxToyTerm.termID);
                        }
                    });
                }
            }
        }

        rootView.setOnConfirmButton(jajpLocalizedContext.getString(R.string.npsettlementfund_item_purchase), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                onConfirm();
            }
        });

        rootView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                // The close button goes through the same back handling as the system back key.
                onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends onClose with the user-cancel code and the GetPolicyList tag, unless dispatchConfirm
     * has already cleared the listener.
     */
    @Override
    protected void dispatchResultOnTeardown() {
        NXToyResult result = new NXToyResult(NXToyErrorCode.SETTLEMENT_FUND_USER_CANCELED.getCode(), "user cancel", "user cancel");
        result.requestTag = NXToyRequestTag.GetPolicyList.getValue();

        dispatchClose(result);
    }

    /**
     * Clearing the listener before calling it means that after either dispatch, the other one
     * finds null and returns.
     */
    private void dispatchClose(NXToyResult result) {
        NPSettlementFundItemConfirmListener listener = resultListener;
        if (listener == null) {
            return;
        }
        resultListener = null;
        listener.onClose(result);
    }

    private void dispatchConfirm(NXToyResult result) {
        NPSettlementFundItemConfirmListener listener = resultListener;
        if (listener == null) {
            return;
        }
        resultListener = null;
        listener.onConfirm(result);
    }

    public void setResultListener(NPSettlementFundItemConfirmListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * A null argument leaves an empty list; otherwise the caller's list itself is kept, not a
     * copy.
     */
    public void setPolicyTerms(List<NXToyTerm> terms) {
        this.policyTerms = new ArrayList<>();
        if (terms != null) {
            this.policyTerms = terms;
        }
    }

    /**
     * Only yes confirms, sending a code-0 result with empty texts before dismissing, so a teardown
     * hook that follows finds the listener gone.
     */
    private void onConfirm() {
        NUIAlertDialog dialog = new NUIAlertDialog(getActivity());
        dialog.setMessage(String.format("この内容で間違いありませんか？\n\n商品: [%s]\n価格: [%s]\n\n", itemName, itemPrice));
        dialog.setPositiveButton(jajpLocalizedContext.getString(R.string.yes), new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                NXToyResult result = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
                result.requestTag = NXToyRequestTag.GetPolicyList.getValue();
                dispatchConfirm(result);
                dismiss();
            }
        });
        dialog.setNegativeButton(jajpLocalizedContext.getString(R.string.no), null);
        dialog.show();
    }
}
