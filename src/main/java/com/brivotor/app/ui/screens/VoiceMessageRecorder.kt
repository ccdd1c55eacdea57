/*
 * The chat composer's voice message recorder over MediaRecorder: AAC in MPEG-4, into a temp file in
 * the cache. Its recorder, file, recording flag and elapsed seconds are the composer's states
 * (VoiceRecordingDisposer stops it through them when the composer leaves the screen).
 */
package com.brivotor.app.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

/** Starts recording from the microphone (RECORD_AUDIO is granted by then); a recorder that cannot start records nothing. */
internal fun startVoiceRecorder(
    context: Context,
    activeVoiceRecorder: MutableState<Any?>,
    activeVoiceTempFile: MutableState<Any?>,
    isRecordingVoice: MutableState<Boolean>,
    recordingElapsedSec: MutableIntState,
) {
    val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
    @Suppress("DEPRECATION")
    val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
    try {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioSamplingRate(44_100)
        recorder.setAudioEncodingBitRate(64_000)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
    } catch (e: Exception) {
        recorder.release()
        file.delete()
        return
    }
    activeVoiceRecorder.value = recorder
    activeVoiceTempFile.value = file
    recordingElapsedSec.intValue = 0
    isRecordingVoice.value = true
}

/**
 * Stops the recording and frees the recorder. Returns the finished file, or null when discard
 * throws it away or nothing usable was recorded (stop fails on a recording with no data yet).
 */
internal fun stopVoiceRecorderInternal(
    @Suppress("UNUSED_PARAMETER") columnScope: ColumnScope,
    activeVoiceRecorder: MutableState<Any?>,
    activeVoiceTempFile: MutableState<Any?>,
    isRecordingVoice: MutableState<Boolean>,
    recordingElapsedSec: MutableIntState,
    discard: Boolean,
): File? {
    val recorder = activeVoiceRecorder.value as? MediaRecorder
    val file = activeVoiceTempFile.value as? File
    activeVoiceRecorder.value = null
    activeVoiceTempFile.value = null
    isRecordingVoice.value = false
    recordingElapsedSec.intValue = 0
    val stopped = runCatching { recorder?.stop() }.isSuccess
    recorder?.release()
    if (discard || !stopped || recorder == null) {
        file?.delete()
        return null
    }
    return file
}
