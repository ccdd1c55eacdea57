package com.brivotor.app.testing

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * A stand-in for the microphone (a Robolectric shadow of MediaRecorder, registered for every run in
 * robolectric.properties): Robolectric's recorder writes nothing, so on stop this one puts a short
 * real recording, one second of silence in AAC/MPEG-4 (silence-1s.m4a, made once with ffmpeg), into
 * the output file the app gave it.
 */
@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        javaClass.getResourceAsStream("/silence-1s.m4a")!!.use { input -> File(outputPath).outputStream().use { input.copyTo(it) } }
    }
}
