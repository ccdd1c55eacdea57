/*
 * Sends JSON requests to the web API and turns every response, or any thrown error, into a
 * KmpApiResult. The public calls pass endpoints through buildUrl and then execute. execute reads
 * the stored token on each call, so a token saved with saveToken applies to the next request. Only
 * get retries, and checkMobileUpdate builds a release record on top of it.
 */
package com.brivotor.shared

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Web API client. The token is kept in platform storage; relative endpoints are appended to the API root.
 */
class BrivotorSharedApiClient {
    /**
     * The platform client is built on the first request, not when the object is constructed.
     */
    private val http: HttpClient by lazy { createPlatformHttpClient() }

    fun getToken(): String? = PlatformStorage.getString("brivotor_auth_token")

    fun saveToken(token: String?) {
        // A blank token is passed on as null rather than saved as text.
        PlatformStorage.putString("brivotor_auth_token", token?.takeIf { it.isNotBlank() })
    }

    private fun buildUrl(endpoint: String): String {
        // Absolute URLs pass through unchanged, while relative ones gain the api prefix only once,
        // so "/users" and "api/users" resolve to the same address.
        return when {
            endpoint.startsWith("http://") || endpoint.startsWith("https://") -> endpoint
            else -> {
                val p = endpoint.trimStart('/')
                if (p.startsWith("api/")) {
                    "https://webapp.example/$p"
                } else {
                    "https://webapp.example/api/$p"
                }
            }
        }
    }

    suspend fun get(endpoint: String): KmpApiResult {
        val url = buildUrl(endpoint)
        val backoffMs = longArrayOf(220, 480)
        var last: KmpApiResult? = null
        // There are up to three attempts, with waits of 220 ms and then 480 ms. A 503 on every try
        // returns the third result with no further wait, while a 404 or a success returns at once.
        repeat(3) { attemptIndex ->
            val r = execute(method = "GET", url, null)
            last = r
            if (r.success) return r
            val code = r.statusCode
            // Only network failures (0) and server errors (5xx) are retried
            val retryable = code !in 1..499
            if (!retryable || attemptIndex >= backoffMs.size) return r
            delay(backoffMs[attemptIndex])
        }
        return last ?: KmpApiResult(false, 0, "Bağlantı kurulamadı.", null, null)
    }

    suspend fun post(endpoint: String, body: Map<String, Any?> = emptyMap()): KmpApiResult =
        execute(method = "POST", buildUrl(endpoint), mapToJsonObject(body))

    suspend fun checkMobileUpdate(): SharedMobileReleaseInfo {
        val r = get("mobile/version.php")
        val data = r.data ?: return SharedMobileReleaseInfo()
        // A missing version_code falls back to 27, which leaves the flag below false; a value of
        // 28 would make it true.
        val latest = data.int("version_code", BrivotorSharedConfig.VERSION_CODE)
        return SharedMobileReleaseInfo(
            data.str("version_name").ifBlank { BrivotorSharedConfig.VERSION_NAME },
            latest,
            data.str("apk_url").ifBlank { "https://webapp.example/download?apk=1" },
            data.str("ipa_url").ifBlank { "https://webapp.example/download?ipa=1" },
            latest > BrivotorSharedConfig.VERSION_CODE,
        )
    }

    suspend fun postJson(endpoint: String, body: JsonObject): KmpApiResult =
        execute(method = "POST", buildUrl(endpoint), body)

    suspend fun delete(endpoint: String, body: Map<String, Any?> = emptyMap()): KmpApiResult =
        execute(method = "DELETE", buildUrl(endpoint), mapToJsonObject(body))

    private suspend fun execute(method: String, url: String, payload: JsonObject?): KmpApiResult {
        return try {
            val token = getToken()
            val response = http.request(url) {
                this.method = when (method) {
                    "POST" -> HttpMethod.Post
                    "DELETE" -> HttpMethod.Delete
                    else -> HttpMethod.Get
                }
                header(HttpHeaders.Accept, "application/json")
                header(HttpHeaders.UserAgent, PlatformStorage.platformUserAgent())
                // The same token is sent both as a bearer header and as a cookie.
                if (!token.isNullOrBlank()) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    header(HttpHeaders.Cookie, "brivotor_token=$token")
                }
                when (method) {
                    "POST" -> {
                        contentType(ContentType.Application.Json)
                        // POST always carries a body, an empty JSON object when payload is null,
                        // whereas DELETE sends one only when a payload is given.
                        setBody((payload ?: JsonObject(emptyMap())).toString())
                    }
                    "DELETE" -> if (payload != null) {
                        contentType(ContentType.Application.Json)
                        setBody(payload.toString())
                    }
                    else -> Unit
                }
            }
            val text = response.bodyAsText()
            // A body that is not a JSON object, such as HTML or empty text, yields null here
            // instead of failing the call.
            val json = runCatching { brivotorJson.parseToJsonElement(text).jsonObject }.getOrNull()
            // A JSON success field wins over the HTTP status: a 200 with {"success":false} counts
            // as a failure, and a non-JSON 500 falls back to the status and fails.
            val ok = json?.get("success")?.jsonPrimitive?.booleanOrNull
                ?: response.status.isSuccess()
            val msg = json?.let { obj ->
                (obj.str("message")?.takeIf { it.isNotBlank() } ?: obj.str("error")).orEmpty()
            }.orEmpty()
            // When data is missing or is not an object, such as an array, the whole response
            // object stands in for it.
            val data = runCatching { json?.get("data")?.jsonObject }.getOrNull() ?: json
            KmpApiResult(
                success = ok,
                statusCode = response.status.value,
                message = msg,
                data = data,
                raw = json,
            )
        } catch (t: Throwable) {
            // Any exception becomes status 0, which get treats as retryable.
            KmpApiResult(false, 0, t.message ?: "Ağ bağlantı hatası.", null, null)
        }
    }
}
