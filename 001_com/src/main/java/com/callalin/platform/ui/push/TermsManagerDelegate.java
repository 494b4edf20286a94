/*
 * Shows the terms agreement for a policy (the policy's terms and the global terms) and reports its
 * outcome as an NUIError (code 0 when agreed). NXPTermsManager is the implementation.
 */
package com.callalin.platform.ui.push;

import android.app.Activity;

import com.callalin.core.session.model.NXToyTerm;
import com.callalin.platform.ui.model.NUIError;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface TermsManagerDelegate {
    void showTermsAgreementFromPolicyDialog(Activity activity, List<NXToyTerm> terms, List<NXToyTerm> globalTerms, Function1<? super NUIError, Unit> onComplete);
}
