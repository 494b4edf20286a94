/*
 * Enumerates the field names used as keys in log records, and each constant exposes its key string
 * through the NXPLogFeatureKey key property.
 */
package com.callalin.core_ktx.core.log.constant

internal enum class NXPLogFeature(private val feature: String) : NXPLogFeatureKey {
    ToyServiceID("serviceID"),
    ToyServiceKey("serviceKey"),
    PrevToyServiceKey("prevServiceKey"),
    SDKVersion("sdkVersion"),
    PlatformSDKVersion("platformSdkVersion"),
    DeviceModel("deviceModel"),
    SystemVersion("systemVersion"),
    Base64SHA1("base64SHA1"),
    HexSHA1("hexSHA1"),
    /**
     * The key string for this constant is not derived from its name, so search for the string when
     * matching log output.
     */
    CipherCreateMethod("rsaCipherCreationMethod"),
    Error("error"),
    StackTrace("stackTrace"),
    ErrorCode("errorCode"),
    ErrorText("errorText"),
    HttpResponseCode("responseCode"),
    ;

    override val key: String
        get() = feature
}
