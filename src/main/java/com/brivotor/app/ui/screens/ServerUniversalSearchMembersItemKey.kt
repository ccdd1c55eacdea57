package com.brivotor.app.ui.screens

// Maps a list index to the key of the member at that index.
fun <T> ServerUniversalSearchMembersItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { i -> key(items[i]) }
