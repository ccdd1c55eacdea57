package com.brivotor.app.testing

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * A stand-in for the speaker (a Robolectric shadow of AudioTrack, registered for every run in
 * robolectric.properties): Robolectric's track takes bytes only, so 16-bit samples written to it
 * (the sound engine's tones) reach it as their bytes, and its audio data listeners hear them.
 */
@Implements(AudioTrack::class)
class SpeakerStandIn : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2
    }
}
