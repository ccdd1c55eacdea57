package com.brivotor.app.testing

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import java.lang.reflect.Proxy

/**
 * What the system's consent screen hands back: an intent carrying a media projection, here
 * one whose service side is played by this object, which can end it as the system would.
 */
class FakeProjection {
    private val iface = Class.forName("android.media.projection.IMediaProjection")
    private val binder = Binder()
    private var systemCallback: Any? = null

    init {
        val impl = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, args ->
            if (method.name == "start") systemCallback = args?.firstOrNull()
            when {
                method.name == "asBinder" -> binder
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == Integer.TYPE -> 0
                else -> null
            }
        }
        binder.attachInterface(impl as IInterface, iface.name)
    }

    fun consentResult(): Intent = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })

    fun stopFromSystem() {
        systemCallback!!.javaClass.getMethod("onStop").apply { isAccessible = true }.invoke(systemCallback)
    }
}
