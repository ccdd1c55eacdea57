/*
 * Sends a standard emoji's character to onSelectEmoji when invoked.
 */
package com.brivotor.app.ui.components


// Lambda class for BrivotorEmojiPickerSheet in EmojiAndMarkdownComponents.kt

internal class StandardEmojiClick(
    private val onSelectEmoji: (String) -> Unit,
    private val se: StandardEmojiDef,
) : Function0<Unit> {
    override fun invoke() {
        // The value is passed as is, with no colons and no trailing space, unlike server emoji
        // tokens.
        onSelectEmoji(se.emoji)
    }
}
