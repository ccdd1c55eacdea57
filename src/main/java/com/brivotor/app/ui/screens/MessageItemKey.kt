/*
 * Turns an (index, message) key function into the index-only key that lazy lists expect.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

fun MessageItemKey(
    items: List<ChatMessage>,
    key: (Int, ChatMessage) -> Any,
): (Int) -> Any = { index ->
    key(index, items[index])
}
