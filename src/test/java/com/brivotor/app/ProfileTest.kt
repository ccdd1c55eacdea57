/*
 * Exercises the profile, decor, status and settings screens of MainActivity. Each change is
 * confirmed by reading the signed-in user back from the stub server and, for persistence, by
 * restarting the activity. scenario holds the running activity, so restartOnProfile can close it
 * before relaunching and pixel checks can capture its window on the main thread. Native graphics
 * mode makes those captures carry real rendered pixels. Tests that check only server rules call
 * StubServer directly without launching the app.
 */
package com.brivotor.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.network.BrivotorApi
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.PhoneGallery
import com.brivotor.app.testing.StubServer
import com.brivotor.app.viewmodel.AppViewModel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The profile tab (edit, decor, Loca tag) and app settings (theme, sessions) against the stub server. */
private const val WHITE = 0xFFFFFFFF.toInt()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val api by lazy { BrivotorApi(ApplicationProvider.getApplicationContext<Application>()) }
    // Kept so a restart can close the running activity and pixel and file-picking helpers can
    // reach it; null until a launch.
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app anew, as after closing it, on its profile tab. */
    private fun restartOnProfile() {
        // Closing first leaves a single MainActivity, so later texts and pixels come only from the
        // fresh one.
        scenario?.close()
        scenario = app.launch()
        app.tap("Profil")
        app.waitFor("Profili Kaydet")
    }

    /** A new signed-in account (its token given) with the app started on its profile tab. */
    private fun startOnProfile(token: String = StubServer.createAccount(StubServer.uniqueName("profil"))): String {
        api.saveToken(token)
        restartOnProfile()
        return token
    }

    // The signed-in user object from users/me.php, re-read on every call so polls see fresh server
    // state.
    private fun me(token: String): JSONObject = StubServer.get(token, "users/me.php").getJSONObject("user")

    @Test
    fun editedProfileIsThereAfterARestart() {
        startOnProfile().let { token ->
            app.type("Görünen Ad", "Selin Yıldız")
            app.type("Hakkımda", "Kahve ve kod.")
            app.tap("Rahatsız Etme")
            app.tap("Banner değiştir")
            // Needs the launched scenario, which startOnProfile has just set.
            app.pickFile(scenario!!, pngFile())
            app.tap("Profili Kaydet")
            app.waitFor("Profil güncellendi!")
            // The banner must have been uploaded to the stub's uploads address, not kept as a
            // local file.
            assertTrue(me(token).getString("banner").startsWith("https://app.example/uploads/"))
            // Custom status and links are saved by a separate button from the main profile fields.
            app.type("Emoji", "☕")
            app.type("Özel Durum", "Kodluyor")
            app.type("Instagram", "selin.codes")
            app.tap("Özel Durumu ve Bağlantıları Kaydet")
            app.waitFor("Özel durum ve bağlantılar kaydedildi.")
            // The status tapped before the profile save is stored as dnd.
            assertEquals("dnd", me(token).getString("status"))
        }
        restartOnProfile()
        app.waitFor("Selin Yıldız")
        // screenTexts reports fields as "label [value]", so each expected entry pairs a field
        // label with its restored value.
        val texts = app.screenTexts()
        listOf("Görünen Ad [Selin Yıldız]", "Hakkımda [Kahve ve kod.]", "Emoji [☕]", "Özel Durum [Kodluyor]", "Instagram [selin.codes]")
            .forEach { assertTrue("$it in $texts", it in texts) }
        assertTrue(texts.any { it.endsWith("• Rahatsız Etme") })
        // The banner removal action shows that the uploaded banner survived the restart.
        assertTrue(app.isShowing("Banner kaldır"))
    }

    /** A small picture, as a gallery would hand it over. */
    private fun pngFile(): File = File.createTempFile("banner", ".png").apply {
        deleteOnExit()
        // An 8 by 8 ARGB bitmap written as PNG; PNG is lossless, so the quality value of 100 has
        // no effect.
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun equipAFreeFrameAndTakeItOff() {
        val token = startOnProfile()
        app.tap("Görünüm")
        // A free frame can be worn with no purchase, and the server stores its file name.
        app.tap("Kor")
        app.waitFor("Görünüm güncellendi!")
        assertEquals("ember.png", me(token).getString("member_frame"))
        app.tap("Yok")
        // Removal is confirmed by polling the server for up to 10 seconds until member_frame
        // becomes null.
        rule.waitUntil(10_000) { me(token).isNull("member_frame") }
    }

    @Test
    fun wearTheLocaTagOfALocaServerAndTakeItOff() {
        val token = StubServer.createAccount(StubServer.uniqueName("loca"))
        // Creating a loca server with a tag is what gives this account a tag to wear.
        StubServer.post(token, "servers/create.php", JSONObject().put("name", "Gece Kulübü").put("is_loca", 1).put("loca_tag", "gece"))
        startOnProfile(token)
        app.tap("Görünüm")
        // The tag entered in lower case is shown, and stored, in upper case.
        app.tap("GECE")
        app.waitFor("Loca tagı güncellendi!")
        assertEquals("GECE", me(token).getJSONObject("loca_tag").getString("tag"))
        app.tap("Hiçbiri")
        app.waitFor("Loca tagı kaldırıldı.")
        assertTrue(me(token).isNull("loca_tag"))
    }

    /** The stub's frame is a ring in wide transparent margins: fitted, it lies on the avatar's edge, not inside the picture. */
    @Test
    fun aWornFrameIsFittedToTheAvatar() {
        val name = StubServer.uniqueName("halka")
        val token = StubServer.createAccount(name)
        // The frame is set on the server before launch, so the profile opens already wearing it.
        StubServer.post(token, "users/profile.php", JSONObject().put("member_frame", "ember.png"))
        startOnProfile(token)
        // Several nodes can share the user's name as content description; the widest is taken as
        // the large profile avatar.
        val avatar = rule.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().maxBy { it.size.width }.boundsInWindow
        fun pixelAt(dx: Float): Int {
            var pixel = 0
            // The capture must happen on the main thread, so the pixel is passed out through a
            // local var.
            scenario!!.onActivity { activity -> pixel = app.capture(activity).getPixel((avatar.center.x + dx * avatar.width).toInt(), avatar.center.y.toInt()) }
            return pixel
        }
        // The unfitted ring would lie at about a third of the width from the centre, over the picture.
        app.waitWhileTimePasses { pixelAt(-0.2f).let { picture -> pixelAt(-0.35f) == picture && pixelAt(-0.47f) != picture } }
    }

    /** The dock under the channel list: its mute and deafen, and its quick sheet, whose status tiles save at once and whose picture comes from the phone's gallery. */
    @Test
    fun theDockMutesDeafensSetsTheStatusAtOnceAndAGalleryPicture() {
        val token = StubServer.createAccount(StubServer.uniqueName("dok"))
        PhoneGallery.install()
        PhoneGallery.add(pngFile())
        // Granting the media permission up front lets the gallery be read without a permission
        // prompt.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        api.saveToken(token)
        scenario = app.launch()
        app.tap("Mikrofon")
        app.tap("Kulaklık")
        // Both toggles must be on in the view model's state after the two taps.
        scenario!!.onActivity { ViewModelProvider(it)[AppViewModel::class.java].state.value.let { s -> assertTrue(s.isVoiceMuted && s.isVoiceDeafened) } }
        app.tap("Çevrimiçi")
        app.tap("Rahatsız Etme")
        // No save button is tapped, so this poll shows the status tile alone stored dnd on the
        // server.
        rule.waitUntil(10_000) { me(token).getString("status") == "dnd" }
        app.tap("📷")
        app.tap("Fotoğraf 1")
        app.waitFor("Status")
        app.tap("Özel Durumu Kaydet")
        // The gallery picture is uploaded and stored as the custom status emoji's address.
        rule.waitUntil(10_000) { me(token).getString("custom_status_emoji").startsWith("https://app.example/uploads/") }
    }

    @Test
    fun aFrameNotBoughtCannotBeWorn() {
        val token = StubServer.createAccount(StubServer.uniqueName("ilker"))
        // aurora.png was never bought, so the server must refuse it while the free ember.png was
        // accepted. The error message must say the user does not own it.
        val refused = runCatching { StubServer.post(token, "users/profile.php", JSONObject().put("member_frame", "aurora.png")) }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("sahip değilsiniz"))
        assertTrue(me(token).isNull("member_frame"))
    }

    @Test
    fun theCreatorRepricesAndDeletesItsCommunityFrame() {
        val other = StubServer.createAccount(StubServer.uniqueName("tasarimci"))
        // A second creator's frame shows that deleting my frame leaves other creators' frames
        // alone.
        StubServer.post(other, "users/member_frames.php", JSONObject().put("action", "create").put("name", "Başkasının Çerçevesi").put("price", 5))
        val token = StubServer.createAccount(StubServer.uniqueName("sena"))
        val frameName = StubServer.uniqueName("Çerçevem ")
        StubServer.post(token, "users/member_frames.php", JSONObject().put("action", "create").put("name", frameName).put("price", 5))
        startOnProfile(token)
        app.tap("Görünüm")
        app.tap("Fiyat")
        app.type("Fiyat (Pricoin)", "12")
        app.waitFor("Sana kalan")
        // For a price of 12, the screen must show 9 Pricoin as the creator's share.
        assertTrue("9 Pricoin" in app.screenTexts())
        app.tap("Fiyatı Kaydet")
        app.waitFor("Fiyat güncellendi.")
        val myId = StubServer.userId(token)
        // Re-fetches the frame list on each call and keeps only the frames whose creator_id is my
        // user id.
        val mine = { StubServer.get(token, "users/member_frames.php").getJSONArray("items").let { a -> (0 until a.length()).map(a::getJSONObject) }.filter { it.getInt("creator_id") == myId } }
        assertEquals(12, mine().single().getInt("price"))
        app.tap("Sil")
        app.waitFor("Silindi.")
        rule.waitUntil(10_000) { app.screenTexts().none { frameName in it } }
        // No delete button remains once my only frame is gone.
        assertTrue(app.screenTexts().none { it == "Sil" })
        assertTrue(mine().isEmpty())
        // The other creator's frame is still on the server after my deletion.
        assertTrue(StubServer.get(other, "users/member_frames.php").getJSONArray("items").toString().contains("Başkasının Çerçevesi"))
    }

    @Test
    fun aThemePickedInSettingsRepaintsTheAppAndStays() {
        startOnProfile()
        app.tap("Ayarlar")
        app.tap("Beyaz Tema")
        // WHITE is 0xFFFFFFFF as an Int, which is opaque white in ARGB; the poll waits up to 10
        // seconds for the repaint.
        rule.waitUntil(10_000) { backgroundPixel() == WHITE }
        restartOnProfile()
        // The same colour after a restart shows the theme choice was stored.
        rule.waitUntil(10_000) { backgroundPixel() == WHITE }
    }

    /** The colour of the screen's left edge, half-way down (the app's background). */
    private fun backgroundPixel(): Int {
        var pixel = 0
        // x 1 on the middle row, away from centred content; a 2000-pixel-high capture is sampled
        // at (1, 1000).
        scenario!!.onActivity { activity -> app.capture(activity).let { pixel = it.getPixel(1, it.height / 2) } }
        return pixel
    }

    @Test
    fun anotherSessionIsListedAndRevoked() {
        val name = StubServer.uniqueName("okan")
        val token = StubServer.createAccount(name)
        // A second sign-in gives the same user another session, so the list shows two.
        val second = StubServer.signIn(name)
        startOnProfile(token)
        app.tap("Ayarlar")
        app.waitFor("AKTİF OTURUMLAR (2)")
        // The current session is marked "Bu cihaz", so "Sonlandır" ends the other one.
        assertTrue(app.screenTexts().any { it.startsWith("Bu cihaz") })
        app.tap("Sonlandır")
        app.waitFor("Oturum sonlandırıldı.")
        app.waitFor("AKTİF OTURUMLAR (1)")
        // The revoked token must now be rejected, so StubServer.get throws and runCatching reports
        // a failure.
        assertTrue(runCatching { StubServer.get(second, "users/me.php") }.isFailure)
    }
}
