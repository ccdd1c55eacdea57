package com.brivotor.shared

import kotlinx.serialization.Serializable

/**
 * Paylaşımlı server klasörü — sunucu seçicideki gruplama kaydı.
 *
 * Alan eksik olan kayıtlar JSON'dan varsayılan değerlerle çözülür
 * (ör. `expanded=false`).
 *
 * @param id klasör kimliği.
 * @param name klasör adı.
 * @param serverIds bu klasöre ait sunucuların id listesi.
 * @param expanded sunucu seçicideki açılır/kapalı durum.
 */
@Serializable
data class SharedServerFolder(
    val id: String,
    val name: String = "Klasör",
    val serverIds: List<Int> = emptyList(),
    val expanded: Boolean = false
)
