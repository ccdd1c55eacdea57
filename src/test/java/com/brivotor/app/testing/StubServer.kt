package com.brivotor.app.testing

import com.brivotor.app.network.BrivotorApi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** What the tests read from the running stub server (stubs/server): its mail log, and new accounts. */
object StubServer {
    private val log = File("stubs/server/.run/server.log")

    /** The last code of this purpose ("register", "login", "reset") mailed to the address. */
    fun mailCode(email: String, purpose: String, timeoutMs: Long = 10_000): String {
        val pattern = Regex("^MAIL to ${Regex.escape(email)}: $purpose code (\\S+)$", RegexOption.IGNORE_CASE)
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            log.readLines().mapNotNull { pattern.find(it.trim())?.groupValues?.get(1) }.lastOrNull()?.let { return it }
            check(System.currentTimeMillis() < end) { "No $purpose code was mailed to $email" }
            Thread.sleep(100)
        }
    }

    fun uniqueName(prefix: String) = prefix + System.nanoTime().toString(36).takeLast(7)

    /** Registers and confirms an account through the API, as the app does; returns the session token. */
    fun createAccount(api: BrivotorApi, username: String, password: String): String = runBlocking {
        val email = "$username@example.com"
        val reg = api.post("auth/register.php", JSONObject().put("username", username).put("display_name", username).put("email", email).put("password", password).put("birth_date", ""))
        check(reg.success) { reg.message }
        val done = api.post("auth/verify_register.php", JSONObject().put("email", email).put("code", mailCode(email, "register")))
        check(done.success) { done.message }
        done.data!!.getString("token")
    }
}
