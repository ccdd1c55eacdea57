/*
 * Android-side helpers for string storage in a private SharedPreferences file, for copying to the
 * clipboard, and for opening URLs in other apps. The storage, clipboard and URL methods take the
 * app context from BrivotorAndroidBridgeHolder. Until that context is set, they silently do
 * nothing or return null.
 */
package com.brivotor.shared

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

object PlatformStorage {
    private fun prefs(): SharedPreferences? =
        BrivotorAndroidBridgeHolder.appContext?.getSharedPreferences("brivotor_native_auth", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs()?.getString(key, null)

    /**
     * A null value removes the key, so getString later returns null. apply() commits the change
     * asynchronously.
     */
    fun putString(key: String, value: String?) {
        val editor = prefs()?.edit() ?: return
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        editor.apply()
    }

    fun copyToClipboard(text: String) {
        val ctx = BrivotorAndroidBridgeHolder.appContext ?: return
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("Brivotor", text))
    }

    /**
     * NEW_TASK is needed because the intent is started from an application context, not an
     * Activity. runCatching swallows failures such as no app being able to handle the URL.
     */
    fun openExternalUrl(url: String) {
        val ctx = BrivotorAndroidBridgeHolder.appContext ?: return
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        }
    }

    /**
     * The user-agent text follows VERSION_NAME, so it changes whenever that constant does.
     */
    fun platformUserAgent(): String = "BrivotorNativeAndroid/${BrivotorSharedConfig.VERSION_NAME}"
}
