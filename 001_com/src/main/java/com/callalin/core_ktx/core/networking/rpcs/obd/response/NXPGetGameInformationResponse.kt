/*
 * The game information of the on-demand resources: where the game's resource files are
 * (setupFileUrl, the manifest's folder), the name of its current manifest, and the game version.
 */
package com.callalin.core_ktx.core.networking.rpcs.obd.response

import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class NXPGetGameInformationResponse(
    @SerializedName("setup_file_url") val setupFileUrl: String = "",
    @SerializedName("manifest_name") val manifestName: String = "",
    @SerializedName("version") val version: String = ""
) : NXPResponse

fun NXPGetGameInformationResponse.toJsonObject(): JSONObject = JSONObject()
    .put("setup_file_url", setupFileUrl)
    .put("manifest_name", manifestName)
    .put("version", version)
