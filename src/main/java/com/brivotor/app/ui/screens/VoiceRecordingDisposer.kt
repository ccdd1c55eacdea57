/*
 * Stops an active voice recording when its disposable effect leaves composition. It hands the
 * shared recorder, temp file, recording flag and elapsed-seconds states to
 * stopVoiceRecorderInternal, so the recording does not outlive the screen.
 */
package com.brivotor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class VoiceRecordingDisposer(
    private val columnScope: ColumnScope,
    private val activeVoiceRecorder: MutableState<Any?>,
    private val activeVoiceTempFile: MutableState<Any?>,
    private val isRecordingVoice: MutableState<Boolean>,
    private val recordingElapsedSec: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        stopVoiceRecorderInternal(
            columnScope,
            activeVoiceRecorder,
            activeVoiceTempFile,
            isRecordingVoice,
            recordingElapsedSec,
            true,
        )
    }
}
