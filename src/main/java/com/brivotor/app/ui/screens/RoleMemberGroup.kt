/*
 * A group of members under one key and title; colorHex and iconUrl are optional.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.MemberModel

internal data class RoleMemberGroup(
    val key: String,
    val title: String,
    val colorHex: String?,
    val iconUrl: String?,
    val members: List<MemberModel>
)
