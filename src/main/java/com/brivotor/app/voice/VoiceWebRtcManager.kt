/*
 * Runs voice and video for the view model. It is bound to the visible activity, which voice needs
 * for permission prompts and screen capture.
 */
package com.brivotor.app.voice

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

class VoiceWebRtcManager(val appContext: Context) {
    private var activityRef: WeakReference<Activity>? = null

    /** The activity in front, or null once it is gone; held weakly so it is never leaked. */
    fun bindActivity(activity: Activity?) {
        activityRef = activity?.let { WeakReference(it) }
    }
}
