/*
 * Immutable description of one interactive component; every property has a default, so callers
 * pass only what differs.
 */
package com.brivotor.app.model

data class BotComponent(
    val type: Int = 2,
    val customId: String = "",
    val label: String = "",
    val style: Int = 2,
    val url: String? = null,
    val disabled: Boolean = false,
    val placeholder: String = "",
    val minValues: Int = 1,
    val maxValues: Int = 1,
    val options: List<BotSelectOption> = emptyList()
)
