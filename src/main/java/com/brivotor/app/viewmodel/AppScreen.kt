package com.brivotor.app.viewmodel

/** Full-screen pages the view model can return to. */
enum class AppScreen {
    HOME,
}
