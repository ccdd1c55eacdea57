package com.brivotor.app.testing

import com.brivotor.app.voice.VoiceWebRtcManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Plays the voice engine's page, which a WebView here does not run: it calls the manager's bridge
 * as the page would and reads the commands the manager hands the page.
 */
object EnginePage {
    /** Calls a bridge method (onReady, onSignal...) with the arguments the page would pass. */
    fun call(manager: VoiceWebRtcManager, method: String, vararg args: Any) {
        val bridge = shadowOf(manager.webView).getJavascriptInterface(VoiceWebRtcManager.BRIDGE_NAME)
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /** The last command the page was given, or null. */
    fun lastCommand(manager: VoiceWebRtcManager): JSONObject? {
        val js = shadowOf(manager.webView).lastEvaluatedJavascript ?: return null
        val quoted = js.substringAfter("handleCommand(").substringBeforeLast(");")
        return JSONObject(JSONObject("{\"c\":$quoted}").getString("c"))
    }
}
