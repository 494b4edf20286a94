/*
 * Collects a birth year and month, sends them to the policy service, and then routes the user to a
 * follow-up dialog. createView wires up a date picker, a confirm button and a close button.
 * Confirming opens a yes/no alert, and yes calls validatePolicy, which passes the pair to
 * NXPPolicyManager. The reply's isSubscription value picks either NPSettlementFundConfirmDialog or
 * NPFundsSettlementItemConfirmDialog, and their outcomes come back through handleResult. Every
 * path ends in dispatchResult, which delivers at most one NXToyResult to the listener given to
 * setResultListener.
 */
package com.callalin.platform.ui.policy.fundssettlement.legacy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core_ktx.localization.NXPLocale;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.common.NUIAlertDialog;
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener;
import com.callalin.platform.ui.legacy.dialog.NPDialogBase;
import com.callalin.platform.ui.policy.NXPPolicyManager;
import com.callalin.platform.ui.policy.fundssettlement.legacy.view.NXPDatePickerView;
import com.callalin.platform.ui.policy.fundssettlement.legacy.view.NXPSettlementFundView;
import com.callalin.platform.ui.util.NUILocaleManager;
import com.callalin.platform.ui.util.NUIToastUtil;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;

@Deprecated
public class NPFundsSettlementDialog extends NPDialogBase {

    public static final String TAG = "NPFundsSettlementDialog";

    /**
     * Bundle keys under which newInsatnce stores the item name and price for createView to read
     * back.
     */
    public static final String KEY_ITEM_NAME = "itemName";
    public static final String KEY_ITEM_PRICE = "itemPrice";

    private NUILegacyListener resultListener;

    private String itemName;
    private String itemPrice;

    /**
     * If setPolicyTerms is never called this stays null, and the follow-up dialogs' own
     * setPolicyTerms then turn it into an empty list.
     */
    private List<NXToyTerm> policyTerms;

    /**
     * Built in createView and read again by the picker callback and onConfirm, so it is null until
     * createView has run.
     */
    Context jajpLocalizedContext;

    /**
     * Both stay -1 until the picker's onConfirm sets them, and onConfirm refuses to go on while
     * either is below 1.
     */
    private int currentYear = -1;
    private int currentMonth = -1;

    /**
     * createView reads the item details back from these arguments, so an instance made without
     * this factory has nothing to read.
     */
    public static NPFundsSettlementDialog newInsatnce(Activity activity, String itemName, String itemPrice) {
        NPFundsSettlementDialog dialog = new NPFundsSettlementDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));

        args.putString(KEY_ITEM_NAME, itemName);
        args.putString(KEY_ITEM_PRICE, itemPrice);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        NXPSettlementFundView rootView = (NXPSettlementFundView)inflater.inflate(R.layout.nxp_settlement_fund_view, container, false);

        Bundle data = getArguments();
        itemName = data.getString(KEY_ITEM_NAME);
        itemPrice = data.getString(KEY_ITEM_PRICE);

        jajpLocalizedContext = NUILocaleManager.localizedContext(applicationContext, NXPLocale.LOCALE.JA_JP);
        rootView.setTitle(jajpLocalizedContext.getString(R.string.npsettlementfund_title));
        rootView.setDescriptionText(String.format(jajpLocalizedContext.getString(R.string.npsettlementfund_desc), itemName));

        // Held in a local so every picker opened from the birthday field reports to the same
        // callback. A confirm stores the pair, shows it in the field and enables the confirm
        // button. A cancel keeps any earlier choice.
        NXPDatePickerView.NXPDatePcikerListener pickerListener = new NXPDatePickerView.NXPDatePcikerListener() {
            @Override
            public void onConfirm(int year, int month) {
                currentYear = year;
                currentMonth = month;
                String birthDay = String.format(jajpLocalizedContext.getString(R.string.npsettlementfund_birthday), currentYear, currentMonth);
                rootView.setBirthDay(birthDay);
                rootView.setConfirmButtonEnabled(true);
            }

            @Override
            public void onCancel() {}
        };

        rootView.setConfirmButton(jajpLocalizedContext.getString(R.string.confirm), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                onConfirm();
            }
        });

        rootView.setOnBirthDayEditTextClickListener(new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                // getActivity is null once the fragment is detached, so a late click builds no
                // picker.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                NXPDatePickerDialog dialog = NXPDatePickerDialog.newInstance(activity);
                dialog.setDatePickerListener(pickerListener);
                dialog.showDialog(activity, NXPDatePickerDialog.TAG);
            }
        });

        rootView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                onClose();
            }
        });
        return rootView;
    }

    /**
     * The system back key is treated like the close button and reports a user cancel.
     */
    @Override
    public void onBackPressed() {
        onClose();
    }

    public void setResultListener(NUILegacyListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Null is replaced with an empty list, so after this call the value passed to the follow-up
     * dialogs is never null.
     */
    public void setPolicyTerms(List<NXToyTerm> terms) {
        if (terms != null) {
            this.policyTerms = terms;
        } else {
            this.policyTerms = new ArrayList<>();
        }
    }

    /**
     * Both values are at least 1 only after the picker has confirmed, so a tap before any date is
     * chosen shows nothing. Only the alert's yes button moves on to validatePolicy.
     */
    private void onConfirm() {
        if (currentYear >= 1 && currentMonth >= 1) {
            String msg = String.format(jajpLocalizedContext.getString(R.string.npsettlementfund_birthday_confirm_desc), currentYear, currentMonth);
            NUIAlertDialog alertDialog = new NUIAlertDialog(getActivity());
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton(jajpLocalizedContext.getString(R.string.yes), new NUIClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    validatePolicy();
                }
            });
            alertDialog.setNegativeButton(jajpLocalizedContext.getString(R.string.no), null);
            alertDialog.show();
        }
    }

    private void validatePolicy() {
        // Year and month are joined as plain decimal text with no separator or padding: 2005 and 3
        // give "20053", and 2005 and 11 give "200511".
        String birthDay = String.format("%s%s", currentYear, currentMonth);
        showProgressDialog();
        NXPPolicyManager.getInstance().putFundsSettlementPolicy(getActivity(), birthDay, (result) -> {
            // The progress indicator is removed first, whatever the outcome.
            dismissProgressDialog();
            if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                NXToyFundsSettlementPolicyResult settlementPolicyResult = (NXToyFundsSettlementPolicyResult)result;
                int subscription = settlementPolicyResult.result.isSubscription;
                // 0 and 2 require the minor agreement step, 1 goes straight to the item confirmation
                if (subscription == 0 || subscription == 2) {
                    NPSettlementFundConfirmDialog dialog = NPSettlementFundConfirmDialog.newInstance(getActivity(), itemName, itemPrice);
                    dialog.setPolicyTerms(policyTerms);
                    // The minor-agreement dialog's completion, including a disagree result, is
                    // passed on and ends this dialog. Its close becomes a user cancel here. Its
                    // back button only logs, so this dialog stays open and a date can be picked
                    // again.
                    dialog.setResultListener(new NPSettlementFundConfirmDialog.NPSettlementFundConfirmListener() {
                        @Override
                        public void onComplete(NXToyResult result) {
                            handleResult(result);
                        }

                        @Override
                        public void onClose() {
                            NPFundsSettlementDialog.this.onClose();
                        }

                        @Override
                        public void onCancel() {
                            ToyLog.d("On click back button - NPSettlementFundConfirmDialog");
                        }
                    });
                    dialog.showDialog(getActivity(), NPSettlementFundConfirmDialog.TAG);
                } else if (subscription == 1) {
                    showSettlementFundItemConfirm();
                }

            } else {
                // A failure shows the reply's errorText in a toast on the UI thread and dispatches
                // nothing, so the user can try again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NUIToastUtil.show(getActivity(), result.errorText, Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

    /**
     * Both confirm and close from the item confirmation go unchanged to handleResult. A confirm
     * delivers its code-0 result, and a close delivers that dialog's own user-cancel result.
     */
    private void showSettlementFundItemConfirm() {
        NPFundsSettlementItemConfirmDialog dialog = NPFundsSettlementItemConfirmDialog.newInstance(getActivity(), itemName, itemPrice);
        dialog.setResultListener(new NPFundsSettlementItemConfirmDialog.NPSettlementFundItemConfirmListener() {
            @Override
            public void onConfirm(NXToyResult result) {
                handleResult(result);
            }

            @Override
            public void onClose(NXToyResult result) {
                handleResult(result);
            }
        });
        dialog.setPolicyTerms(policyTerms);
        dialog.showDialog(getActivity(), NPFundsSettlementItemConfirmDialog.TAG);
    }

    private void onClose() {
        NXToyResult result = createUserCancelResult();
        handleResult(result);
    }

    /**
     * Shared by onClose and the teardown hook, so the listener gets the same code, texts and
     * request tag however the dialog was abandoned.
     */
    private NXToyResult createUserCancelResult() {
        NXToyResult result = new NXToyResult();
        result.errorCode = NXToyErrorCode.SETTLEMENT_FUND_USER_CANCELED.getCode();
        result.errorText = "user cancel";
        result.errorDetail = "user cancel";
        result.requestTag = NXToyRequestTag.GetPolicyList.getValue();
        return result;
    }

    /**
     * Dispatching before dismissing means the listener gets the real outcome; if the teardown hook
     * runs afterwards, it finds the listener already cleared.
     */
    private void handleResult(NXToyResult result) {
        dispatchResult(result);
        dismiss();
    }

    /**
     * The listener is cleared before it is called, so only the first result is ever delivered,
     * even if the listener calls back into this dialog.
     */
    private void dispatchResult(NXToyResult result) {
        NUILegacyListener listener = resultListener;
        if (listener == null) {
            return;
        }
        resultListener = null;
        listener.onResult(result);
    }

    /**
     * Reports a user cancel only if no result was dispatched earlier.
     */
    @Override
    protected void dispatchResultOnTeardown() {
        NXToyResult result = createUserCancelResult();
        dispatchResult(result);
    }
}
