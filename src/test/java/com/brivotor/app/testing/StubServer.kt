package com.brivotor.app.testing

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * What the tests read from and do on the running stub server (stubs/server): its mail log, and
 * calls made as other users than the app's own (a friend, another member), each by its token.
 */
object StubServer {
    private val log = File("stubs/server/.run/server.log")
    private val http = OkHttpClient()

    /** The last code of this purpose ("register", "login", "reset") mailed to the address, or ("totp") its authenticator's. */
    fun mailCode(email: String, purpose: String, timeoutMs: Long = 10_000): String {
        val pattern = Regex("^(?:MAIL to|AUTHENTICATOR for) ${Regex.escape(email)}: $purpose code (\\S+)$", RegexOption.IGNORE_CASE)
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            log.readLines().mapNotNull { pattern.find(it.trim())?.groupValues?.get(1) }.lastOrNull()?.let { return it }
            check(System.currentTimeMillis() < end) { "No $purpose code was mailed to $email" }
            Thread.sleep(100)
        }
    }

    /** Runs the block while the server holds each API answer for ms (as the start's SLOW does), so a screen stays loading. */
    fun slow(ms: Int, block: () -> Unit) {
        val file = File("stubs/server/.run/slow").apply { writeText("$ms") }
        try {
            block()
        } finally {
            file.delete()
        }
    }

    fun uniqueName(prefix: String) = prefix + System.nanoTime().toString(36).takeLast(7)

    /** POSTs as the user holding the token (blank: nobody) and returns the envelope's data; fails on an error. */
    fun post(token: String, endpoint: String, body: JSONObject = JSONObject()): JSONObject =
        call(token, Request.Builder().url("https://chatapp.example/api/$endpoint").post(body.toString().toRequestBody("application/json".toMediaType())))

    fun get(token: String, endpoint: String): JSONObject =
        call(token, Request.Builder().url("https://chatapp.example/api/$endpoint"))

    private fun call(token: String, request: Request.Builder): JSONObject {
        if (token.isNotBlank()) request.header("Authorization", "Bearer $token")
        http.newCall(request.build()).execute().use { response ->
            val json = JSONObject(response.body!!.string())
            check(response.isSuccessful && json.optBoolean("success")) { json.optString("error") }
            return json.optJSONObject("data") ?: JSONObject()
        }
    }

    /** Uploads a file through upload.php as the user holding the token; returns its url. */
    fun upload(token: String, fileName: String, mimeType: String, bytes: ByteArray): String =
        postFile(token, "upload.php", mapOf("type" to "file"), fileName, mimeType, bytes).getString("url")

    /** POSTs a multipart form (the fields and the file as its part, by default "file") as the user holding the token. */
    fun postFile(token: String, endpoint: String, fields: Map<String, String>, fileName: String, mimeType: String, bytes: ByteArray, part: String = "file"): JSONObject {
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
        fields.forEach { (name, value) -> body.addFormDataPart(name, value) }
        body.addFormDataPart(part, fileName, bytes.toRequestBody(mimeType.toMediaType()))
        return call(token, Request.Builder().url("https://chatapp.example/api/$endpoint").post(body.build()))
    }

    /** An account a test acts as (another user, or the phone's): its username, token and, once asked, id. */
    class Account(val name: String, val token: String) {
        val id by lazy { userId(token) }
    }

    /** A new confirmed account with a unique name made from the prefix. */
    fun newAccount(prefix: String): Account = uniqueName(prefix).let { Account(it, createAccount(it)) }

    /** The id of the user holding the token. */
    fun userId(token: String): Int = get(token, "users/me.php").getJSONObject("user").getInt("id")

    /** Registers and confirms an account as the app does (with a referral code if given); returns its session token. */
    fun createAccount(username: String, password: String = "parola99", refCode: String = ""): String {
        val email = "$username@example.com"
        post("", "auth/register.php", JSONObject().put("username", username).put("display_name", username).put("email", email).put("password", password).put("birth_date", "").put("ref_code", refCode))
        return post("", "auth/verify_register.php", JSONObject().put("email", email).put("code", mailCode(email, "register"))).getString("token")
    }

    /** Signs in as the app does (password, then the mailed code): a new session of the account; returns its token. */
    fun signIn(username: String, password: String = "parola99"): String {
        val challenge = post("", "auth/login.php", JSONObject().put("identifier", username).put("password", password))
        val code = mailCode("$username@example.com", "login")
        return post("", "auth/verify_login.php", JSONObject().put("challenge_token", challenge.getString("challenge_token")).put("email_code", code)).getString("token")
    }
}
