/*
 * Declares bridge methods through which a web page changes the close button, sets
 * do-not-show-today, reports errors, and requests user, region, locale, billing and link data,
 * mostly answered through a named callback. The default makeJavaScript builds the javascript: URL
 * that passes a string to such a callback. It escapes that string through the private helper so
 * the data stays inside one single-quoted literal.
 */
package com.callalin.platform.ui.board

interface NUIEventBuilderJSInterface {
    /**
     * close 버튼 이미지 변경
     * @param imageUrl 이미지 URL
     */
    fun setCloseButtonImage(imageUrl: String): Unit

    /**
     * close 버튼 레이아웃 변경
     * @param anchor topLeft, topRight, bottomLeft, bottomRight
     * @param offsetX x offset (dp)
     * @param offsetY y offset (dp)
     * @param width width (dp)
     * @param height height (dp)
     */
    fun setCloseButtonLayout(anchor: String, offsetX: Int, offsetY: Int, width: Int, height: Int): Unit

    /**
     * JavaScript 문자열 생성
     * @param callback 콜백명
     * @param data 메시지
     * @return String 자바스크립트 문자열
     */
    fun makeJavaScript(callback: String, data: String): String{
        // Only data is escaped and callback is inserted as given, so callback onInfo with data
        // it's gives javascript:onInfo('it\'s');
        return "javascript:$callback('${escapeJavaScriptString(data)}');"
    }

    private fun escapeJavaScriptString(value: String): String {
        val builder = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> builder.append("\\\\")
                '\'' -> builder.append("\\'")
                '"' -> builder.append("\\\"")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                '<', '>', '%', '\u2028', '\u2029' -> builder.append(String.format("\\u%04x", c.code))
                else -> if (c.code < 0x20) builder.append(String.format("\\u%04x", c.code)) else builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * 오늘 하루 보지 않기 설정
     * @param placementSlug placement slug
     * @param state 설정 상태
     * @param callback 콜백명
     */
    fun doNotShowToday(placementSlug: String, state: String, callback: String)

    /**
     * 에러 전달
     * @param errorCode 에러 코드
     * @param message 에러 메시지
     * @param reqId 요청 ID
     */
    fun errorCallback(errorCode: String, message: String?, reqId: String?)

    /**
     * 유저 정보 제공 함수
     * @param callback 콜백명
     */
    fun getUserInfo(callback: String)
    /**
     * 서버 정보 제공 함수
     * @param callback 콜백명
     */
    fun getServerRegion(callback: String)
    /**
     * 로케일 정보 제공 함수
     * @param callback 콜백명
     */
    fun getLocale(callback: String)
    /**
     * 추가적인 정보 제공 함수
     * @param callback 콜백명
     */
    fun getOptionalInfo(callback: String)
    /**
     * 빌링 서비스 페이로드
     * @param callback 콜백명
     */
    fun getBillingServicePayload(callback: String)
    /**
     * 외부 링크 열기
     * @param linkOptions 링크 정보 옵션
     * @param callback 콜백명
     */
    fun openLink(linkOptions: String, callback: String)

    /**
     * 빌링 Meta 제공 함수
     * @param callback 콜백명
     */
    fun getBillingMeta(callback: String)
}
