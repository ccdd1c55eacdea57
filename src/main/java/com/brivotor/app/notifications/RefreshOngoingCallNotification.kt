/*
 * Redraws the ongoing voice-call notification from the service's current title and subtitle. It
 * does so only while a voice call is active and notifications may be posted.
 */
package com.brivotor.app.notifications

import androidx.core.app.NotificationManagerCompat

suspend fun BrivotorRealtimeService.refreshOngoingCallNotification(avatarToPreload: String) {
        // The avatar is preloaded even when no notification ends up posted.
        BrivotorNotificationHelper.preloadAvatarForNotification(avatarToPreload)
        if (!inOngoingVoice) return
        if (!BrivotorNotificationHelper.canPostNotifications(applicationContext)) return
        // Any failure while building or posting is silently dropped.
        runCatching {
            // A blank title or subtitle falls back to a fixed default text.
            val title = ongoingTitle.ifBlank { "Sesli Görüşme" }
            val subtitle = ongoingSubtitle.ifBlank { "Bağlantı aktif" }
            val n = BrivotorNotificationHelper.buildOngoingCallNotification(
                applicationContext,
                title,
                subtitle
            )
            // The fixed id 91002 makes each refresh replace the earlier ongoing-call notification
            // instead of adding another.
            NotificationManagerCompat.from(applicationContext)
                .notify(BrivotorNotificationHelper.ONGOING_CALL_NOTIF_ID, n)
        }
    }
