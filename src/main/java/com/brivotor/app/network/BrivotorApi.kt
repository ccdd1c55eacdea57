/*
 * Wraps the app's HTTP traffic to its backend: JSON GET, POST and DELETE calls and multipart
 * uploads all run on the IO dispatcher and go through one OkHttpClient. The auth token lives in
 * shared preferences, and the client's interceptor reads it again for each request. Every call
 * ends in executeRequest, which turns the response or a thrown exception into an ApiResult. Upload
 * methods check the size first, then read the whole file into memory before building the multipart
 * body. Only get retries; the other methods make a single attempt.
 */
package com.brivotor.app.network

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BrivotorApi(private val appContext: Context) {

    /**
     * Private preferences file that holds the bearer token; token and saveToken are its only
     * readers and writers here.
     */
    private val prefs = appContext.getSharedPreferences("brivotor_native_auth", Context.MODE_PRIVATE)

    /**
     * Read from preferences on each access, so a token saved by saveToken is used by the very next
     * request without rebuilding the client.
     */
    val token: String? get() = prefs.getString("auth_token", null)

    /**
     * A null, empty or whitespace-only token removes the stored key rather than saving a blank
     * value, so token then returns null.
     */
    fun saveToken(token: String?) {
        prefs.edit().apply {
            // The first apply is Kotlin's scope function that configures the editor; the second is
            // the editor's asynchronous commit.
            if (token.isNullOrBlank()) remove("auth_token") else putString("auth_token", token)
        }.apply()
    }

    /**
     * Shared by all request methods; the write timeout is the longest of the three because
     * multipart uploads send up to 25 MB.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            // Captured once per request so both auth headers carry the same value, even if
            // saveToken runs concurrently.
            val activeToken = token
            // Lowercased with Locale.ROOT so the host comparison below does not depend on the
            // device locale.
            val host = request.url.host.lowercase(Locale.ROOT)
            // Credentials are only attached to HTTPS requests for the service's own hosts
            val sendAuth = request.url.isHttps && (host == "chatapp.example" || host.endsWith(".chatapp.example"))

            // header() replaces any existing value, so callers cannot override Accept or
            // User-Agent on a request.
            val builder = request.newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "BrivotorNativeAndroid/9.0.0")

            // A token is sent twice, as a Bearer header and as a cookie; both are skipped when
            // there is no token or the host check fails.
            if (!activeToken.isNullOrBlank() && sendAuth) {
                builder.header("Authorization", "Bearer $activeToken")
                builder.header("Cookie", "brivotor_token=$activeToken")
            }

            chain.proceed(builder.build())
        }
        .build()

    private fun buildUrl(endpoint: String): String {
        return when {
            endpoint.startsWith("http://") || endpoint.startsWith("https://") -> endpoint
            endpoint.trimStart('/').startsWith("api/") -> "https://chatapp.example/" + endpoint.trimStart('/')
            else -> "https://chatapp.example/api/" + endpoint.trimStart('/')
        }
    }

    suspend fun get(endpoint: String): ApiResult {
        return withContext(Dispatchers.IO) {
            val url = buildUrl(endpoint)
            // There is one delay per retry, so the two entries allow three attempts in total,
            // matching repeat(3).
            val retryDelaysMs = longArrayOf(200L, 460L)
            var lastResult: ApiResult? = null

            repeat(3) { attempt ->
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val result = executeRequest(request)
                lastResult = result
                // Retry on connection failures, server errors and database errors reported by the server
                val retryable = !result.success && (result.statusCode == 0 || result.statusCode >= 500 || result.message.contains("Veritabanı", ignoreCase = true))
                // Trace: attempt 0 fails with status 503, so it waits 200 ms; attempt 1 fails
                // again, so it waits 460 ms; attempt 2 returns its result whatever it is, because
                // 2 >= size. A 4xx response without the matching message is returned at once.
                if (!retryable || attempt >= retryDelaysMs.size) return@withContext result

                delay(retryDelaysMs[attempt])
            }

            // Gives the block a non-null result, since lastResult is typed nullable.
            lastResult ?: ApiResult(false, 0, "Bağlantı kurulamadı.", null, null)
        }
    }

    /**
     * The body defaults to an empty JSON object, so the request always sends "{}" at the least.
     */
    suspend fun post(endpoint: String, body: JSONObject = JSONObject()): ApiResult {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(buildUrl(endpoint))
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            executeRequest(request)
        }
    }

    /**
     * DELETE carries a JSON body the same way post does.
     */
    suspend fun delete(endpoint: String, body: JSONObject = JSONObject()): ApiResult {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(buildUrl(endpoint))
                .delete(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            executeRequest(request)
        }
    }

    /**
     * Text fields are added first and files after them, in map iteration order, each file under
     * its own field name.
     */
    suspend fun postMultipart(endpoint: String, fields: Map<String, String> = emptyMap(), files: Map<String, Uri> = emptyMap()): ApiResult {
        return withContext(Dispatchers.IO) {
            try {
                val resolver = appContext.contentResolver
                val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

                fields.forEach { (key, value) ->
                    bodyBuilder.addFormDataPart(key, value)
                }

                files.forEach { (fieldName, uri) ->
                    val fileSize = resolveFileSize(uri)
                    if (fileSize > 25L * 1024L * 1024L) {
                        // The first oversized file ends the whole call before any request is made.
                        return@withContext ApiResult(false, 413, "Dosya boyutu en fazla 25 MB olabilir.", null, null)
                    }

                    // A URI with no reported MIME type is sent as image/png, and the extension
                    // below follows the same substring checks.
                    val type = resolver.getType(uri) ?: "image/png"
                    val ext = when {
                        type.contains("gif") -> "gif"
                        type.contains("webp") -> "webp"
                        type.contains("png") -> "png"
                        else -> "jpg"
                    }
                    // The generated name is used only when the provider gives no display name.
                    val filename = resolveFileName(uri) ?: "${fieldName}_${System.currentTimeMillis()}.$ext"
                    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: return@withContext ApiResult(false, 0, "Dosya okunamadı.", null, null)

                    bodyBuilder.addFormDataPart(fieldName, filename, bytes.toRequestBody(type.toMediaType()))
                }

                val request = Request.Builder()
                    .url(buildUrl(endpoint))
                    .post(bodyBuilder.build())
                    .build()

                executeRequest(request)
            } catch (e: OutOfMemoryError) {
                ApiResult(false, 413, "Dosya çok büyük olduğu için yüklenemedi.", null, null)
            } catch (e: Throwable) {
                ApiResult(false, 0, e.localizedMessage ?: "Yükleme hatası.", null, null)
            }
        }
    }

    suspend fun uploadChatAttachment(uri: Uri): ApiResult {
        return withContext(Dispatchers.IO) {
            try {
                val resolver = appContext.contentResolver
                val type = resolver.getType(uri) ?: "application/octet-stream"
                val fileSize = resolveFileSize(uri)

                if (fileSize > 25L * 1024L * 1024L) {
                    return@withContext ApiResult(false, 413, "Dosya boyutu en fazla 25 MB olabilir.", null, null)
                }

                // Without a display name, the fallback depends only on whether the MIME type is an
                // image.
                val filename = resolveFileName(uri) ?: if (type.startsWith("image/")) "image.jpg" else "dosya.bin"
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: return@withContext ApiResult(false, 0, "Dosya okunamadı.", null, null)

                // Image, video and audio are sent as "attachment"; every other type, including the
                // octet-stream fallback, is sent as "file".
                val uploadType = when {
                    type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/") -> "attachment"
                    else -> "file"
                }

                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", uploadType)
                    .addFormDataPart("file", filename, bytes.toRequestBody(type.toMediaType()))
                    .build()

                val request = Request.Builder()
                    .url(buildUrl("upload.php"))
                    .post(requestBody)
                    .build()

                executeRequest(request)
            } catch (e: OutOfMemoryError) {
                ApiResult(false, 413, "Dosya çok büyük olduğu için yüklenemedi.", null, null)
            } catch (e: Throwable) {
                ApiResult(false, 0, e.localizedMessage ?: "Yükleme hatası.", null, null)
            }
        }
    }

    suspend fun uploadVoiceMessage(audioFile: File): ApiResult {
        return withContext(Dispatchers.IO) {
            try {
                // Both a missing file and an empty recording are rejected before any upload
                // attempt.
                if (!audioFile.exists() || audioFile.length() <= 0L) {
                    return@withContext ApiResult(false, 0, "Ses kaydı bulunamadı.", null, null)
                }

                val maxVoiceBytes = 5L * 1024L * 1024L
                if (audioFile.length() > maxVoiceBytes) {
                    return@withContext ApiResult(false, 413, "Ses kaydı en fazla 5 MB olabilir.", null, null)
                }

                val bytes = audioFile.readBytes()
                // The part is always labeled audio/mp4 whatever the real file extension is.
                val filename = audioFile.name.ifBlank { "voice_${System.currentTimeMillis()}.m4a" }

                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", "audio")
                    .addFormDataPart("file", filename, bytes.toRequestBody("audio/mp4".toMediaType()))
                    .build()

                val request = Request.Builder()
                    .url(buildUrl("upload.php"))
                    .post(requestBody)
                    .build()

                executeRequest(request)
            } catch (e: Throwable) {
                ApiResult(false, 0, e.localizedMessage ?: "Ses yükleme hatası.", null, null)
            }
        }
    }

    suspend fun uploadStatusIcon(uri: Uri): ApiResult {
        return withContext(Dispatchers.IO) {
            try {
                val resolver = appContext.contentResolver
                val type = resolver.getType(uri) ?: "image/png"
                val fileSize = resolveFileSize(uri)

                // An Int expression, equal to 10 MB; Long widening makes the comparison with
                // fileSize valid.
                if (fileSize > 10 * 1024 * 1024) {
                    return@withContext ApiResult(false, 413, "Durum simgesi en fazla 10 MB olabilir.", null, null)
                }

                val ext = when {
                    type.contains("gif") -> "gif"
                    type.contains("webp") -> "webp"
                    type.contains("png") -> "png"
                    else -> "jpg"
                }
                val filename = resolveFileName(uri) ?: "statusicon_${System.currentTimeMillis()}.$ext"
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: return@withContext ApiResult(false, 0, "Görsel okunamadı.", null, null)

                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", "statusicon")
                    .addFormDataPart("file", filename, bytes.toRequestBody(type.toMediaType()))
                    .build()

                val request = Request.Builder()
                    .url(buildUrl("upload.php"))
                    .post(requestBody)
                    .build()

                executeRequest(request)
            } catch (e: OutOfMemoryError) {
                ApiResult(false, 413, "Görsel çok büyük olduğu için yüklenemedi.", null, null)
            } catch (e: Throwable) {
                ApiResult(false, 0, e.localizedMessage ?: "Yükleme hatası.", null, null)
            }
        }
    }

    /**
     * Returns 0 when the cursor is null, the column is missing or null, there is no row, or the
     * query throws; callers' size limits treat 0 as within bounds.
     */
    private fun resolveFileSize(uri: Uri): Long {
        return try {
            appContext.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getLong(index) else 0L
            } ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }

    private fun resolveFileName(uri: Uri): String? {
        return try {
            // A null projection asks for all columns; the display name is then looked up by column
            // name.
            appContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // The result can still be null if the cell is null, and callers then fall back to
                // a generated name.
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Runs synchronously; every caller already switched to Dispatchers.IO. use closes the response
     * on every path.
     */
    private fun executeRequest(request: Request): ApiResult {
        return try {
            httpClient.newCall(request).execute().use { response ->
                val statusCode = response.code
                val raw = response.body?.string()
                // An empty or missing body makes JSONObject throw, and runCatching turns that into
                // null, so it takes the invalid-response branch.
                val json = runCatching { JSONObject(raw ?: "") }.getOrNull()

                if (json == null) {
                    // Non-JSON responses get a generic message; 5xx codes include the code, such
                    // as status 502.
                    val message = if (statusCode >= 500) {
                        "Sunucu hatası ($statusCode)."
                    } else {
                        "Sunucudan geçersiz yanıt alındı."
                    }
                    ApiResult(false, statusCode, message, null, null)
                } else {
                    // Success needs both a 2xx status and "success": true in the body; a 200
                    // without the flag counts as failure.
                    val success = response.isSuccessful && json.optBoolean("success", false)
                    val error = json.optString("error", "")
                    // A non-blank "error" field wins over "message"; with neither field, the
                    // message is empty.
                    val message = if (error.isNotBlank()) error else json.optString("message", "")
                    // Callers get the nested "data" object when present, otherwise the whole
                    // response object; raw JSON is always passed as the last field.
                    val data = json.optJSONObject("data") ?: json
                    ApiResult(success, statusCode, message, data, json)
                }
            }
        } catch (e: Exception) {
            // Network and timeout exceptions yield status 0, which get treats as retryable.
            ApiResult(false, 0, "Bağlantı kurulamadı. İnternet bağlantınızı kontrol edin.", null, null)
        }
    }
}
