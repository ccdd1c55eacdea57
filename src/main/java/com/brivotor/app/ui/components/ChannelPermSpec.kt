/*
 * Holds one channel permission's key, labels, voice-only or text-only limits, and whether everyone
 * gets it by default.
 */
package com.brivotor.app.ui.components

internal data class ChannelPermSpec(
    val key: String,
    val title: String,
    val subtitle: String,
    val voiceOnly: Boolean = false,
    val textOnly: Boolean = false,
    val defaultEveryone: Boolean = true,
)
