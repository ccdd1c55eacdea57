package com.brivotor.app.ui.screens

// Maps a list index to the key of the item at that index.
fun <T> ServerUniversalSearchItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { i -> key(items[i]) }
