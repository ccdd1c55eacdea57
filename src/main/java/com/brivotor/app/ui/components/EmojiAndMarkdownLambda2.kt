/*
 * Keeps the full set of emoji picker inputs, including onClear, and hands them to
 * emojiPickerLambda2 each time it is invoked with a Composer and changed3. Its fields match
 * EmojiAndMarkdownLambda1 one for one and only the target function differs, so both must change
 * together if that parameter list changes.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.model.UserProfile
import kotlin.jvm.functions.Function2

// Lambda class for EmojiAndMarkdownComponents.kt

class EmojiAndMarkdownLambda2(
    val query: String,
    val columns: Int,
    val profile: UserProfile,
    val serverEmojis: List<ServerEmojiItem>,
    val standardGroups: List<Pair<String, List<StandardEmojiDef>>>,
    val filteredCustom: List<ServerEmojiItem>,
    val recents: Map<String, Long>,
    val onSelectEmoji: (String) -> Unit,
    val onSelectServer: (String) -> Unit,
    val onSelectRecent: (String) -> Unit,
    val onDismiss: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onClear: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed3: Int,
    ) {
        // Values are forwarded as stored at construction, so passing different inputs needs a new
        // instance.
        emojiPickerLambda2(query, columns, profile, serverEmojis, standardGroups, filteredCustom, recents, onSelectEmoji, onSelectServer, onSelectRecent, onDismiss, onOpenSettings, onClear, changed, changed1, changed2, composer, changed3)
    }
}
