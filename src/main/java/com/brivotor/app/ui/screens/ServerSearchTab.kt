/*
 * Lists the server search tabs in display order, each carrying its Turkish label.
 */
package com.brivotor.app.ui.screens

internal enum class ServerSearchTab(val label: String) {
    RECENT("Yeni"),
    MEMBERS("Üyeler"),
    CHANNELS("Kanallar"),
    MEDIA("Medya"),
    PINS("Sabitlemeler"),
    LINKS("Bağlantılar"),
    FILES("Dosyalar")
}
