/*
 * Builds the colon-wrapped token for a server emoji and passes it to onSelectEmoji when invoked.
 */
package com.brivotor.app.ui.components

import com.brivotor.app.model.ServerEmojiItem
import kotlin.jvm.functions.Function0

// Lambda class for BrivotorEmojiPickerSheet in EmojiAndMarkdownComponents.kt

internal class ServerEmojiPickCallbackRow(
    private val forReaction: Boolean,
    private val emoji: ServerEmojiItem,
    private val onSelectEmoji: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        val name = emoji.name
        // For name "wave", reactions get ":wave:" while other uses get ":wave: " with a trailing
        // space, so text typed afterwards starts separated.
        val str = if (forReaction) ":$name:" else ":$name: "
        onSelectEmoji(str)
    }
}
