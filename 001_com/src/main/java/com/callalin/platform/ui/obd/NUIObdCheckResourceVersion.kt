/*
 * Decides whether the locally stored resources for the requested sub-groups must be updated by
 * fetching game information, loading the local manifest, fetching the remote manifest and
 * comparing them. Every outcome goes through the result lambda, which writes a function-result log
 * and then calls onResult with the status code, error code and error text. The check also changes
 * local state: when the remote files match, the local manifest name and sub-group versions are
 * advanced to the remote manifest name and saved as each check passes.
 */
package com.callalin.platform.ui.obd

import android.content.Context
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.networking.NXPError
import com.callalin.core_ktx.core.networking.rpcs.obd.response.NXPGetGameInformationResponse
import com.callalin.core_ktx.core.networking.rpcs.obd.response.toJsonObject
import com.callalin.platform.ui.obd.log.NUIObdPlexLog

internal suspend fun checkResourceVersion(groups: Array<String>, applicationContext: Context, onResult: (Int, Int, String) -> Unit) {
    lateinit var gameInfo: NXPGetGameInformationResponse

    val result: (NUIObd.ResourceStatus, Int, String) -> Unit = { resourceStatus, errorCode, errorText ->
        NUIObd.functionResultPlexLog(NUIObdPlexLog.PlexLogFunction.CheckResourceVersion) { jsonObj ->
            if (errorCode != NUIObdErrorCode.Success.code) {
                val error = NUIObdPlexLog.Error(errorCode, errorText)
                jsonObj.put("error", error.toJsonObject())
            } else {
                jsonObj.put("resource_status", resourceStatus.toString())
                jsonObj.put("local_resource_version", NUIObd.localManifest.convertSubGroupMapToList())
                jsonObj.put("game_info", gameInfo.toJsonObject())
            }
        }
        onResult(resourceStatus.status, errorCode, errorText)
    }

    ToyLog.dd("[CheckResourceVersion] Group information : ${groups.contentToString()}")
    ToyLog.dd("[CheckResourceVersion] Request ${NUIObd.applicationId} game information.")

    val gameInfoResult = NUIObd.getGameInformation(applicationContext = applicationContext, applicationId = NUIObd.applicationId, environment = NUIObd.environment, webToken = NUIObd.webToken)

    // A failed game-information fetch becomes a manifest failure that carries the same exception,
    // so getManifest is never called without a setup URL and manifest name.
    val manifestResult = gameInfoResult.run {
        if (isFailure) {
            Result.failure(exceptionOrNull()!!)
        } else {
            gameInfo = getOrThrow()
            // The return value is ignored, and the comparisons below read NUIObd.localManifest
            // instead.
            NUIObd.getLocalManifest(applicationContext)

            NUIObd.getManifest(applicationContext = applicationContext, manifestUrlString = gameInfo.setupFileUrl, manifestName = gameInfo.manifestName)
        }
    }

    manifestResult.onSuccess { manifest ->
        // 각 그룹을 확인합니다.
        val newResourceVersion = gameInfo.manifestName
        val localResourceVersion = NUIObd.localManifest.manifestName

        // 전체 리소스의 버전이 변경된 경우가 아니라면 get subgroup list 타야 됨.
        if (localResourceVersion != newResourceVersion) {
            // 로컬 매니패스트와 원격 매니패스트의 상태를 확인하는 메서드
            if (NUIObd.isResourceUpdateNeeded(manifest.files, NUIObd.localManifest.files)) {
                // 공통 리소스가 변경된 경우 전체 업데이트
                val resourceStatus = NUIObd.ResourceStatus.UpdateNeeded
                result(resourceStatus, NUIObdErrorCode.Success.code, "")
                return@onSuccess
            } else {
                // 공통 버전 갱신
                NUIObd.localManifest.manifestName = newResourceVersion
                NUIObd.localManifest.save(applicationContext)
            }
        }

        // Groups that are not among the remote sub-group keys are skipped. The first group that
        // needs an update returns at once, so later groups are neither checked nor saved. For
        // example, with groups ["a","b"], if "a" is already stamped with the manifest name and "b"
        // has no local version, the result is UpdateNeeded.
        for (subGroupName in groups) {
            // 업데이트 대상 서브그룹이 포함된 경우만
            if (manifest.getSubGroupsKeys().contains(subGroupName) == true) {
                val subGroupVersion = NUIObd.localManifest.getSubGroupVersion(subGroupName)
                // 1. 로컬에 서브그룹 추가가 필요한 경우
                if (subGroupVersion == null) {
                    val resourceStatus = NUIObd.ResourceStatus.UpdateNeeded
                    result(resourceStatus, NUIObdErrorCode.Success.code, "")
                    return@onSuccess
                }
                // 2. 서브그룹 버전이 달라진 경우
                if (newResourceVersion != subGroupVersion) {
                    if (NUIObd.isResourceUpdateNeeded(manifest.subGroups?.get(subGroupName), NUIObd.localManifest.subGroups?.get(subGroupName))) {
                        val resourceStatus = NUIObd.ResourceStatus.UpdateNeeded
                        result(resourceStatus, NUIObdErrorCode.Success.code, "")
                        return@onSuccess
                    }
                    NUIObd.localManifest.setSubGroupVersion(subGroupName, newResourceVersion)
                    NUIObd.localManifest.save(applicationContext)
                }
            }
        }
        // Latest is reached only when no check returned early. An empty groups array also ends
        // here.
        val resourceStatus = NUIObd.ResourceStatus.Latest
        result(resourceStatus, NUIObdErrorCode.Success.code, "")
    }

    manifestResult.onFailure { error ->
        val resourceStatus = NUIObd.ResourceStatus.ERROR
        // The failure's error code is forwarded, and a null error text is reported as an empty
        // string.
        with(error as NXPError) {
            result(resourceStatus, errorCode, errorText.orEmpty())
        }
    }
}
