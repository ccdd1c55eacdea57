package com.brivotor.app.viewmodel

/** The main shell's tabs. */
enum class MainTab {
    SERVERS,
    MESSAGES,
    PROFILE,
}
