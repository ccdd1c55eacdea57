/*
 * Turns raw server strings into absolute media URLs, reads loosely typed JSON fields, and computes
 * a member's effective channel permissions. Each URL helper maps blank or sentinel text to a
 * fallback or null, passes http(s) links through unchanged, and appends any other value to the
 * base URL with its segments encoded. The JSON extensions coerce mixed value types and return a
 * default for missing or null keys. The permission resolver layers channel values, role overrides
 * and server-wide permissions into one map.
 */
package com.brivotor.app.model

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

const val BRIVOTOR_BASE_URL = "https://app.example"
const val BRIVOTOR_API_URL = "${BRIVOTOR_BASE_URL}/api"
const val BRIVOTOR_SOCKET_URL = "https://app.example:3001"

/**
 * Each segment is encoded on its own so the slashes stay literal; a segment already holding '%' is
 * kept as is so it is not encoded twice, e.g. "a b/x%20y" becomes "a%20b/x%20y".
 */
internal fun encodePathSegments(relPath: String): String =
    relPath.split('/').joinToString("/") { seg ->
        if (seg.contains('%')) seg else Uri.encode(seg)
    }

fun defaultUserAvatarUrl(uid: Int): String {
    // Maps the uid onto one of nine images: uid 20 gives 20 % 9 + 1 = 3, and uid -4 gives 4 + 1 =
    // 5.
    val n = (kotlin.math.abs(uid) % 9) + 1
    return "$BRIVOTOR_BASE_URL/$n.png"
}

/**
 * Never returns null, because blank or sentinel input yields the fallback.
 */
fun resolveMediaUrl(raw: String?, fallback: String = "$BRIVOTOR_BASE_URL/1.png"): String {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty() || s == "null" || s == "undefined" || s == "none") return fallback
    if (s.startsWith("http://") || s.startsWith("https://")) return s
    val path = s.trimStart(*charArrayOf())
    return "$BRIVOTOR_BASE_URL/${encodePathSegments(path)}"
}

/**
 * Unlike resolveMediaUrl, absent values, including "0" and "false", give null, so callers can tell
 * that no media is set.
 */
fun resolveOptionalMediaUrl(raw: String?): String? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty() || s == "null" || s == "undefined" || s == "none" || s == "0" || s == "false") {
        return null
    }
    if (s.startsWith("http://") || s.startsWith("https://")) return s
    val path = s.trimStart(*charArrayOf())
    return "$BRIVOTOR_BASE_URL/${encodePathSegments(path)}"
}

fun resolveDecorUrl(raw: String?, defaultFolder: String): String? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    val cleared = setOf("none", "null", "undefined", "default", "0", "false", "clear", "remove")
    // The sentinel check ignores case here, so "None" or "CLEAR" also give null.
    if (s.lowercase() in cleared) return null
    if (s.startsWith("http://") || s.startsWith("https://")) return s
    // Joined with the lines below, "\frames\x.png" becomes "frames/x.png" and keeps its folder,
    // while "x.png" becomes "defaultFolder/x.png".
    val path = s.replace('\\', '/').trimStart('/')
    // Bare file names live in the default folder
    val withFolder = if (!path.contains('/')) "$defaultFolder/$path" else path
    return "$BRIVOTOR_BASE_URL/${encodePathSegments(withFolder)}"
}

fun extractAttachmentFileName(rawUrl: String?): String? {
    val raw = rawUrl?.trim().orEmpty()
    if (raw.isEmpty() || raw == "null" || raw == "undefined" || raw == "[]") return null

    // Malformed JSON or an empty array leaves an empty entry, so the function returns null instead
    // of throwing.
    val firstEntry: String = if (raw.startsWith("[")) {
        runCatching {
            val arr = JSONArray(raw)
            if (arr.length() > 0) arr.optString(0, "") else ""
        }.getOrDefault("")
    } else {
        // Takes the first non-blank piece, e.g. " ,b.png|c.png" gives "b.png".
        raw.split(',', '|').firstOrNull { it.isNotBlank() }.orEmpty()
    }
    val candidate = firstEntry.trim()
    if (candidate.isEmpty()) return null
    if (candidate.contains("")) {
        val queryPart = candidate.substringAfter('?', "")
        val encodedName = queryPart.split(*charArrayOf()).firstOrNull { it.startsWith("") }
            ?.removePrefix("")
        if (!encodedName.isNullOrBlank()) {
            val decoded = runCatching { Uri.decode(encodedName) }.getOrDefault(encodedName).trim()
            if (decoded.isNotEmpty()) return decoded
        }
    }
    val pathOnly = candidate.substringBefore('?').substringBefore('#').trimEnd(*charArrayOf())
    // Cuts after the last '/' and then after the last '\', so "C:\docs\a.pdf" gives "a.pdf".
    val fromPath = pathOnly.substringAfterLast('/').substringAfterLast('\\')
    // Falls back to the raw segment if decoding throws; a blank result becomes null.
    val decodedPath = runCatching { Uri.decode(fromPath) }.getOrDefault(fromPath).trim()
    return decodedPath.ifEmpty { null }
}

/**
 * Treats the literal texts "null" and "undefined" like a missing key; optString renders numbers
 * and booleans as text.
 */
fun JSONObject.str(key: String, default: String = ""): String {
    if (!has(key) || isNull(key)) return default
    val v = optString(key, default)
    return if (v == "null" || v == "undefined") default else v
}

/**
 * Returns the trimmed value, or null when it is blank.
 */
fun JSONObject.nullableStr(key: String): String? = str(key).trim().ifEmpty { null }

/**
 * Truncates fractions, so 2.9 gives 2, and reads true as 1 and false as 0; a string such as "4.5"
 * or any other type gives the default.
 */
fun JSONObject.numInt(key: String, default: Int = 0): Int {
    if (!has(key) || isNull(key)) return default
    val raw = opt(key)
    return when (raw) {
        is Number -> raw.toInt()
        is Boolean -> if (raw) 1 else 0
        is String -> raw.trim().toIntOrNull() ?: default
        else -> default
    }
}

fun JSONObject.boolVal(key: String, default: Boolean = false): Boolean {
    if (!has(key) || isNull(key)) return default
    val raw = opt(key)
    return when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> {
            val s = raw.trim().lowercase()
            s in listOf("1", "true", "yes", "")
        }
        else -> default
    }
}

/** A permission key ("send_messages", "manage_channels"...) as the channel permission maps hold it. */
typealias PermissionKey = String

/**
 * A non-empty myPermissions map is returned as is, with speak forced off in AFK channels.
 * Otherwise owners and managers get a fixed grant. All other users are resolved through role
 * overrides and the allow list, then gated by server-wide flags.
 */
fun ChannelModel.resolveEffectivePermissions(
    currentUser: UserProfile?,
    serverOwnerId: Int,
    myServerPermissions: Map<String, Boolean>,
    myMember: MemberModel?,
    serverRoles: List<RoleModel>
): Map<String, Boolean> {
    if (myPermissions.isNotEmpty()) {
        return if (isAfk) myPermissions + ("speak" to false) else myPermissions
    }
    val uid = currentUser?.id ?: 0
    // The owner id, a global "admin" role, member owner flags, or manage_channels or manage_server
    // each make the user an owner; uid 0 never matches the owner id.
    val isOwner = (uid > 0 && uid == serverOwnerId) || currentUser?.role == "admin" ||
        myMember?.isOwner == true || myMember?.serverRole == "owner" ||
        myServerPermissions["manage_channels"] == true || myServerPermissions["manage_server"] == true
    val isVoice = type in listOf("voice", "stage")
    val isArchivedThread = type == "thread" && threadArchived && !isOwner
    if (isOwner) {
        // Owners get everything, except text features in voice channels
        val canType = !isVoice
        return mapOf(
            "view_channel" to true, "send_messages" to canType, "attach_files" to canType, "send_links" to canType,
            "send_voice_messages" to canType, "create_polls" to canType, "read_history" to canType,
            "manage_messages" to true, "mention_everyone" to canType, "connect" to true, "speak" to !isAfk,
            "stream" to !isAfk, "mute_members" to true
        )
    }
    // The role set holds the everyone role, the primary role and every listed role, each only when
    // its id is positive.
    val ev = serverRoles.find { it.isEveryone }
    val everyoneRoleId = ev?.id ?: 0
    val userRoleIds = mutableSetOf<Int>()
    if (everyoneRoleId > 0) userRoleIds.add(everyoneRoleId)
    myMember?.primaryRoleId?.takeIf { it > 0 }?.let { userRoleIds.add(it) }
    myMember?.roles?.filter { it.id > 0 }?.forEach { userRoleIds.add(it.id) }
    val userRoleIdSet = userRoleIds.toSet()
    // The everyone role is dropped from the allow list, so a list naming only that role counts as
    // no restriction.
    val allowIdsNonEveryone = allowedRoleIds.filter { it > 0 && it != everyoneRoleId }
    // Returns (effective value, has a role override, role override allows)
    fun collect(perm: String, default: Boolean): Triple<Boolean, Boolean, Boolean> {
        var effectiveValue = permissionOverrides[perm] ?: default
        var hasOverride = false
        var overrideValue = false
        for (ur in userRoleIdSet) {
            if (ur <= 0) continue
            val rp = roleOverrides[ur] ?: continue
            if (!rp.containsKey(perm)) continue
            hasOverride = true
            val allowed = rp[perm] ?: false
            if (allowed) { overrideValue = true; effectiveValue = true; break }
            else { overrideValue = false; effectiveValue = false }
        }
        if (hasOverride) effectiveValue = overrideValue
        return Triple(effectiveValue, hasOverride, overrideValue)
    }
    val (viewEffective, viewHasOverride, viewOverrideValue) = collect("view_channel", true)
    val explicitViewDenied = viewHasOverride && !viewOverrideValue
    var hasRoleAccess = viewHasOverride && viewOverrideValue
    // Without an allow list, a channel that isn't flagged is_private is open; a private channel is
    // then reachable only through a role grant of view_channel.
    if (allowIdsNonEveryone.isNotEmpty()) {
        if (allowIdsNonEveryone.any { it in userRoleIdSet } && !explicitViewDenied) hasRoleAccess = true
    } else if (permissionOverrides["is_private"] != true) {
        hasRoleAccess = true
    }
    // With the default view and no allow list the result is true, but a role that denies
    // view_channel makes viewEffective false, and the result is false.
    val viewChannelValue = if (viewEffective) {
        (permissionOverrides["is_private"] != true && allowIdsNonEveryone.isEmpty()) || hasRoleAccess
    } else {
        allowIdsNonEveryone.isNotEmpty() && hasRoleAccess && !explicitViewDenied
    }
    val (canSend, sendHasOverride, sendOverrideValue) = collect("send_messages", true)
    val (canAttach, attachHasOverride, attachOverrideValue) = collect("attach_files", true)
    val (canLinks, linksHasOverride, linksOverrideValue) = collect("send_links", true)
    val (canPolls, pollsHasOverride, pollsOverrideValue) = collect("create_polls", true)
    val (canVoiceMessages, voiceMessagesHasOverride, voiceMessagesOverrideValue) = collect("send_voice_messages", true)
    val canRead = collect("read_history", true).first
    val canManage = collect("manage_messages", false).first
    val canMention = collect("mention_everyone", false).first
    val canConnect = collect("connect", true).first
    val canSpeak = collect("speak", true).first
    val canStream = collect("stream", true).first
    val canMute = collect("mute_members", false).first
    // When a key is missing, sending, attaching, links and voice messages stay allowed, while
    // polls, message management and everyone mentions do not.
    val serverSend = myServerPermissions["send_messages"] ?: true
    val serverAttach = myServerPermissions["attach_files"] ?: true
    val serverLinks = myServerPermissions["send_links"] ?: true
    val serverPolls = myServerPermissions["create_polls"] ?: false
    val serverVoiceMessages = myServerPermissions["send_voice_messages"] ?: true
    val serverManageMessages = myServerPermissions["manage_messages"] ?: false
    val serverMention = myServerPermissions["mention_everyone"] ?: false
    val isAdmin = myServerPermissions["administrator"] ?: false
    // Announcement and rules channels only accept posts from privileged members
    val announcementAllowed = (type != "announcement" && type != "rules") || isAdmin || serverManageMessages ||
        (sendHasOverride && sendOverrideValue) ||
        (allowIdsNonEveryone.isNotEmpty() && hasRoleAccess && canSend)
    // A role grant of send_messages lifts a server-wide denial. Sending still needs view and role
    // access, a text channel, and for non-owners an unarchived thread.
    val sendMessagesResolved = !isVoice && !isArchivedThread && viewChannelValue && hasRoleAccess && canSend &&
        (serverSend || (sendHasOverride && sendOverrideValue)) && announcementAllowed
    // Each sub-permission needs sending first, then its own channel value and server flag, which a
    // role grant can override.
    val attachFilesResolved = sendMessagesResolved && canAttach && (serverAttach || (attachHasOverride && attachOverrideValue))
    val sendLinksResolved = sendMessagesResolved && canLinks && (serverLinks || (linksHasOverride && linksOverrideValue))
    val createPollsResolved = sendMessagesResolved && canPolls && (serverPolls || (pollsHasOverride && pollsOverrideValue))
    val sendVoiceMessagesResolved = sendMessagesResolved && canVoiceMessages &&
        (serverVoiceMessages || (voiceMessagesHasOverride && voiceMessagesOverrideValue))
    val readHistoryResolved = !isVoice && viewChannelValue && canRead
    val manageMessagesResolved = viewChannelValue && (canManage || serverManageMessages)
    val mentionEveryoneResolved = sendMessagesResolved && (canMention || serverMention)
    // The voice flags count as allowed when absent; speak and stream are always false in AFK
    // channels.
    val connectResolved = viewChannelValue && hasRoleAccess && canConnect && (myServerPermissions["connect_voice"] ?: true)
    val speakResolved = !isAfk && viewChannelValue && canSpeak && (myServerPermissions["speak_voice"] ?: true)
    val streamResolved = !isAfk && viewChannelValue && canStream && (myServerPermissions["stream_video"] ?: true)
    val muteMembersResolved = viewChannelValue && (canMute || (myServerPermissions["mute_members"] == true))
    return mapOf(
        "view_channel" to viewChannelValue, "send_messages" to sendMessagesResolved,
        "attach_files" to attachFilesResolved, "send_links" to sendLinksResolved,
        "send_voice_messages" to sendVoiceMessagesResolved,
        "create_polls" to createPollsResolved, "read_history" to readHistoryResolved,
        "manage_messages" to manageMessagesResolved, "mention_everyone" to mentionEveryoneResolved,
        "connect" to connectResolved, "speak" to speakResolved,
        "stream" to streamResolved, "mute_members" to muteMembersResolved
    )
}
