/*
 * Wakes the realtime service when a broadcast arrives and a session token exists. It holds a
 * partial wake lock, asks BrivotorRealtimeService for a wakeup sync, and then keeps the broadcast
 * alive with goAsync for 1.5 seconds before releasing the lock and finishing.
 */
package com.brivotor.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.brivotor.app.network.BrivotorApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * If there is a session, takes a brief wake lock and triggers a wakeup sync
 * of the realtime service.
 */
class BrivotorBootAndKeepaliveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        runCatching {
            // Continues only with a non-blank token; a null token makes the !! throw, and
            // runCatching swallows that, so nothing happens.
            if (!BrivotorApi(app).token?.isNullOrBlank()!!) {
                @Suppress("DEPRECATION")
                val wl = (app.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrivoTor::NotifWakeReceiver")
                    ?.apply {
                        // The lock is not reference-counted, so the single release below frees it,
                        // and the 8-second timeout caps it if that release never runs.
                        setReferenceCounted(false)
                        runCatching { acquire(8_000L) }
                    }
                BrivotorRealtimeService.triggerWakeupSync(app)
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        delay(1_500)
                    } finally {
                        runCatching { if (wl != null && wl.isHeld) wl.release() }
                        runCatching { pending.finish() }
                    }
                }
            }
        }
    }
}
