/*
 * The terms agreement as the legacy listeners take it. Both calls show NPTermsAgreementDialog, which
 * puts the user's answers to the server and reports one NXToyResult: for the user agreement (tagged
 * EnterToy, with the sign-in ticket when there is one, whose new npToken goes to the token
 * callback), and for a policy (its terms followed by the global terms, tagged GetPolicyList).
 */
package com.callalin.platform.ui.auth.terms;

import android.app.Activity;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener;

import java.util.ArrayList;
import java.util.List;

public class NUILegacyCompatibleTerms {

    public interface NUIUpdateNpTokenCallback {
        void onUpdate(String newNpToken);
    }

    public void showUserAgreementDialog(Activity activity, List<NXToyTerm> terms, boolean isShowProgressDialog, String ticket,
                                        NUILegacyListener listener, NUIUpdateNpTokenCallback callback) {
        NPTermsAgreementDialog dialog = NPTermsAgreementDialog.newInstance(activity, NXToyRequestTag.EnterToy.getValue(), isShowProgressDialog);
        dialog.setTerms(terms, ticket);
        dialog.setResultListener(listener, callback);
        dialog.showDialog(activity, NPTermsAgreementDialog.TAG);
    }

    public void showUserAgreementDialogForPolicy(Activity activity, List<NXToyTerm> terms, List<NXToyTerm> globalTerms, NUILegacyListener listener) {
        List<NXToyTerm> all = new ArrayList<>();
        if (terms != null) {
            all.addAll(terms);
        }
        if (globalTerms != null) {
            all.addAll(globalTerms);
        }
        NPTermsAgreementDialog dialog = NPTermsAgreementDialog.newInstance(activity, NXToyRequestTag.GetPolicyList.getValue(), true);
        dialog.setTerms(all, null);
        dialog.setResultListener(listener, null);
        dialog.showDialog(activity, NPTermsAgreementDialog.TAG);
    }
}
