package com.brivotor.app

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivotor.app.testing.AppDriver
import com.brivotor.app.testing.FakeProjection
import com.brivotor.app.testing.PhoneGallery
import com.brivotor.app.testing.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The start (tools/start.sh): plays the phone. Runs MainActivity against the stub server and
 * carries out the script of user actions named by -Dbrivotor.script, printing the texts on screen
 * after each step. The app's saved preferences (its session) and the permissions it was given are
 * kept in target/phone between starts, as a phone keeps them. Script lines:
 *   tap <text> [@n]          taps the n-th element showing the text (default the first)
 *   hold <text> [@n]         holds a finger on it (a long press)
 *   type <label> = <text>    types into the field with that label; {n} becomes a number unique to this start
 *   code <label> = <purpose> <email>   types the code the server last mailed (register, login, reset)
 *   wait <text>              waits until the text shows
 *   back                     presses Back (at the top window: an open dialog or sheet closes first)
 *   sleep <ms>               lets that much time pass (alarms falling due go off)
 *   shot <name>              writes target/screens/<name>.png (the screen with its dialogs and sheets)
 *   allow, deny              answers the system dialog the app opened (a permission, the screen-capture consent)
 *   pick <file>              answers the file picker the app opened with that file (PickedDocuments' content:// Uri)
 *   gallery <file>           puts a copy of the picture or video into the phone's gallery (PhoneGallery)
 *   open <link>              opens the link, as a tap on it in another app does
 *   home, front              the app leaves the screen, comes back
 *   notes                    prints the notifications on display: title: text [buttons]
 *   tapnote <text>           taps the notification showing the text
 *   notebutton <text> = <button> [= <reply>]   presses a button of that notification (with a typed reply)
 * As the phone's system, it runs the services the app starts (onStartCommand with their intent)
 * after each step and lines them as "~ service ..."; a popup a notification opens runs beside the app.
 * With -Dbrivotor.follow=true it then waits for lines appended to the script until "quit", and a
 * step that fails is printed ("!! <line>: <why>") instead of ending the start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppDriver(rule)
    private val unique = System.currentTimeMillis().toString().takeLast(6)
    private val context by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var away = false
    private val granted = mutableSetOf<String>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var starts = 0
    private val popups = mutableListOf<ActivityScenario<Activity>>()

    @Test
    fun run() {
        val prefs = File(context.dataDir, "shared_prefs")
        val saved = File("target/phone/shared_prefs")
        val grants = File("target/phone/permissions")
        if (saved.exists()) saved.copyRecursively(prefs, overwrite = true)
        if (grants.exists()) granted += grants.readLines()
        shadowOf(context).grantPermissions(*granted.toTypedArray())
        ShadowAlarmManager.setAutoSchedule(true)
        PhoneGallery.install(File("target/phone/gallery"))
        scenario = app.launch()
        val script = File(System.getProperty("brivotor.script") ?: "tools/start-example.txt")
        val follow = System.getProperty("brivotor.follow") == "true"
        var done = 0
        try { while (true) {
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
            val parts = arg.split(" = ")
            try { when (verb) {
                "tap" -> at(arg) { text, n -> app.tap(text, n) }
                "hold" -> at(arg) { text, n -> app.longPress(text, n) }
                "type" -> app.type(parts[0], parts[1])
                "code" -> parts[1].split(' ').let { (purpose, email) -> app.type(parts[0], StubServer.mailCode(email, purpose)) }
                "wait" -> app.waitFor(arg)
                "back" -> scenario.onActivity { app.back(it) }
                "sleep" -> { Thread.sleep(arg.toLong()); app.letTimePass(arg.toLong()); rule.mainClock.advanceTimeBy(arg.toLong()) }
                "shot" -> scenario.onActivity { app.screenshot(it, File("target/screens/$arg.png")) }
                "allow", "deny" -> scenario.onActivity { answer(it, verb == "allow") }
                "pick" -> app.pickFile(scenario, File(arg))
                "gallery" -> PhoneGallery.add(File(arg))
                "open" -> Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE).let {
                    checkNotNull(context.packageManager.resolveActivity(it, 0)) { "No app opens $arg" }
                    toFront(it)
                }
                "home" -> { scenario.moveToState(Lifecycle.State.CREATED); away = true }
                "front" -> toFront(null)
                "notes" -> Unit
                "tapnote" -> send(note(arg).contentIntent)
                "notebutton" -> note(parts[0]).actions.orEmpty().firstOrNull { it.title == parts[1] }.let { button ->
                    checkNotNull(button) { "The notification has no button ${parts[1]}" }
                    send(button.actionIntent, parts.getOrNull(2)?.let { reply -> Intent().also { RemoteInput.addResultsToIntent(button.remoteInputs, it, Bundle().apply { button.remoteInputs.forEach { r -> putCharSequence(r.resultKey, reply) } }) } })
                }
                else -> error("Unknown step: $line")
            } } catch (e: Throwable) {
                // Followed, a failed step is told and the phone waits for the next line.
                if (!follow) throw e
                println("!! $line: ${e.message}")
                continue
            }
            println("== $line")
            actAsSystem()
            if (verb == "notes") notifications().forEach { n -> println("   ${n.texts()}" + n.actions.orEmpty().joinToString("") { " [${it.title}]" }) }
            else if (!away || popups.isNotEmpty()) app.screenTexts().forEach { println("   $it") }
        } } finally {
            // The phone keeps its data however the start ends.
            services.values.forEach { it.destroy() }
            popups.forEach { it.close() }
            scenario.close()
            saved.deleteRecursively()
            prefs.copyRecursively(saved, overwrite = true)
            grants.writeText(granted.joinToString("\n"))
        }
    }

    /** Runs the step on "<text> [@n]": the n-th element showing the text (default the first). */
    private fun at(arg: String, step: (String, Int) -> Unit) =
        Regex("(.*?)\\s+@(\\d+)$").matchEntire(arg)?.let { step(it.groupValues[1], it.groupValues[2].toInt()) } ?: step(arg, 1)

    /**
     * The system's answer to the dialog the app opened (Android keeps one open at a time), as the
     * result of that system screen delivered through the activity, so the app's own callback runs:
     * a permission request (granted or refused) or the screen-capture consent.
     */
    private fun answer(activity: MainActivity, allow: Boolean) {
        val shadow = shadowOf(activity)
        val dialog = checkNotNull(shadow.nextStartedActivityForResult) { "No system dialog is open" }
        val result = if (dialog.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            val names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
            if (allow) shadowOf(context).grantPermissions(*names).also { granted += names }
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        } else if (allow) FakeProjection().consentResult() else null
        shadow.receiveResult(dialog.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        rule.waitForIdle()
    }

    /**
     * The app comes to the screen (as from the launcher); a link's or a notification's intent
     * reaches it as its onNewIntent (singleTask). ActivityScenario knows its activity by the intent
     * it started with, which the app's setIntent replaces, so it is told the new one (or its
     * lifecycle moves would wait for ever).
     */
    private fun toFront(intent: Intent?) {
        if (intent != null) scenario.onActivity {
            deliverNewIntent(it, intent)
            ActivityScenario::class.java.getDeclaredField("startActivityIntent").apply { isAccessible = true }.set(scenario, it.intent)
        }
        scenario.moveToState(Lifecycle.State.RESUMED)
        away = false
        rule.waitForIdle()
    }

    /**
     * Sends the notification's intent as the system does: MainActivity's brings the app to the
     * screen, another activity's (the call popup) starts it, a broadcast goes to its receiver.
     */
    private fun send(pending: PendingIntent, fillIn: Intent? = null) {
        val shadow = shadowOf(pending)
        val intent = Intent(shadow.savedIntent).apply { if (fillIn != null) fillIn(fillIn, 0) }
        when {
            !shadow.isActivity -> pending.send(context, 0, fillIn)
            intent.component?.className == MainActivity::class.java.name -> toFront(intent)
            else -> popups += ActivityScenario.launch<Activity>(intent)
        }
        rule.waitForIdle()
    }

    /**
     * The system's part after each step: a popup that finished goes; each service the app started
     * (or stopped) since the last step runs (one instance per service).
     */
    private fun actAsSystem() {
        popups.removeAll { popup -> var finished = false; popup.onActivity { finished = it.isFinishing }; finished.also { if (it) popup.close() } }
        val shadow = shadowOf(context)
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
            service.withIntent(intent).startCommand(0, ++starts)
            println("   ~ service ${intent.component!!.shortClassName} ${intent.action}")
            if (shadowOf(service.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
    }

    private fun notifications(): List<Notification> = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.texts() = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(": ")

    private fun note(text: String) = notifications().lastOrNull { text in it.texts() } ?: error("No notification shows \"$text\"; on display: ${notifications().map { it.texts() }}")
}
