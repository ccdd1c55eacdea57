/*
 * Turns a server emoji into a colon-wrapped token and sends it to onSelectEmoji, with the same
 * logic as ServerEmojiPickCallbackRow.
 */
package com.brivotor.app.ui.components

import com.brivotor.app.model.ServerEmojiItem

// Lambda class for BrivotorEmojiPickerSheet in EmojiAndMarkdownComponents.kt

internal class ServerEmojiPickCallback(
    private val forReaction: Boolean,
    private val emoji: ServerEmojiItem,
    private val onSelectEmoji: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        val name = emoji.name
        // When forReaction is false a trailing space is added, e.g. ":party: " instead of
        // ":party:".
        val str = if (forReaction) ":$name:" else ":$name: "
        onSelectEmoji(str)
    }
}
