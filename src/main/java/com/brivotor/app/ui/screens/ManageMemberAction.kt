/*
 * Builds a no-argument click handler that hands this member to onManageMember.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.MemberModel

private fun ManageMemberAction(
    onManageMember: (MemberModel) -> Unit,
    member: MemberModel
): () -> Unit = { onManageMember(member) }
