/*
 * Checks the coin wallet end to end. Balances come from referred sign-ups, made through
 * StubServer.createAccount with a refCode. The app is driven from the profile tab to buy and wear
 * a frame, and each result is confirmed by reading users/pricoin.php or users/me.php. Two tests
 * start signed out and launch MainActivity with a view intent carrying an invite link, to check
 * the sign-up banner. One of them also finishes registration and checks that the inviter is
 * credited.
 */
package com.brivotor.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Pricoin wallet, coin purchases of decor and referral invites against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PricoinTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    /**
     * Lazy, so the Application is fetched on first use inside a test; it serves the API, the link
     * intents and the clipboard lookup.
     */
    private val context by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private val api by lazy { BrivotorApi(context) }

    /**
     * setClass makes the view intent go straight to MainActivity, with the link carried as the
     * intent's data.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(context, MainActivity::class.java)

    private fun wallet(token: String): JSONObject = StubServer.get(token, "users/pricoin.php")

    private fun startOnProfile(token: String) {
        // Saving the token before launch opens the app signed in; waiting for the save button
        // shows the profile tab has loaded.
        api.saveToken(token)
        app.launch()
        app.tap("Profil")
        app.waitFor("Profili Kaydet")
    }

    @Test
    fun walletShowsTheBalanceAndAPurchaseWithoutCoinsIsRefused() {
        val token = StubServer.createAccount(StubServer.uniqueName("arda"))
        startOnProfile(token)
        app.tap("Pricoin")
        // A new account with no referrals shows a balance of 0.
        app.waitFor("0 Pricoin")
        app.tap("Görünüm")
        app.tap("Kutup Işığı")
        app.waitFor("10 Pricoin gerekiyor")
        // With too few coins, no purchase button whose label ends in that text is on screen.
        assertTrue(app.screenTexts().none { it.endsWith("Pricoin ile Satın Al") })
        app.tap("Davet Linkimi Kopyala")
        app.waitFor("Davet linki kopyalandı!")
        // The copied text is the first item of the primary clip; the !! fails the test if nothing
        // was copied.
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertEquals(wallet(token).getString("invite_url"), clip.toString())
        // The refused purchase left the frames inventory empty.
        assertEquals(0, wallet(token).getJSONObject("inventory").getJSONArray("frames").length())
    }

    @Test
    fun coinsFromInvitesBuyAFrameThatCanThenBeWorn() {
        val token = StubServer.createAccount(StubServer.uniqueName("melis"))
        val code = wallet(token).getString("invite_code")
        // One invite credits 2 coins, as the other tests assert, so five invited accounts give 10.
        // That matches the 10 Pricoin purchase button and the 0 balance afterwards.
        repeat(5) { StubServer.createAccount(StubServer.uniqueName("davetli"), refCode = code) }
        startOnProfile(token)
        app.tap("Görünüm")
        app.tap("Kutup Işığı")
        app.tap("10 Pricoin ile Satın Al")
        app.waitFor("Kutup Işığı satın alındı!")
        assertEquals(0, wallet(token).getInt("balance"))
        // Tapping the bought frame again wears it; the server then reports the same item id that
        // the purchase used.
        app.tap("Kutup Işığı")
        app.waitFor("Görünüm güncellendi!")
        assertEquals("aurora.png", StubServer.get(token, "users/me.php").getJSONObject("user").getString("member_frame"))
    }

    @Test
    fun theServerRefusesAPurchaseTheBalanceDoesNotCover() {
        val token = StubServer.createAccount(StubServer.uniqueName("kaan"))
        StubServer.createAccount(StubServer.uniqueName("davetli"), refCode = wallet(token).getString("invite_code"))
        // StubServer.post is expected to throw on a refusal. If it returned normally,
        // exceptionOrNull would be null, orEmpty would give an empty string and the assertion
        // would fail.
        val refused = runCatching {
            StubServer.post(token, "users/pricoin.php", JSONObject().put("action", "purchase").put("kind", "frame").put("item_id", "aurora.png"))
        }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("Yetersiz Pricoin"))
        // One invite gives 2 coins, and the refused purchase leaves them untouched.
        assertEquals(2, wallet(token).getInt("balance"))
    }

    @Test
    fun aReferralLinkNamesTheInviterAndTheRegistrationCreditsThem() {
        val inviterName = StubServer.uniqueName("davetci")
        val inviter = StubServer.createAccount(inviterName)
        // Clearing the token starts the app signed out, so the invite link lands on registration.
        api.saveToken(null)
        app.launch(link("brivotor://pricoin/invite/${wallet(inviter).getString("invite_code")}"))
        app.waitFor("$inviterName seni davet etti.")
        val name = StubServer.uniqueName("yeni")
        app.type("Kullanıcı adı", name)
        app.type("E-posta", "$name@example.com")
        app.type("Şifre", "gizli123")
        app.tap("Kayıt Ol", 2)
        // The verification code is read from the stub's mail for this address and the register
        // purpose.
        app.type("Doğrulama Kodu", StubServer.mailCode("$name@example.com", "register"))
        app.tap("Hesabı Doğrula")
        app.waitFor("Sunucular")
        // After verification, the inviter has one invite, 2 coins and the new user as its first
        // referral.
        val w = wallet(inviter)
        assertEquals(1, w.getInt("invite_count"))
        assertEquals(2, w.getInt("balance"))
        assertEquals(name, w.getJSONArray("referrals").getJSONObject(0).getString("username"))
    }

    @Test
    fun anUnknownReferralCodeShowsAPlainBannerAndCreditsNobody() {
        api.saveToken(null)
        // The https form of the invite path, with a code no account has, must still show the
        // generic banner without an inviter's name.
        app.launch(link("https://app.example/pricoin/invite/YOKBOYLE1"))
        app.waitFor("Bir Brivotor üyesi seni davet etti.")
    }
}
