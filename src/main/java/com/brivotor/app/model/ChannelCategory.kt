/*
 * Immutable category record linked to a server by serverId, with position defaulting to 0.
 */
package com.brivotor.app.model

data class ChannelCategory(val id: Int, val serverId: Int, val name: String, val position: Int = 0)
