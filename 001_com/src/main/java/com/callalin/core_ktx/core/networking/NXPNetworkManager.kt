/*
 * Sends NXPRequests over HTTP: a POST to baseUrl + path + the assembled parameters, with the
 * request's headers and additional headers, and its values as a JSON body. A 2xx answer is read
 * into the expected response class; any other status, an answer that cannot be read, and a
 * transport failure become NXPErrors by NXPErrorKt. request() runs requests one after another on
 * a worker thread and hands the outcome to the callback on the main thread.
 */
package com.callalin.core_ktx.core.networking

import com.callalin.core_ktx.core.networking.interfaces.NXPRequest
import com.callalin.core_ktx.core.networking.interfaces.NXPResponse
import com.callalin.core_ktx.core.networking.interfaces.assembledParameters
import com.callalin.core_ktx.core.utils.concurrent.NXPSerialTask
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object NXPNetworkManager {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()
    private val executor = Executors.newSingleThreadExecutor()

    internal var client = OkHttpClient()

    fun <T : NXPResponse> request(request: NXPRequest, responseType: Class<T>, callback: NXPNetworkCallback<T>?) {
        executor.execute(object : NXPSerialTask<NXPNetworkCallback<T>?, Result<T>>(callback) {
            override fun startTask() = onComplete(execute(request, responseType).mapCatching { body ->
                try {
                    gson.fromJson(body, responseType) ?: throw JsonParseException("empty answer")
                } catch (e: JsonParseException) {
                    throw createParseError(responseType)
                }
            })

            override fun dispatchResult(callback: NXPNetworkCallback<T>?, result: Result<T>) {
                result.onSuccess { callback?.onSuccess(it) }.onFailure { callback?.onFailure(it as NXPError) }
            }
        })
    }

    /**
     * Sends the request on the calling thread; the answer's body, or the NXPError it failed with.
     * A status other than 2xx is mapped by getErrorCodeByHttpStatus.
     */
    internal fun execute(
        request: NXPRequest,
        responseType: Class<out NXPResponse> = NXPResponse::class.java
    ): Result<String> {
        val httpRequest = Request.Builder()
            .url(request.baseUrl + request.path + request.assembledParameters())
            .apply {
                (request.headers + request.additionalHeaders.orEmpty()).forEach { (name, value) ->
                    header(name, value.toString())
                }
            }
            .post(gson.toJson(request.requestValues).toRequestBody(JSON))
            .build()
        return try {
            client.newCall(httpRequest).execute().use { response ->
                if (response.isSuccessful) Result.success(response.body.string())
                else Result.failure(getErrorCodeByHttpStatus(response.code, responseType))
            }
        } catch (e: IOException) {
            Result.failure(createConnectionError(request, e))
        }
    }
}
