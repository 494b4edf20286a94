/*
 * Shows a web-based event builder dialog after a fixed chain of checks, and clears stored
 * do-not-show-today dates on logout. showEventBuilder checks, in order, for a valid session,
 * usable parameters, network availability and a do-not-show-today entry for today. Each failed
 * check reports to the optional listener and returns, so only the first failure is reported. If
 * every check passes, getEventBuilderUrl builds the address and the dialog is shown.
 */
package com.callalin.platform.ui.board

import android.app.Activity

import com.callalin.core.android.NXPApplicationConfigInterface
import com.callalin.core.android.NXPApplicationConfigManager
import com.callalin.core.preference.NXToyCommonPreferenceController
import com.callalin.core.requestpostman.constants.NXToyErrorCode
import com.callalin.core.session.NXPToySessionObserver
import com.callalin.core.session.NXToySession
import com.callalin.core.session.NXToySessionManager
import com.callalin.core.util.NXDateUtil
import com.callalin.core_ktx.core.android.NXPDevice
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.Promotion
import com.callalin.core_ktx.core.utils.NXPNetworkUtil
import com.callalin.platform.ui.R
import com.callalin.platform.ui.util.NUILocaleManager

import java.net.URLDecoder

/**
 * 이벤트 빌더 표시를 위한 메인 클래스
 *
 * 이벤트 빌더(WebView 기반 동적 콘텐츠)를 표시하고 관리하는 핵심 기능을 제공합니다.
 * 유효성 검사 후 URL을 구성하여 WebView 다이얼로그를 생성하고 표시합니다.
 */
class NUIEventBuilder {
    companion object {

        /**
         * Runs once, when the companion is first initialized, so the observer is registered only
         * after the first use of NUIEventBuilder.
         */
        init {
            NXToySessionManager.getInstance().addToySessionObserver(object : NXPToySessionObserver {
                override fun onChange(session: NXToySession?) {
                    // A null session is treated as logout, and writing an empty JSON object drops
                    // every placement's stored date, so no placement stays suppressed after
                    // logout.
                    when (session) {
                        null -> {
                            //로그아웃
                            NXToyCommonPreferenceController.getInstance().setEventBuilderDoNotShowToday("{}")
                        }
                    }
                }

                override fun onUpdate(session: NXToySession) {
                    ToyLog.dd("NUIEventBuilder NXPToySessionObserver onUpdate called - no action defined")
                }
            })
        }

        /**
         * 이벤트 빌더를 표시합니다.
         *
         * @param activity 현재 액티비티 컨텍스트
         * @param eventBuilderInfo 표시할 이벤트 빌더 정보
         * @param listener 이벤트 빌더 실행 결과 콜백 (optional)
         */
        fun showEventBuilder(
            activity: Activity,
            eventBuilderInfo: INUIEventBuilderInfo,
            listener: ((errorCode: Int?, errorMessage: String?, errorMeta: String?, pid: String?, linkType: Int?) -> Unit)? = null
        ) {
            // 세션 유효성 검사
            if (NXToySessionManager.getInstance().getValidSession() == null) {
                ToyLog.e(Promotion.EventBuilder, "[EventBuilder] showEventBuilder failed: no valid session")
                // Meta and pid are null and linkType is 0 on this and every other early exit.
                listener?.run {
                    invoke(
                        NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(),
                        NUILocaleManager.localizedContext(activity).getString(R.string.npres_get_userinfo_fail),
                        null, null, 0
                    )
                }
                return
            }

            // 파라미터 유효성 검사
            val projectId = eventBuilderInfo.projectId?.toIntOrNull()
            // projectId must parse as an Int of at least zero: "12" passes, while "-1", "abc" or
            // null fail, as does a null or empty placementSlug.
            if (projectId == null || projectId < 0 || eventBuilderInfo.placementSlug.isNullOrEmpty()) {
                ToyLog.e(Promotion.EventBuilder, "[EventBuilder] showEventBuilder failed: invalid parameters")
                val errorCode = EventBuilderErrorCode.EMPTY_PARAMETERS
                listener?.run { invoke(errorCode.code, EventBuilderErrorCode.errorMessage(errorCode, activity), null, null, 0) }
                return
            }

            // 네트워크 상태 확인
            if (!NXPDevice.isAvailableNetwork(activity)) {
                // This message is localized with the device locale code, not through
                // NUILocaleManager as the session message is.
                listener?.run {
                    invoke(
                        NXToyErrorCode.NETWORK_UNAVAILABLE.code,
                        NXPNetworkUtil.getLocaleText(
                            NXPDevice.getLocale().localeCode,
                            NXPNetworkUtil.ResourceId.check_network
                        ),
                        null, null, 0
                    )
                }
                return
            }

            // 오늘 하루 보지 않기 설정 확인
            val currentDate = NXDateUtil.getCurrentTimeWithTimeZoneFormat("yyyyMMdd", "UTC")
            val doNotShowToday = NXToyCommonPreferenceController.getInstance().getEventBuilderDoNotShowToday()
            // A placement is skipped only when its stored value equals today's UTC yyyyMMdd date,
            // ignoring case, so it shows again once the UTC date changes. A slug absent from the
            // map compares against an empty string and does not match.
            if (currentDate.equals(doNotShowToday[eventBuilderInfo.placementSlug] ?: "", ignoreCase = true)) {
                val errorCode = EventBuilderErrorCode.DO_NOT_SHOW_TODAY
                listener?.run { invoke(errorCode.code, EventBuilderErrorCode.errorMessage(errorCode, activity), null, null, 0) }
                return
            }

            // 이벤트 빌더 URL 구성 및 다이얼로그 표시
            val eventUrl = getEventBuilderUrl(eventBuilderInfo)
            // The dialog reports its error code as a String, which is converted with toInt before
            // it reaches the caller, so that code must be numeric.
            NUIEventBuilderDialog.newInstance(
                activity = activity, 
                eventBuilderInfo = eventBuilderInfo ,
                url = eventUrl,
                listener = { _errorCode: String, _errorMessage: String?, _errorMeta: String?, _pid: String?, _linkType:Int ->
                    listener?.invoke( _errorCode.toInt(), _errorMessage, _errorMeta, _pid, _linkType)
                }
            ).showDialog(activity, "EventBuilder")
        }

        /**
         * 이벤트 빌더 URL 생성
         *
         * 서버 URL, 프로젝트 ID, 서비스 ID, placement slug, 서버 리전으로 URL을 구성합니다.
         */
        private fun getEventBuilderUrl(eventBuilderInfo: INUIEventBuilderInfo): String {
            // For example, projectId 5, service ID 100, slug main, region kr and a pre environment
            // give <server URL>/5/100-pre/main?serverRegion="kr", with the region wrapped in
            // literal double quotes.
            val isPreString = if (eventBuilderInfo.isPreEnvironment) "-pre" else ""
            val strSpec = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.EventBuilder) +
                "/${eventBuilderInfo.projectId}/${NXPApplicationConfigManager.getInstance().getServiceId()}${isPreString}/${eventBuilderInfo.placementSlug}?serverRegion=\"${eventBuilderInfo.serverRegion}\""
            // The assembled URL is percent-decoded as UTF-8, so %XX sequences become characters
            // and plus signs become spaces, and a malformed % sequence throws
            // IllegalArgumentException.
            return URLDecoder.decode(strSpec, "UTF-8")
        }
    }
}
