/*
 * Signs a fresh account into the app and walks from Profile through Settings to the developer
 * portal, where it creates a bot, regenerates its token and deletes it. After each step, the token
 * the portal shows is read off the screen and tried against the stub server's users/me. This
 * proves a new token works, a regenerated one retires the old one, and deletion retires the last
 * one.
 */
package com.brivotor.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The developer portal's own bots against the stub server: create, regenerate the token, delete. */
@RunWith(RobolectricTestRunner::class)
class DeveloperPortalTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }

    /** The token the portal shows once, and whether it signs in as the bot. */
    private fun shownToken(): String = app.screenTexts().single { it.matches(Regex("[0-9a-f]{64}")) }

    /**
     * Any failed request becomes false, so a refused token and a non-bot account read the same. It
     * is true only when users/me reports is_bot.
     */
    private fun signsIn(token: String) = runCatching { StubServer.get(token, "users/me.php").getJSONObject("user").getBoolean("is_bot") }.getOrDefault(false)

    @Test
    fun createABotRegenerateItsTokenAndDeleteIt() {
        api.saveToken(StubServer.createAccount(StubServer.uniqueName("gelistirici")))
        app.launch()
        app.tap("Profil")
        app.tap("Ayarlar")
        app.tap("Geliştirici Portalı")
        app.tap("Yeni Bot Uygulaması")
        val botName = StubServer.uniqueName("bot")
        app.type("Uygulama Adı", "Hatırlatıcı")
        app.type("Kullanıcı Adı (https://app.example/kullaniciadi)", botName)
        app.type("Açıklama", "Toplantıları hatırlatır.")
        app.tap("Bot Uygulamasını Oluştur")
        app.waitFor("YENİ BOT TOKEN")
        app.waitFor("@$botName")
        val first = shownToken()
        assertTrue(signsIn(first))

        app.tap("Gizle")
        app.tap("Token Yenile")
        app.waitFor("YENİ BOT TOKEN")
        val second = shownToken()
        assertNotEquals(first, second)
        // After regeneration, only the second token signs in.
        assertTrue(!signsIn(first) && signsIn(second))

        app.tap("Botu Sil")
        app.waitFor("Henüz bir bot uygulaman yok.")
        // Deleting the bot also makes its last token stop signing in.
        assertTrue(!signsIn(second))
    }
}
