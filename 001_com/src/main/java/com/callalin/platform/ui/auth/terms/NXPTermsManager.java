/*
 * Manages terms-of-service agreement for the UI layer as a lazily created singleton that also acts
 * as a TermsManagerDelegate. getTermsList fetches term lists from NXPTerms, and didCheckAllTerms
 * checks whether every term has been answered. When some term is still open, goTermsAgree records
 * a tracking event and hands the list to NUILegacyCompatibleTerms for the agreement dialog. Term
 * detail pages open in NUIWeb under the Page server URL from the application config. After
 * agreement, showPushAgreementToastIfNeeded turns agreed push-related terms into at most two
 * toasts. The instance keeps no state beyond the singleton reference, so its methods can be called
 * in any order.
 */
package com.callalin.platform.ui.auth.terms;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core_ktx.auth.NXPAuthenticationEnvironment;
import com.callalin.core_ktx.auth.terms.NXPTerms;
import com.callalin.core_ktx.service.NXPService;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.analytics.eventkeys.NUIEventKeys;
import com.callalin.platform.ui.board.NUIWeb;
import com.callalin.platform.ui.legacy.compatible.NUILegacyListener;
import com.callalin.platform.ui.model.NUIError;
import com.callalin.platform.ui.model.NUIErrorKt;
import com.callalin.platform.ui.push.TermsManagerDelegate;
import com.callalin.platform.ui.util.NUILocaleManager;
import com.callalin.platform.ui.util.NUIThemeUtils;
import com.callalin.platform.ui.util.NUIToastUtil;
import com.callalin.platform.ui.web.NUIWebInfo;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class NXPTermsManager implements TermsManagerDelegate {
    /**
     * Values compared against NXToyTerm.optional in didCheckAllTerms.
     */
    public static final int TERMS_TYPE_REQUIRED = 0;
    public static final int TERMS_TYPE_OPTIONAL = 1;

    /**
     * Values of NXToyTerm.isAgree. TERMS_NONE means the user has not answered yet, and
     * didCheckAllTerms treats that as unchecked even for optional terms.
     */
    public static final int TERMS_NONE = 0;
    public static final int TERMS_AGREE = 1;
    public static final int TERMS_DISAGREE = 2;

    /**
     * From getTermsList this gets either the fetched list with a null error, or a null list with
     * the converted error.
     */
    public interface NUIFetchTermsListCallback {
        void onResult(List<NXToyTerm> termList, NUIError error);
    }


    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile NXPTermsManager instance;
    public static NXPTermsManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (NXPTermsManager.class) {
                if (instance == null) {
                    instance = new NXPTermsManager();
                }
            }
        }
        return instance;
    }

    private NXPTermsManager() {

    }

    /**
     * The "TermsAgree" tracking event is sent before the dialog opens, so it is recorded on every
     * call, whatever the user then does. The ticket is passed only when authenticationParameter is
     * non-null and hasValidTicket. Otherwise it stays null, which is always the case when the call
     * comes from checkAdditionalTermsFromEnterToy.
     */
    public void goTermsAgree(final Activity activity, List<NXToyTerm> termLists, boolean isShowProgressDialog,
                             NXPProviderAuthenticationInfo authenticationParameter, NUILegacyListener nuiLegacyListener, NUILegacyCompatibleTerms.NUIUpdateNpTokenCallback callback) {
        // nX log
        sendRegistrationCompleteNXLog(activity);

        String ticket = null;

        if(authenticationParameter != null && authenticationParameter.hasValidTicket()) {
            ticket = authenticationParameter.getTicket();
        }

        // The new npToken from the dialog is forwarded only when a callback was supplied, so a
        // null callback is allowed.
        new NUILegacyCompatibleTerms().showUserAgreementDialog(activity, termLists, isShowProgressDialog, ticket, nuiLegacyListener, newNpToken -> {
            if (callback != null) {
                callback.onUpdate(newNpToken);
            }
        });
    }

    /**
     * Builds <page server>/term/<termId>, for example termId 12 gives ".../term/12". NUIThemeUtils
     * then rewrites the URL for the current color system, and the page is shown without a title
     * bar.
     */
    public void showTermsDetail(Activity activity, int termId) {
        String urlStr = getPageServerURL() + "/term/" + termId;
        urlStr = NUIThemeUtils.toCurrentColorSystemUrl(urlStr, activity);
        NUIWebInfo webInfo = new NUIWebInfo(urlStr);
        webInfo.setHasTitleBar(false);
        NUIWeb.showWeb(activity, webInfo, true, null);
    }

    /**
     * Uses the /term/text/ path with the given title and keeps the default title bar. Unlike the
     * other overload, this URL is not rewritten for the color system.
     */
    public void showTermsDetail(Activity activity, String title, int termId) {
        String urlStr = getPageServerURL() + "/term/text/" + termId;
        NUIWebInfo info = new NUIWebInfo(urlStr);
        info.setTitle(title);
        NUIWeb.showWeb(activity, info, true, null);
    }

    private String getPageServerURL() {
        NXPApplicationConfigManager applicationConfigManager = NXPApplicationConfigManager.getInstance();
        NXPApplicationConfigInterface.ServerType serverType = NXPApplicationConfigInterface.ServerType.Page;
        return applicationConfigManager.getServerURL(serverType);
    }

    /**
     * callback must be non-null and runs inside NXPTerms' completion. A core error is converted
     * with toUIError, and Unit.INSTANCE is returned because the Kotlin function type requires it.
     */
    public void getTermsList(NXPAuthRequestCredential authRequestCredential, NUIFetchTermsListCallback callback) {
        NXPTerms.fetchTermsList(authRequestCredential, (termList, error) -> {
            if (error != null) {
                ToyLog.d("fetchTermsList errorCode:" + error.getErrorCode() + " / errorText:" + error.getErrorText());
                callback.onResult(null, NUIErrorKt.toUIError(error));
            } else {
                callback.onResult(termList, null);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * When every term is answered, the listener gets a fresh NXToyResult tagged EnterToy with its
     * other fields left at their defaults, so nuiLegacyListener must be non-null on that branch.
     * Otherwise the agreement dialog opens with the progress dialog enabled and no ticket.
     */
    public void checkAdditionalTermsFromEnterToy(Activity activity, List<NXToyTerm> termLists, NUILegacyListener nuiLegacyListener, NUILegacyCompatibleTerms.NUIUpdateNpTokenCallback callback) {
        if(didCheckAllTerms(termLists)) {
            NXToyResult nxToyResult = new NXToyResult();
            nxToyResult.requestTag = NXToyRequestTag.EnterToy.getValue();
            nuiLegacyListener.onResult(nxToyResult);
        } else {
            goTermsAgree(activity, termLists, true, null, nuiLegacyListener, callback);
        }
    }

    public void showTermsAgreementFromPolicyDialog(Activity activity, List<NXToyTerm> terms, final List<NXToyTerm> globalTerms, NUILegacyListener nuiLegacyListener) {
        // The policy dialog's result is forwarded unchanged, and it is dropped when the listener
        // is null.
        new NUILegacyCompatibleTerms().showUserAgreementDialogForPolicy(activity, terms, globalTerms, (result) -> {
            if (nuiLegacyListener != null) {
                nuiLegacyListener.onResult(result);
            }
        });
    }

    /**
     * A null or empty list counts as fully checked. A required term passes only with TERMS_AGREE,
     * while an optional term passes with any answer except TERMS_NONE. For example, a required
     * term at TERMS_DISAGREE returns false, but an optional term at TERMS_DISAGREE passes. A term
     * whose optional value is neither 0 nor 1 is never rejected.
     */
    public boolean didCheckAllTerms(List<NXToyTerm> termLists) {
        if (termLists == null || termLists.isEmpty()) {
            return true;
        }

        for(NXToyTerm t : termLists) {
            // Required term check
            if(t.optional == TERMS_TYPE_REQUIRED && t.isAgree != TERMS_AGREE) {
                return false;
            } else if(t.optional == TERMS_TYPE_OPTIONAL && t.isAgree == TERMS_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys the map by termID, so when IDs repeat the later term replaces the earlier one. Null or
     * empty input returns an empty map, never null.
     */
    public HashMap<Integer, NXToyTerm> termsListToTermsMap(List<NXToyTerm> termLists) {
        HashMap<Integer, NXToyTerm> termsMap = new HashMap<>();
        if(termLists == null || termLists.isEmpty()) {
            return termsMap;
        }

        for(NXToyTerm toyTerm : termLists) {
            termsMap.put(toyTerm.termID, toyTerm);
        }
        return termsMap;
    }

    /**
     * Picks at most one ad-toast message and one night-toast message from terms whose type list
     * contains "adToast" or "nightToast" and whose isAgree is TERMS_AGREE. It fills each message
     * with the company name and today's date, then shows each filled message as a short toast.
     */
    public void showPushAgreementToastIfNeeded(Activity activity, List<NXToyTerm> termLists) {
        if(termLists == null || termLists.isEmpty()) {
            return;
        }

        Context localizedContext = NUILocaleManager.localizedContext(activity);

        String adToastMessage = null;
        String nightToastMessage = null;
        for (NXToyTerm t: termLists) {

            if(t.type == null || t.type.isEmpty()) {
                continue;
            }

            for (String toastType: t.type) {

                // A matching term that is not agreed sets nothing, so a later agreed term of the
                // same kind can still supply the message.
                if(toastType.equals("adToast")) {
                    if(adToastMessage != null) { // We take only one.
                        continue;
                    }

                    // adToast
                    if (t.isAgree == TERMS_AGREE) { // AdToast ON
                        adToastMessage = localizedContext.getString(R.string.npres_ad_information_toast_on);
                    }
                } else if(toastType.equals("nightToast")) {
                    if(nightToastMessage != null) { // We take only one.
                        continue;
                    }

                    // nightToast
                    if (t.isAgree == TERMS_AGREE) { // NightToast ON
                        nightToastMessage = localizedContext.getString(R.string.npres_night_push_receive_on);
                    }
                }
            }

            // Stops scanning once both messages have been found.
            if (NXStringUtil.isNotEmpty(adToastMessage) && NXStringUtil.isNotEmpty(nightToastMessage)) {
                break;
            }
        }

        String toastMsg;
        // The date and company name are the format arguments for both messages, passed as
        // (message, companyName, date).
        String dateString = NXDateUtil.getCurrentTimeFormat("yyyy.MM.dd");
        // The company name starts as the localized default, may be replaced by the config value,
        // and finally by the authentication-environment overrides below, which take precedence.
        String companyName = localizedContext.getString(R.string.npres_default_company_name);
        companyName = NXPApplicationConfigManager.getInstance().getCompanyName(companyName);
        if (NXPAuthenticationEnvironment.GAMANIA == NXPService.INSTANCE.getAuthenticationEnvironment()) {
            companyName = "Gamania";
        } else if (NXPAuthenticationEnvironment.MINTROCKET == NXPService.INSTANCE.getAuthenticationEnvironment()) {
            companyName = localizedContext.getString(R.string.npres_mintrocket_word);
        }

        // Each message gets its own toast, ad first and night second.
        if (NXStringUtil.isNotEmpty(adToastMessage)) {
            toastMsg = NXStringUtil.formatString(adToastMessage, companyName, dateString);
            NUIToastUtil.show(activity, toastMsg, Toast.LENGTH_SHORT);
        }

        if (NXStringUtil.isNotEmpty(nightToastMessage)) {
            toastMsg = NXStringUtil.formatString(nightToastMessage, companyName, dateString);
            NUIToastUtil.show(activity, toastMsg, Toast.LENGTH_SHORT);
        }
    }

    private void sendRegistrationCompleteNXLog(Activity activity) {
        // The event time is produced by NXDateUtil.changeHour with a null input and an offset of
        // 0, formatted to millisecond precision with a literal 'Z'.
        String clientTimeStr = NXDateUtil.changeHour(null, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", 0);

        HashMap payload = new HashMap();
        payload.put("time", clientTimeStr);

        NUIEventKeys.INSTANCE.trackingEvent(activity.getApplicationContext(), "TermsAgree", payload);
    }

    /**
     * Bridges the delegate interface onto the listener-based overload. onComplete always receives
     * a non-null NUIError built from the result's error fields, even when the result carries no
     * error, so callers must inspect its code.
     */
    @Override
    public void showTermsAgreementFromPolicyDialog(Activity activity, List<NXToyTerm> terms, List<NXToyTerm> globalTerms, Function1<? super NUIError, Unit> onComplete) {
        showTermsAgreementFromPolicyDialog(activity, terms, globalTerms, nxToyResult -> {
            onComplete.invoke(new NUIError(nxToyResult.errorCode, nxToyResult.errorText, nxToyResult.errorDetail));
        });
    }
}
