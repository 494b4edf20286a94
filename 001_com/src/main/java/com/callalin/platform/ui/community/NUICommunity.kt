/*
 * The service's community. showCommunity enters it for the signed-in user (the SDK API server
 * checks the community and the board or thread that meta links to, see CommunityFactory, and
 * counts the visit), then shows its page of the Community server in the platform's web dialog,
 * whose banners (nxptoy://banner?meta=...) report their meta; the dialog's close is reported.
 * getCommunityAlarmInfo gives the number of records new to the user. Failures come as NXPErrors:
 * the server's refusal code, a network error's, or TOYSERVER_AUTH_NOT_VALID without a signed-in
 * user. The popups tell that the community is coming soon or unavailable.
 */
package com.callalin.platform.ui.community

import android.app.Activity
import android.content.Context
import com.callalin.core.android.NXPApplicationConfigInterface
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.session.NXToySessionManager
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.core_ktx.core.networking.NXPNetworkCallback
import com.callalin.core_ktx.core.networking.NXPNetworkManager
import com.callalin.core_ktx.core.networking.interfaces.NXPRequest
import com.callalin.core_ktx.core.networking.rpcs.community.NXPCommunityAlarmRequest
import com.callalin.core_ktx.core.networking.rpcs.community.NXPCommunityEnterRequest
import com.callalin.core_ktx.core.networking.rpcs.community.NXPCommunityResponse
import com.callalin.platform.ui.R
import com.callalin.platform.ui.board.NUIWebDialog
import com.callalin.platform.ui.common.NUIAlertDialog
import com.callalin.platform.ui.common.NUIDialogFragment
import com.callalin.platform.ui.plate.model.CommunityFactory
import com.callalin.platform.ui.util.NUILocaleManager
import com.callalin.platform.ui.web.NUIWebInfo
import java.net.URLDecoder
import java.net.URLEncoder
import kr.co.callalin.mdev.android.web.NXPSchemeAction

class NUICommunity {
    companion object {
        /**
         * The banner scheme action fires for links starting with this prefix; its parameter text
         * loses a leading "meta=", is URL-decoded as UTF-8, and is handed to bannerClickListener.
         */
        private const val SCHEME_BANNER = "nxptoy://banner"

        fun showCommunity(
            activity: Activity,
            meta: Map<String, String>,
            communityId: Long?,
            bannerClickListener: (String) -> Unit,
            closeListener: (String, Int) -> Unit,
            failedListener: (NXPError) -> Unit,
            onDialogShowed: ((NUIDialogFragment) -> Unit)?
        ) {
            // The session is checked before any request. Without a valid one, failedListener gets
            // TOYSERVER_AUTH_NOT_VALID, and nothing is sent or shown.
            if (NXToySessionManager.getInstance().getValidSession() == null) {
                return failedListener(NXPError(NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.code, "no valid session"))
            }
            // The recipe supplies the fallback community id, the params sent to the server and
            // appended to the page URL, the code sent with the enter request, and the dialog
            // title.
            val recipe = CommunityFactory.create(
                NXToyCommonPreferenceController.getInstance().serviceTitle, meta, NXPApplicationConfigManager.getInstance().serviceId
            )
            // An explicit communityId wins; only a null one falls back to the recipe's id.
            val id = communityId ?: recipe.communityId
            val credential = NXToySessionManager.getInstance().authRequestCredential
            // The dialog is built only in the success branch. A nonzero errorCode or a network
            // failure goes to failedListener, and no page opens.
            request(NXPCommunityEnterRequest(credential, id, recipe.params, recipe.code), failedListener) {
                // Only values are encoded, not names: params {board=12, q="a b"} give
                // "?board=12&q=a+b". Empty params still yield "?" from the prefix, which is why
                // the URL below keeps the query only when params exist.
                val query = recipe.params.entries.joinToString("&", prefix = "?") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }
                // Example: Community server URL + "/42" + "?board=12", or just URL + "/42" without
                // params.
                val webInfo = NUIWebInfo(
                    NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Community) +
                        "/$id" + query.takeIf { recipe.params.isNotEmpty() }.orEmpty()
                ).apply {
                    title = recipe.title
                    schemeActions = listOf(NXPSchemeAction(SCHEME_BANNER) { _, paramData ->
                        bannerClickListener(URLDecoder.decode(paramData.removePrefix("meta="), "UTF-8"))
                    })
                }
                // The close listener is attached before showing. onDialogShowed receives the
                // dialog only after showDialog has been called.
                NUIWebDialog.newInstance(activity, webInfo, false).apply { setCloseListener(closeListener) }.let { dialog ->
                    dialog.showDialog(activity, NUIWebDialog.TAG)
                    onDialogShowed?.invoke(dialog)
                }
            }
        }

        /**
         * Shorthand that asks with community id 0.
         */
        fun getCommunityAlarmInfo(context: Context, alarmInfoListener: (Int, NXPError?) -> Unit) =
            getCommunityAlarmInfo(context, 0L, alarmInfoListener)

        fun getCommunityAlarmInfo(context: Context, communityId: Long, alarmInfoListener: (Int, NXPError?) -> Unit) {
            val credential = NXToySessionManager.getInstance().authRequestCredential
            // On failure the listener gets 0 with the error; on success it gets newRecordNum with
            // null. A count of 0 alone does not mean failure, so callers must check the error.
            request(NXPCommunityAlarmRequest(credential, communityId), { alarmInfoListener(0, it) }) { alarmInfoListener(it.newRecordNum, null) }
        }

        fun showComingSoonPopup(activity: Activity, onConfirm: (() -> Unit)?) = showPopup(activity, R.string.npres_community_coming_soon, onConfirm)

        fun showUnavailablePopup(activity: Activity, onConfirm: (() -> Unit)?) = showPopup(activity, R.string.npres_community_unavailable, onConfirm)

        /**
         * Both the message and the confirm text are read through NUILocaleManager.localizedContext
         * rather than the activity directly.
         */
        private fun showPopup(activity: Activity, messageId: Int, onConfirm: (() -> Unit)?) {
            val texts = NUILocaleManager.localizedContext(activity)
            NUIAlertDialog(activity).apply {
                setMessage(texts.getString(messageId))
                // NUIAlertDialog dismisses before running the listener, so a null onConfirm makes
                // the button only close the popup. The alert is not cancelable, so this button is
                // the only way out.
                setPositiveButton(texts.getString(R.string.confirm)) { onConfirm?.invoke() }
            }.show()
        }

        /** The server's answer to success, a refusal (errorCode) or a failed request to failed. */
        private fun request(request: NXPRequest, failed: (NXPError) -> Unit, success: (NXPCommunityResponse) -> Unit) =
            NXPNetworkManager.request(request, NXPCommunityResponse::class.java, object : NXPNetworkCallback<NXPCommunityResponse> {
                // An errorCode of 0 counts as success. Any other value becomes an NXPError
                // carrying the server's code and text, so refusals and transport failures reach
                // the same failed callback.
                override fun onSuccess(response: NXPCommunityResponse) =
                    if (response.errorCode != 0) failed(NXPError(response.errorCode, response.errorText)) else success(response)

                override fun onFailure(nxpError: NXPError) = failed(nxpError)
            })
    }
}
