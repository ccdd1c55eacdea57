/*
 * Single name/value pair inside an embed, laid out non-inline by default.
 */
package com.brivotor.app.model

data class BotEmbedField(val name: String, val value: String, val inline: Boolean = false)
