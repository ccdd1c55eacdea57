package com.brivotor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (tools/start.sh): plays the phone. Runs MainActivity against the stub server and
 * carries out the script of user actions named by -Dbrivotor.script, printing the texts on screen
 * after each step. The app's saved preferences (its session) are kept in target/phone between
 * starts, as a phone keeps them. Script lines:
 *   tap <text> [@n]          taps the n-th element showing the text (default the first)
 *   type <label> = <text>    types into the field with that label; {n} becomes a number unique to this start
 *   code <label> = <purpose> <email>   types the code the server last mailed (register, login, reset)
 *   wait <text>              waits until the text shows
 *   allow <permission>       grants a permission (RECORD_AUDIO, CAMERA...) as the system's dialog would; here a request
 *                            is answered no at once, so the action that asked is tapped again
 *   back                     presses Back
 *   sleep <ms>
 *   shot <name>              writes target/screens/<name>.png
 * With -Dbrivotor.follow=true it then waits for lines appended to the script until "quit".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val unique = System.currentTimeMillis().toString().takeLast(6)

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = File(context.dataDir, "shared_prefs")
        val saved = File("target/phone/shared_prefs")
        if (saved.exists()) saved.copyRecursively(prefs, overwrite = true)
        val scenario = app.launch()
        val script = File(System.getProperty("brivotor.script") ?: "tools/start-example.txt")
        val follow = System.getProperty("brivotor.follow") == "true"
        var done = 0
        while (true) {
            val lines = script.readLines().drop(done)
            if (lines.isEmpty()) {
                if (!follow) break
                Thread.sleep(300)
                rule.waitForIdle()
                continue
            }
            done++
            val line = lines.first().trim().replace("{n}", unique)
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line == "quit") break
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            when (verb) {
                "tap" -> Regex("(.*?)\\s+@(\\d+)$").matchEntire(arg)?.let { app.tap(it.groupValues[1], it.groupValues[2].toInt()) } ?: app.tap(arg)
                "type" -> app.type(arg.substringBefore(" = "), arg.substringAfter(" = "))
                "code" -> arg.substringAfter(" = ").split(' ').let { (purpose, email) -> app.type(arg.substringBefore(" = "), StubServer.mailCode(email, purpose)) }
                "wait" -> app.waitFor(arg)
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "allow" -> scenario.onActivity { shadowOf(it.application).grantPermissions("android.permission.$arg") }
                "sleep" -> { Thread.sleep(arg.toLong()); app.letTimePass(arg.toLong()) }
                "shot" -> scenario.onActivity { app.screenshot(it, File("target/screens/$arg.png")) }
                else -> error("Unknown step: $line")
            }
            println("== $line")
            app.screenTexts().forEach { println("   $it") }
        }
        scenario.close()
        saved.deleteRecursively()
        prefs.copyRecursively(saved, overwrite = true)
    }
}
