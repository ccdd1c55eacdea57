package com.brivotor.app.ui.screens

// Maps a list index to the content type of the member at that index.
fun <T> ServerUniversalSearchMembersItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { i -> contentType(items[i]) }
