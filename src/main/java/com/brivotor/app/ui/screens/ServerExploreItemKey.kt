package com.brivotor.app.ui.screens

// Maps a list index to the key of the item at that index.
internal fun <T> ServerExploreItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index ->
    key(items[index])
}
