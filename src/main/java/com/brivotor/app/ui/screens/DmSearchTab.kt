/*
 * Fixed set of search tabs, each carrying its own display label.
 */
package com.brivotor.app.ui.screens

internal enum class DmSearchTab(val label: String) {
    MEDIA("Medya"),
    RECENT("Yeni"),
    PEOPLE("Kişiler & Gruplar"),
    PINS("Sabitlemeler"),
    LINKS("Bağlantılar"),
    FILES("Dosyalar")
}
