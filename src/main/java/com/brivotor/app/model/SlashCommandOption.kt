/*
 * One parameter of a command, defaulting to an optional string with no autocomplete and no fixed
 * choices.
 */
package com.brivotor.app.model

data class SlashCommandOption(
    val name: String,
    val description: String = "",
    val type: String = "string",
    val required: Boolean = false,
    val autocomplete: Boolean = false,
    val choices: List<SlashOptionChoice> = emptyList()
)

/** One fixed choice of a slash command option: the label shown and the value sent. */
data class SlashOptionChoice(val name: String, val value: String)
