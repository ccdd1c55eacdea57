package com.brivotor.app.model

// ── Role model ────────────────────────────────────────────────────────────────

data class RoleModel(
    val id: Int,
    val name: String,
    val color: String = "#ffffff",
    val iconUrl: String? = null,
    val permissionLevel: String = "member",
    val position: Int = 1,
    val memberCount: Int = 0,
    val isEveryone: Boolean = false,
    val permissions: Map<String, Boolean> = emptyMap()
)
