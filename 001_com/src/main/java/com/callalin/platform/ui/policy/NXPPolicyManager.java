/*
 * The platform's policies on the server. putFundsSettlementPolicy puts the user's birth month
 * (NXPFundsSettlementPolicyRequest, with the session's credential) and hands the listener, on the
 * main thread, an NXToyFundsSettlementPolicyResult with the answer's isSubscription, or an
 * NXToyResult with the error's code and texts. Both carry the GetPolicyList tag.
 */
package com.callalin.platform.ui.policy;

import android.app.Activity;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core_ktx.core.networking.NXPError;
import com.callalin.core_ktx.core.networking.NXPNetworkCallback;
import com.callalin.core_ktx.core.networking.NXPNetworkManager;
import com.callalin.core_ktx.core.networking.rpcs.policy.NXPFundsSettlementPolicyRequest;
import com.callalin.core_ktx.core.networking.rpcs.policy.NXPFundsSettlementPolicyResponse;
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener;

import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;

/**
 * A single instance is created when the class loads. The private constructor leaves getInstance as
 * the only way to reach it.
 */
public class NXPPolicyManager {
    private static final NXPPolicyManager instance = new NXPPolicyManager();

    private NXPPolicyManager() {
    }

    public static NXPPolicyManager getInstance() {
        return instance;
    }

    /**
     * The birthDay string goes into the request unchanged. The credential is read from the session
     * when this method is called, not when the answer arrives.
     */
    public void putFundsSettlementPolicy(Activity activity, String birthDay, NUILegacyListener listener) {
        NXPFundsSettlementPolicyRequest request = new NXPFundsSettlementPolicyRequest(
                NXToySessionManager.getInstance().getAuthRequestCredential(), birthDay);
        // The request runs asynchronously, so this method returns before either callback runs.
        // Each request gets exactly one of onSuccess or onFailure.
        NXPNetworkManager.INSTANCE.request(request, NXPFundsSettlementPolicyResponse.class, new NXPNetworkCallback<NXPFundsSettlementPolicyResponse>() {
            @Override
            public void onSuccess(NXPFundsSettlementPolicyResponse response) {
                NXToyFundsSettlementPolicyResult result = new NXToyFundsSettlementPolicyResult();
                // Both outcomes carry this same tag, so the listener cannot tell success from
                // failure by the tag alone; it has to look at the result's type or code.
                result.requestTag = NXToyRequestTag.GetPolicyList.getValue();
                result.result.isSubscription = response.isSubscription();
                listener.onResult(result);
            }

            @Override
            public void onFailure(NXPError error) {
                // The error's code is passed through unchanged. The text and the detail both go
                // through getOrEmpty before the legacy result is built from them.
                listener.onResult(new NXToyResult(error.getErrorCode(), NXStringUtil.getOrEmpty(error.getErrorText()),
                        NXStringUtil.getOrEmpty(error.getErrorDetail()), NXToyRequestTag.GetPolicyList.getValue()));
            }
        });
    }
}
