/*
 * Immutable option holding a label, a value, an optional description and a default flag.
 */
package com.brivotor.app.model

data class BotSelectOption(val label: String, val value: String, val description: String? = null, val isDefault: Boolean = false)
