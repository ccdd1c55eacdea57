package com.brivotor.app.ui.screens

import com.brivotor.app.model.ChatMessage

// Every row uses the default (null) content type.
fun MessageItemContentType(
    items: List<ChatMessage>,
): (Int) -> Any? = { index ->
    items[index]
    null
}
