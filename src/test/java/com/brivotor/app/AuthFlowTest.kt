/*
 * Drives the sign-in screens of MainActivity through AppDriver against the stub server and checks
 * where each flow lands. Accounts come from StubServer with names made unique per call. The codes
 * a flow needs are read back from the server with mailCode, under the purpose that sent them. A
 * flow counts as signed in when the shell's tab texts show and, where the test checks it,
 * BrivotorApi holds a token. The failing flow checks that no token is saved.
 */
package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in from MainActivity against the stub server, with the codes it mails. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    /**
     * Each launch waits for this sign-in screen text, so the steps that follow act on that screen
     * and not on one still coming up.
     */
    private fun start() = app.launch().also { app.waitFor("Devam etmek için") }

    /** A new account made through the API, then the app started signed out; returns its username. */
    private fun startWithAccount(prefix: String, password: String): String {
        val name = StubServer.uniqueName(prefix)
        StubServer.createAccount(name, password)
        // Clearing the token before launch keeps the app off the shell.
        // savedTokenGoesStraightToTheShell shows that a saved token leads straight there.
        api.saveToken(null)
        start()
        return name
    }

    private fun enterLoginCode(code: String) {
        app.type("E-posta Kodu", code)
        app.tap("Doğrula ve Giriş Yap")
    }

    private fun submitLogin(name: String, password: String) {
        app.type("Kullanıcı adı veya e-posta", name)
        app.type("Şifre", password)
        // The index 2 picks the second element showing this text, because the sign-in screen shows
        // it more than once.
        app.tap("Giriş Yap", 2)
    }

    private fun assertInShell() {
        app.waitFor("Sunucular")
        // The two tab texts are checked on top of the waited text, so a single matching label
        // elsewhere is not taken for the shell.
        assertTrue(app.screenTexts().containsAll(listOf("Mesajlar", "Profil")))
    }

    @Test
    fun registerWithTheMailedCode() {
        val name = StubServer.uniqueName("ayse")
        start()
        app.tap("Kayıt Ol")
        app.type("Kullanıcı adı", name)
        app.type("Görünen ad", "Ayşe")
        app.type("E-posta", "$name@example.com")
        app.type("Şifre", "gizli123")
        app.tap("Kayıt Ol", 2)
        // Registration asks for its code on a new screen. Typing before this text shows would
        // target a field that is not there yet.
        app.waitFor("8 haneli doğrulama kodunu")
        app.type("Doğrulama Kodu", StubServer.mailCode("$name@example.com", "register"))
        app.tap("Hesabı Doğrula")
        assertInShell()
        assertFalse(api.token.isNullOrBlank())
    }

    @Test
    fun loginWithTheMailedCode() {
        val name = startWithAccount("mert", "parola99")
        submitLogin(name, "parola99")
        app.waitFor("6 haneli kodu girin")
        enterLoginCode(StubServer.mailCode("$name@example.com", "login"))
        assertInShell()
    }

    @Test
    fun loginWithTwoFactorRefusesAWrongAuthenticatorCodeThenTakesTheRightOne() {
        val name = StubServer.uniqueName("sude")
        // createAccount returns the account's token, so two-factor is switched on through the
        // server before the app ever starts.
        StubServer.post(StubServer.createAccount(name, "parola99"), "auth/2fa_enable.php")
        api.saveToken(null)
        start()
        submitLogin(name, "parola99")
        app.type("E-posta Kodu", StubServer.mailCode("$name@example.com", "login"))
        val code = StubServer.mailCode("$name@example.com", "totp")
        // Adding one modulo a million gives a six-digit code that never equals the right one. For
        // example, 123456 becomes 123457, and 999999 wraps to 0, padded to 000000.
        app.type("2FA Kodu", ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        app.tap("Doğrula ve Giriş Yap")
        app.waitFor("Doğrulayıcı kodu hatalı.")
        app.type("2FA Kodu", code)
        app.tap("Doğrula ve Giriş Yap")
        assertInShell()
    }

    @Test
    fun forgottenPasswordThenLoginWithTheNewOne() {
        val name = startWithAccount("deniz", "eskiSifre1")
        app.tap("Şifremi Unuttum")
        app.type("Kullanıcı adı veya e-posta", name)
        app.tap("Doğrulama Kodu Gönder")
        app.type("Doğrulama Kodu", StubServer.mailCode("$name@example.com", "reset"))
        app.type("Yeni Şifre", "yeniSifre2")
        app.tap("Şifreyi Sıfırla")
        app.waitFor("Şifreniz güncellendi")
        submitLogin(name, "yeniSifre2")
        enterLoginCode(StubServer.mailCode("$name@example.com", "login"))
        assertInShell()
    }

    @Test
    fun savedTokenGoesStraightToTheShell() {
        // The token is saved before launch, so no sign-in step runs at all.
        api.saveToken(StubServer.createAccount(StubServer.uniqueName("ece"), "parola99"))
        app.launch()
        assertInShell()
    }

    @Test
    fun wrongPasswordAndWrongCodeAreShown() {
        val name = startWithAccount("can", "parola99")
        submitLogin(name, "yanlis00")
        app.waitFor("Kullanıcı adı/e-posta veya şifre hatalı.")
        // Only the password is retyped; the username typed before stays in its field.
        app.type("Şifre", "parola99")
        app.tap("Giriş Yap", 2)
        enterLoginCode("000000")
        app.waitFor("E-posta kodu hatalı.")
        // No token may be stored after the wrong code, so a failed login leaves the app signed
        // out.
        assertTrue(api.token.isNullOrBlank())
    }
}
