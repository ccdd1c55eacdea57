/*
 * Stores every argument of an emoji picker content block and replays them when invoked as a
 * Function2 with a Composer and an Int. Nothing is computed here: the sixteen constructor values
 * are kept as read-only properties and forwarded, together with the two invoke arguments, to
 * emojiPickerLambda1.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer
import com.brivotor.app.model.ServerEmojiItem
import com.brivotor.app.model.UserProfile
import kotlin.jvm.functions.Function2

// Lambda class for EmojiAndMarkdownComponents.kt

class EmojiAndMarkdownLambda1(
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
        // The argument order must match emojiPickerLambda1's parameter list exactly, because
        // several neighbours share a type (three Int values, several String and no-argument
        // callbacks) and a swap would still compile.
        emojiPickerLambda1(query, columns, profile, serverEmojis, standardGroups, filteredCustom, recents, onSelectEmoji, onSelectServer, onSelectRecent, onDismiss, onOpenSettings, onClear, changed, changed1, changed2, composer, changed3)
    }
}
