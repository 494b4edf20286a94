/*
 * Shows the community screen through NUICommunity and passes its outcome to the caller's NP
 * listeners. It also fetches community alarm info the same way. Every entry point first stores the
 * caller's listeners in companion fields, then hands NUICommunity fixed lambdas that read those
 * fields when they fire. A close or a failure turns the callback data into an NXToyCloseResult or
 * NXToyResult, delivers it and clears the screen listeners, while the alarm lambda clears only its
 * own listener. Because the fields are shared, a new call made before the previous one ends
 * replaces the listeners that will receive the earlier call's result.
 */
package kr.co.callalin.npaccount.community

import android.app.Activity
import android.content.Context
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.requestpostman.constants.NXToyRequestTag
import com.callalin.core.requestpostman.result.NXToyResult
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.platform.ui.R
import com.callalin.platform.ui.common.NUIDialogFragment
import com.callalin.platform.ui.community.NUICommunity
import com.callalin.platform.ui.util.NUILocaleManager
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult
import kr.co.callalin.npaccount.board.result.NXPCommunityAlarmInfoResult
import kr.co.callalin.npaccount.listener.NPBannerClickListener
import kr.co.callalin.npaccount.listener.NPCloseListener
import kr.co.callalin.npaccount.listener.NXPCommunityAlarmInfoListener
import kr.co.callalin.toy.listener.NPListener

/**
 * Wrapper around NUICommunity that adapts its callbacks to the NP listeners.
 */
class NPCommunity {
    /**
     * These are static slots. Only one set of screen listeners and one alarm listener exist at a
     * time, and each stays null until a show or alarm call sets it.
     */
    companion object {
        private var bannerClickListener: NPBannerClickListener? = null
        private var closeListener: NPCloseListener? = null
        private var failedListener: NPListener? = null
        private var alarmInfoListener: NXPCommunityAlarmInfoListener? = null

        /**
         * Passes the banner's meta string through unchanged. Banner clicks clear no listener, so
         * repeated clicks all reach the same listener.
         */
        private val bannerClickCallback: (String) -> Unit = { meta ->
            bannerClickListener?.onClickBanner(meta)
        }

        /**
         * Copies the screen name and request tag into the close result. The listeners are cleared
         * even when no close listener was set, so any banner click or failure that arrives after
         * the close reaches nobody.
         */
        private val closeCallback: (String, Int) -> Unit = { screenName, requestTag ->
            closeListener?.also { listener ->
                listener.onClose(NXToyCloseResult().apply {
                    this.screenName = screenName
                    this.requestTag = requestTag
                })
            }
            clearListeners()
        }

        /**
         * On error, the result carries the error's code, text and detail. Otherwise it is a
         * default result whose own result field receives the new record count. The listener is
         * cleared after one delivery, so each request is answered once.
         */
        private val alarmInfoCallback: (Int, NXPError?) -> Unit = { newRecordNum, error ->
            val result = if (error != null) {
                NXPCommunityAlarmInfoResult(error.errorCode, error.errorText, error.errorDetail)
            } else {
                NXPCommunityAlarmInfoResult().apply {
                    result.newRecordNum = newRecordNum
                }
            }

            alarmInfoListener?.onResult(result)
            alarmInfoListener = null
        }

        /**
         * A new lambda is built for each showCommunity call so that it captures the application
         * context, which getErrorText needs for localized text. The request tag is always
         * ShowCommunity, and a null error detail becomes an empty string.
         */
        private fun failedCallback(context: Context): (NXPError) -> Unit = { error ->
            failedListener?.also { listener ->
                listener.onResult(NXToyResult().apply {
                    errorCode = convertForClientErrorCode(error)
                    errorText = getErrorText(context, error)
                    errorDetail = error.errorDetail ?: ""
                    requestTag = NXToyRequestTag.ShowCommunity.value
                })
            }
            clearListeners()
        }

        /**
         * Leaves alarmInfoListener as it is, so closing or failing the community screen does not
         * drop a pending alarm request.
         */
        private fun clearListeners() {
            bannerClickListener = null
            closeListener = null
            failedListener = null
        }

        /**
         * Codes below 100, including zero and negative ones, are shifted by adding
         * COMMUNITY_NOT_AVAILABLE's code. For example, error code 3 becomes that code plus 3.
         * Codes of 100 and above pass through unchanged.
         */
        private fun convertForClientErrorCode(error: NXPError): Int {
            return if (error.errorCode < 100) {
                NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode() + error.errorCode
            } else {
                error.errorCode
            }
        }

        private fun getErrorText(
            context: Context,
            error: NXPError
        ): String {
            // An invalid-auth error is reported with the localized user-info failure string
            // instead of the error's own text.
            return if (error.errorCode == NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode()) {
                NUILocaleManager.localizedContext(context).getString(R.string.npres_get_userinfo_fail)
            } else {
                error.errorText.toString()
            }
        }

        fun showCommunity(
            activity: Activity,
            bannerClickListener: NPBannerClickListener?,
            closeListener: NPCloseListener?,
            failedListener: NPListener?
        ) {
            // Passes an empty meta map, no dialog callback and no community id.
            showCommunity(
                activity,
                mapOf(),
                bannerClickListener,
                closeListener,
                failedListener,
                null,
                null
            )
        }

        @JvmOverloads
        fun showCommunity(
            activity: Activity,
            meta: Map<String, String>,
            bannerClickListener: NPBannerClickListener?,
            closeListener: NPCloseListener?,
            failedListener: NPListener?,
            onDialogShowed: ((NUIDialogFragment) -> Unit)? = null,
            communityId: Long? = null,
        ) {
            // The listeners must be stored before NUICommunity is called, because its callbacks
            // read these fields when they fire.
            this.bannerClickListener = bannerClickListener
            this.closeListener = closeListener
            this.failedListener = failedListener

            NUICommunity.showCommunity(
                activity = activity,
                meta = meta,
                communityId = communityId,
                bannerClickListener = bannerClickCallback,
                closeListener = closeCallback,
                failedListener = failedCallback(activity.applicationContext),
                onDialogShowed = onDialogShowed
            )
        }

        @JvmOverloads
        fun showCommunity(
            activity: Activity,
            communityId: Long,
            meta: Map<String, String>,
            bannerClickListener: NPBannerClickListener?,
            closeListener: NPCloseListener?,
            failedListener: NPListener?,
            onDialogShowed: ((NUIDialogFragment) -> Unit)? = null
        ) {
            // A non-positive id becomes null, so communityId 0 behaves the same as a call made
            // without an id.
            showCommunity(
                activity = activity,
                meta = meta,
                bannerClickListener = bannerClickListener,
                closeListener = closeListener,
                failedListener = failedListener,
                onDialogShowed = onDialogShowed,
                communityId = communityId.toCommunityIdOrNull()
            )
        }

        fun getCommunityAlarmInfo(activity: Activity, listener: NXPCommunityAlarmInfoListener) {
            alarmInfoListener = listener
            NUICommunity.getCommunityAlarmInfo(activity.applicationContext, alarmInfoCallback)
        }

        fun getCommunityAlarmInfo(
            activity: Activity,
            communityId: Long,
            listener: NXPCommunityAlarmInfoListener
        ) {
            // For an id of 0 or below, the request falls back to the overload without an id. The
            // listener is set here only on the branch that makes the request, because the fallback
            // sets it itself.
            val validCommunityId = communityId.toCommunityIdOrNull()
            if (validCommunityId != null) {
                alarmInfoListener = listener
                NUICommunity.getCommunityAlarmInfo(
                    activity.applicationContext,
                    validCommunityId,
                    alarmInfoCallback
                )
            } else {
                getCommunityAlarmInfo(activity, listener)
            }
        }

        /**
         * Keeps only positive ids: 7 stays 7, while 0 and -1 give null.
         */
        private fun Long.toCommunityIdOrNull(): Long? = takeIf { it > 0L }
    }
}
