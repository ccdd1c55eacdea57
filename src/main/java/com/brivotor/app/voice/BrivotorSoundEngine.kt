/*
 * Builds short bell-like notification tones in memory and plays each one through a single-use
 * static AudioTrack. Each public play method passes a fixed note list, and sometimes a noise
 * swish, to playSequence, which returns at once and does the work in a coroutine on the shared
 * background scope. That coroutine renders 16-bit mono PCM with synthesizePcm, then holds
 * soundMutex while the clip plays, so tracks play one at a time and later requests wait. The ring
 * methods keep a looping coroutine in ringLoopJob that replays a pattern until stopCallRing
 * cancels it. Failures at any step are swallowed, so a sound is skipped rather than thrown to the
 * caller.
 */
package com.brivotor.app.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object BrivotorSoundEngine {

    /**
     * This rate sets both the number of rendered frames and the AudioTrack format; if the two
     * differed, pitch and length would shift.
     */
    private const val SAMPLE_RATE = 48000
    /**
     * Pitches in Hz, used as BellNote.freq.
     */
    private const val A5 = 880.00
    private const val B5 = 987.77
    private const val D5 = 587.33
    private const val D6 = 1174.66
    private const val E5 = 659.25
    private const val E6 = 1318.51
    private const val G5 = 783.99

    /**
     * Exceptions are discarded here, and SupervisorJob keeps one failed coroutine from cancelling
     * its siblings, including a running ring loop.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + exceptionHandler)
    private val soundMutex = Mutex()

    /**
     * The note list is passed by position as notes, which compiles only while the named arguments
     * before it stay in declaration order. Each BellNote here ends inside totalSec: for example,
     * 0.13 + 0.68 = 0.81 s is less than 0.88 s.
     */
    fun playVoiceJoin(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.88,
            swishUp = true,
            swishDur = 0.22,
            swishVol = 0.045,
            inVoiceMode = true,
            listOf(
                BellNote(D5, 0.02, 0.45, 0.24),
                BellNote(A5, 0.13, 0.68, 0.26),
            ),
        )
    }

    /**
     * This mirrors the join sound with falling notes and a downward swish. Because inVoiceMode is
     * false, it plays with media attributes.
     */
    fun playVoiceLeave(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.78,
            swishUp = false,
            swishDur = 0.24,
            swishVol = 0.04,
            inVoiceMode = false,
            listOf(
                BellNote(A5, 0.02, 0.40, 0.22),
                BellNote(D5, 0.14, 0.58, 0.22),
            ),
        )
    }

    /**
     * swishUp is left at null, so no noise is rendered and only the two notes sound.
     */
    fun playUserJoined(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.58,
            inVoiceMode = true,
            notes = listOf(
                BellNote(E5, 0.00, 0.30, 0.16),
                BellNote(B5, 0.09, 0.44, 0.18),
            ),
        )
    }

    fun playUserLeft(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.58,
            inVoiceMode = true,
            notes = listOf(
                BellNote(B5, 0.00, 0.30, 0.15),
                BellNote(E5, 0.10, 0.44, 0.15),
            ),
        )
    }

    fun playScreenShareStart(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.70,
            swishUp = true,
            swishDur = 0.18,
            swishVol = 0.035,
            inVoiceMode = true,
            listOf(
                BellNote(G5, 0.00, 0.28, 0.18),
                BellNote(B5, 0.07, 0.34, 0.19),
                BellNote(D6, 0.14, 0.50, 0.21),
            ),
        )
    }

    fun playScreenShareStop(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.54,
            inVoiceMode = true,
            notes = listOf(
                BellNote(D6, 0.00, 0.25, 0.15),
                BellNote(G5, 0.09, 0.40, 0.15),
            ),
        )
    }

    /**
     * The second note ends at 0.05 + 0.16 = 0.21 s, which leaves a short tail before the 0.26 s
     * clip ends.
     */
    fun playMute(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.26,
            inVoiceMode = true,
            notes = listOf(
                BellNote(G5, 0.00, 0.12, 0.12),
                BellNote(D5, 0.05, 0.16, 0.11),
            ),
        )
    }

    fun playUnmute(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.26,
            inVoiceMode = true,
            notes = listOf(
                BellNote(D5, 0.00, 0.12, 0.11),
                BellNote(G5, 0.05, 0.16, 0.12),
            ),
        )
    }

    /**
     * The three notes start 0.06 s apart, so each one overlaps the decay of the note before it.
     */
    fun playDeafen(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.38,
            inVoiceMode = true,
            notes = listOf(
                BellNote(A5, 0.00, 0.12, 0.12),
                BellNote(E5, 0.06, 0.14, 0.11),
                BellNote(D5, 0.12, 0.20, 0.11),
            ),
        )
    }

    fun playUndeafen(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.38,
            inVoiceMode = true,
            notes = listOf(
                BellNote(D5, 0.00, 0.12, 0.11),
                BellNote(E5, 0.06, 0.14, 0.11),
                BellNote(A5, 0.12, 0.20, 0.12),
            ),
        )
    }

    /**
     * inVoiceMode defaults to false, so the ping plays with USAGE_MEDIA.
     */
    fun playMessagePing(enabled: Boolean = true) {
        if (!enabled) return
        playSequence(
            totalSec = 0.34,
            notes = listOf(
                BellNote(A5, 0.00, 0.14, 0.10),
                BellNote(E6, 0.06, 0.22, 0.11),
            ),
        )
    }

    /**
     * The field is volatile so that a start or stop called from another thread sees the current
     * loop.
     */
    @Volatile
    private var ringLoopJob: Job? = null

    /**
     * The ring stops any earlier loop first, so only one loop is tracked. playSequence returns
     * before the tone plays, so delay(1850) is the time between tone starts. Tones already
     * launched run on scope, not inside this loop, so a cancel does not cut off a tone that is
     * already playing.
     */
    fun startIncomingCallRing(enabled: Boolean = true) {
        stopCallRing()
        if (!enabled) return
        ringLoopJob = scope.launch {
            while (isActive) {
                playSequence(
                    totalSec = 0.95,
                    notes = listOf(
                        BellNote(440.0, 0.00, 0.75, 0.16),
                        BellNote(523.25, 0.16, 0.78, 0.18),
                    ),
                )
                // The loop notices cancellation at this suspension point or at the isActive check.
                delay(1850)
            }
        }
    }

    /**
     * A single quieter note repeats every 2 s, tagged with voice-communication attributes.
     */
    fun startOutgoingCallRing(enabled: Boolean = true) {
        stopCallRing()
        if (!enabled) return
        ringLoopJob = scope.launch {
            while (isActive) {
                playSequence(
                    totalSec = 0.85,
                    inVoiceMode = true,
                    notes = listOf(BellNote(440.0, 0.00, 0.70, 0.11)),
                )
                delay(2000)
            }
        }
    }

    fun stopCallRing() {
        try {
            ringLoopJob?.cancel()
        } catch (_: Throwable) {
        }
        // The field is cleared so that a later start does not cancel a loop that has already
        // ended.
        ringLoopJob = null
    }

    /**
     * The notes are rendered into one clip of totalSec seconds; swishUp null means no swish.
     */
    private fun playSequence(
        totalSec: Double,
        swishUp: Boolean? = null,
        swishDur: Double = 0.20,
        swishVol: Double = 0.04,
        inVoiceMode: Boolean = false,
        notes: List<BellNote>,
    ) {
        scope.launch {
            // Rendering happens outside the lock, so a clip can be prepared while another one is
            // still playing.
            val ss = try {
                synthesizePcm(totalSec, swishUp, swishDur, swishVol, notes)
            } catch (_: Throwable) {
                return@launch
            }
            soundMutex.withLock {
                // Each 16-bit sample takes two bytes, so the static buffer matches the clip
                // exactly.
                val bytes = ss.size * 2
                val playbackUsage = if (inVoiceMode) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
                val playbackType = if (inVoiceMode) AudioAttributes.CONTENT_TYPE_SONIFICATION else AudioAttributes.CONTENT_TYPE_MUSIC
                // The track is left nullable so the fallback can tell that the first build threw.
                var track: AudioTrack? = null
                try {
                    track = AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(playbackUsage)
                                .setContentType(playbackType)
                                .build(),
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build(),
                        )
                        .setBufferSizeInBytes(bytes)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build()
                } catch (_: Throwable) {
                }
                try {
                    // Fall back to plain media playback if the preferred attributes are rejected
                    // (a static track that was set up waits in STATE_NO_STATIC_DATA for its clip)
                    if (track == null || track.state == AudioTrack.STATE_UNINITIALIZED) {
                        // The failed track is released before it is replaced, so its native
                        // resources are not left open.
                        try {
                            track?.release()
                        } catch (_: Throwable) {
                        }
                        // If this build also throws, the outer catch skips straight to cleanup and
                        // nothing plays.
                        track = AudioTrack.Builder()
                            .setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build(),
                            )
                            .setAudioFormat(
                                AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(SAMPLE_RATE)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build(),
                            )
                            .setBufferSizeInBytes(bytes)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .build()
                    }
                    if (track.state != AudioTrack.STATE_UNINITIALIZED) {
                        // In static mode the whole clip must be written before play is called.
                        val written = track.write(ss, 0, ss.size, AudioTrack.WRITE_BLOCKING)
                        if (written > 0) {
                            track.play()
                            // The lock is held for the length of the clip plus 90 ms, so the track
                            // is not stopped or released early. For example, 0.26 s gives a wait
                            // of 350 ms.
                            delay((totalSec * 1000).toLong() + 90)
                        }
                    }
                } catch (_: Throwable) {
                }
                try {
                    if (track != null && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        track.stop()
                    }
                } catch (_: Throwable) {
                }
                try {
                    // The track is released on every path, including failed or skipped playback.
                    track?.release()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * freq is in Hz, startSec and durSec are seconds within the clip, and vol is the peak
     * amplitude as a fraction of full scale before the harmonics and clipping are applied.
     */
    private data class BellNote(
        val freq: Double,
        val startSec: Double,
        val durSec: Double,
        val vol: Double,
    )

    private fun synthesizePcm(
        totalSec: Double,
        swishUp: Boolean?,
        swishDur: Double,
        swishVol: Double,
        notes: List<BellNote>,
    ): ShortArray {
        val sr = SAMPLE_RATE.toDouble()
        /**
         * For example, 0.58 s × 48000 gives 27840 frames. The clip is never shorter than 2048
         * frames.
         */
        val frames = (totalSec * sr).toInt().coerceAtLeast(2048)
        /**
         * Notes, echoes and the swish are summed in floats here, and clipping happens only when
         * converting to shorts.
         */
        val mono = FloatArray(frames)

        if (swishUp != null) {
            val swishFrames = (swishDur * sr).toInt().coerceAtMost(frames)
            // The filter state carries across samples, and this smooths the white noise.
            var state = 0.0
            for (i in 0 until swishFrames) {
                val t = i.toDouble() / swishFrames.toDouble()
                // One-pole low-pass over white noise, cutoff sweeping between 700 Hz and 2600 Hz
                val fc = if (swishUp) 700.0 * (2600.0 / 700.0).pow(t) else 2600.0 * (700.0 / 2600.0).pow(t)
                // alpha = w / (1 + w), where w = 2π·fc / sr. At 700 Hz, alpha is about 0.084, and
                // at 2600 Hz it is about 0.254, so the noise brightens or darkens as the cutoff
                // sweeps.
                val alpha = (2.0 * Math.PI * fc / sr) / (1.0 + 2.0 * Math.PI * fc / sr)
                state += alpha * (Random.nextDouble(-1.0, 1.0) - state)
                // The envelope rises linearly over the first 35% of the swish, then decays. At t =
                // 1 it is exp(−2.925), about 0.054.
                val env = if (t < 0.35) t / 0.35 else exp(-(t - 0.35) * 4.5)
                mono[i] += (state * env * swishVol).toFloat()
            }
        }

        for (note in notes) {
            // A note that runs past the clip end is cut off at frames.
            val start = (note.startSec * sr).toInt().coerceAtLeast(0)
            val durFrames = (note.durSec * sr).toInt()
            val end = (start + durFrames).coerceAtMost(frames)
            val attackSec = 0.012
            // The attack is 0.012 × 48000 = 576 frames, a linear fade-in that avoids a click at
            // the start.
            val attackFrames = (attackSec * sr).toInt().coerceAtLeast(1)
            for (i in start until end) {
                // Time is measured from the note start, so every note begins at zero phase.
                val dt = (i - start).toDouble() / sr
                val env = if (i - start < attackFrames) {
                    (i - start).toDouble() / attackFrames
                } else {
                    // The decay is scaled to the note length and reaches exp(−5.2), about 0.0055,
                    // at the note end. coerceAtLeast(1) prevents division by zero when a note is
                    // shorter than its attack.
                    exp(-5.2 * ((i - start - attackFrames).toDouble() / (durFrames - attackFrames).coerceAtLeast(1)))
                }
                // The tone is a fundamental plus a second harmonic at 0.32 and a slightly detuned
                // third partial at 0.10, so the peak can reach about 1.42 × vol.
                val wave =
                    sin(2.0 * Math.PI * note.freq * dt) +
                        0.32 * sin(2.0 * Math.PI * note.freq * 2.0 * dt) +
                        0.10 * sin(2.0 * Math.PI * note.freq * 3.01 * dt)
                val sample = (wave * note.vol * env)
                mono[i] += sample.toFloat()
                // Quiet echo 113 ms later
                val echo = i + (SAMPLE_RATE * 0.113).toInt()
                // The echo lands 5424 frames later, and any echo past the clip end is dropped.
                if (echo < frames) mono[echo] += (sample * 0.20).toFloat()
            }
        }

        val out = ShortArray(frames)
        for (i in 0 until frames) {
            // Clipping to ±0.95 keeps overlapping notes within range. For example, 0.95 × 32767
            // truncates to 31128.
            val v = mono[i].coerceIn(-0.95f, 0.95f)
            val s = (v * 32767).toInt()
            // Because |s| is at most 31128, the conversion to Short never wraps.
            out[i] = s.toShort()
        }
        return out
    }
}
