/*
 * Builds a no-argument click handler that passes this member to onMemberSelected.
 */
package com.brivotor.app.ui.screens

import com.brivotor.app.model.MemberModel

private fun MemberSelectAction(
    onMemberSelected: (MemberModel) -> Unit,
    member: MemberModel
): () -> Unit = { onMemberSelected(member) }
