package com.brivotor.app.ui.components

import com.brivotor.app.model.ServerModel

/**
 * Best-effort invite lookup. Never throws — any error returns null.
 */
suspend fun fetchInviteServer(onFetchInviteServer: suspend (String) -> ServerModel, inviteCode: String): ServerModel? = runCatching { onFetchInviteServer(inviteCode) }.getOrNull()
