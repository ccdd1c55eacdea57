/*
 * Turns JSON objects and arrays from the server into the app's model types, with one parse
 * function per model. Each parser reads fields through shared helpers. Alternative key names are
 * handled by nesting one lookup as the default argument of another, so the first key wins and
 * later keys only fill in when it is absent. Every missing field gets a fixed default, and media
 * names go through the resolve helpers to become URLs. The larger parsers reuse the smaller ones:
 * parseMessage calls the attachment, embed, component and poll parsers; parseChannel calls
 * parseVoiceParticipant and parseForumThread; several parsers share parseLocaTag and
 * parsePermissionsMap. The object keeps no state, so its functions can be called in any order.
 */
package com.brivotor.app.model

import org.json.JSONArray
import org.json.JSONObject

object JsonParsers {
    /**
     * Returns null, meaning "no tag", in three cases: the object is missing, the tag trims to
     * empty, or neither "server_id" nor "id" yields a positive number. For example {"loca_tag":"
     * ab ","id":7} gives tag "ab" and serverId 7, while {"tag":"ab"} alone gives null.
     */
    fun parseLocaTag(obj: JSONObject?): LocaTag? {
        if (obj == null) return null
        // "tag" is read first and "loca_tag" only as its default. Trimming happens after the
        // lookup, so a tag made only of spaces counts as empty and is rejected below.
        val tag = obj.str("tag", obj.str("loca_tag", "")).trim()
        val serverId = obj.numInt("server_id", obj.numInt("id", 0))
        if (tag.isEmpty() || serverId <= 0) return null
        // The icon name is taken from "icon" first, then from "loca_tag_icon". The URL rule on the
        // next line uses the same slash test that parseServer applies to its tag icon.
        val icon = obj.nullableStr("icon") ?: obj.nullableStr("loca_tag_icon")
        // Bare file names live in the locatags folder, anything with a slash is a media path
        val iconUrl = icon?.let { if (it.contains("/")) resolveOptionalMediaUrl(it) else "$BRIVOTOR_BASE_URL/locatags/${encodePathSegments(it)}" }
        // The server name and description each accept two key spellings. isPrivate is true when
        // either "is_private" or "require_approval" is set.
        return LocaTag(
            serverId = serverId,
            tag = tag,
            iconUrl = iconUrl,
            serverName = obj.str("server_name", obj.str("name", "")),
            serverDescription = obj.str("description", obj.str("server_description", "")),
            serverIconUrl = resolveOptionalMediaUrl(obj.nullableStr("server_icon")),
            serverBannerUrl = resolveOptionalMediaUrl(obj.nullableStr("server_banner") ?: obj.nullableStr("banner_url")),
            isPrivate = obj.boolVal("is_private") || obj.boolVal("require_approval"),
            memberCount = obj.numInt("member_count", 0),
            inviteCode = obj.str("invite_code", ""),
        )
    }

    /**
     * Skips array entries that are not objects, and entries whose "icon" does not resolve to a
     * URL, so every returned badge has an icon. A badge without an id gets one built from its
     * array position; for example, the third entry becomes "badge_2".
     */
    fun parseBadges(arr: JSONArray?): List<UserBadge> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // The `?: continue` drops the badge whenever the resolver yields null, before any
                // other field is read.
                val iconUrl = resolveOptionalMediaUrl(obj.nullableStr("icon")) ?: continue
                add(
                    UserBadge(
                        id = obj.str("id", "badge_$i"),
                        name = obj.str("name", "Rozet"),
                        description = obj.str("description", ""),
                        iconUrl = iconUrl,
                    ),
                )
            }
        }
    }

    /**
     * Keeps an entry only if both "platform" and "value" are non-empty after trimming. Duplicate
     * pairs are kept as they come, and non-object entries are skipped.
     */
    fun parseConnections(arr: JSONArray?): List<UserConnection> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val platform = obj.str("platform", "").trim()
                val value = obj.str("value", "").trim()
                if (platform.isNotEmpty() && value.isNotEmpty()) {
                    add(UserConnection(platform = platform, value = value))
                }
            }
        }
    }

    /**
     * Builds the full user profile and may add two badges that the server did not send. "id" is
     * read with no explicit default, and that id also selects the default avatar.
     */
    fun parseUserProfile(obj: JSONObject): UserProfile {
        val id = obj.numInt("id")
        val isBot = obj.boolVal("is_bot")
        // Bots share one fixed default image. Other users get a default derived from their id by
        // defaultUserAvatarUrl.
        val defaultAvatar = if (isBot) "https://lumora.example/defaultbot.png" else defaultUserAvatarUrl(id)
        val role = obj.str("role", "user")
        // The list is copied into a mutable list so the extra badges below can be inserted into
        // it.
        var badges = parseBadges(obj.optJSONArray("badges")).toMutableList()
        // The admin badge is added at the front only if no existing badge matches it, either by id
        // (ignoring case) or by an icon name containing "admin.png". This keeps a badge the server
        // already sent from appearing twice.
        if (role == "admin" && badges.none { it.id.equals("admin", true) || it.iconUrl.contains("admin.png", true) }) {
            badges.add(0, UserBadge("admin", "Lumora Yetkilisi", "Resmi Lumora Platform Yöneticisi", "https://lumora.example/badges/admin.png"))
        }
        // The range 1..100 is inclusive. A non-bot with id 42 and no badges gets the "first100"
        // badge at the end of the list; id 101 does not, and a bot with id 5 does not either.
        if (!isBot && id in 1..100 && badges.none { it.id.equals("first100", true) || it.iconUrl.contains("first100.png", true) }) {
            badges.add(UserBadge("first100", "Erken Dönem Destekçisi", "Siteye kayıt olan ilk 100 üyeden biri", "https://lumora.example/badges/first100.png"))
        }
        val memberFrame = obj.nullableStr("member_frame")
        val memberTheme = obj.nullableStr("member_theme")
        val memberPopover = obj.nullableStr("member_popover")
        // Falls back to the username when "display_name" is absent. The ifBlank below covers a
        // display name that is present but blank.
        val displayName = obj.str("display_name", obj.str("username", "kullanici"))
        // The raw avatar string is kept as it is. For avatarUrl, a blank avatar becomes null so
        // that resolveMediaUrl uses the default. Admins always get ageVerified and isAdult set to
        // true; otherwise ageVerified defaults to true and isAdult to false. locaTagServerId is
        // null unless it is positive. The "pricoin_*" keys take precedence over the plain
        // "balance", "invite_count" and "invite_code" keys.
        return UserProfile(
            id = id,
            username = obj.str("username", "kullanici"),
            displayName = displayName.ifBlank { obj.str("username", "kullanici") },
            email = obj.str("email", ""),
            avatarRaw = obj.str("avatar", ""),
            avatarUrl = resolveMediaUrl(obj.str("avatar", "").ifBlank { null }, defaultAvatar),
            bannerRaw = obj.nullableStr("banner"),
            bannerUrl = resolveOptionalMediaUrl(obj.nullableStr("banner")),
            memberFrameRaw = memberFrame,
            memberFrameUrl = resolveDecorUrl(memberFrame, "memberframe"),
            memberThemeRaw = memberTheme,
            memberThemeUrl = resolveDecorUrl(memberTheme, "membertheme"),
            memberPopoverRaw = memberPopover,
            memberPopoverUrl = resolveDecorUrl(memberPopover, "memberpopover"),
            bio = obj.str("bio", ""),
            status = obj.str("status", "online").ifBlank { "online" },
            customStatus = obj.str("custom_status", ""),
            customStatusEmoji = obj.str("custom_status_emoji", ""),
            role = role,
            isBot = isBot,
            twoFactorEnabled = obj.boolVal("two_factor_enabled"),
            ageVerified = if (role == "admin") true else obj.boolVal("age_verified", true),
            isAdult = if (role == "admin") true else obj.boolVal("is_adult", false),
            createdAt = obj.str("created_at", ""),
            badges = badges,
            connections = parseConnections(obj.optJSONArray("connections")),
            locaTag = parseLocaTag(obj.optJSONObject("loca_tag")),
            locaTagServerId = obj.numInt("loca_tag_server_id", 0).takeIf { it > 0 },
            pricoinBalance = obj.numInt("pricoin_balance", obj.numInt("balance", 0)),
            pricoinInviteCount = obj.numInt("pricoin_invite_count", obj.numInt("invite_count", 0)),
            pricoinInviteCode = obj.str("pricoin_invite_code", obj.str("invite_code", "")),
        )
    }

    /**
     * defaultFolder chooses both the default price and the folder used to build a URL from the id.
     * currentUserId and isAdmin decide the ownership and edit flags. With the defaults (0 and
     * false), only the server's own flags can grant them.
     */
    fun parseDecorItem(obj: JSONObject, defaultFolder: String, currentUserId: Int = 0, isAdmin: Boolean = false): DecorItem {
        val id = obj.str("id", "none")
        // The "none" entry stands for removing the decoration
        val isNone = id == "none" || obj.str("type") == "none"
        // The image URL comes from "encoded_url", then "preview_url", then "url". The first one
        // present wins, even if a later key holds a different value.
        val rawUrl = obj.nullableStr("encoded_url") ?: obj.nullableStr("preview_url") ?: obj.nullableStr("url")
        val isCommunity = obj.boolVal("is_community")
        val creatorId = obj.numInt("creator_id", 0)
        // A creator match needs a community item and a positive creator id equal to the caller's
        // id. Because creatorId must be above 0, the default currentUserId of 0 never matches.
        val creatorMatch = isCommunity && creatorId > 0 && creatorId == currentUserId
        // Deleting is allowed when the server says so, or for a community item when the caller is
        // an admin or its creator. Price editing on the next line follows the same rule with its
        // own server flag.
        val canDel = obj.boolVal("can_delete") || (isCommunity && (isAdmin || creatorMatch))
        val canEditPrice = obj.boolVal("can_edit_price") || (isCommunity && (isAdmin || creatorMatch))
        val isBloody = obj.boolVal("is_bloody")
        // Used only when "price" is absent. The bloody flag is checked before the folder, so a
        // bloody frame defaults to 25, a plain frame to 10, a theme to 15, and anything else,
        // popovers included, to 20. These match the wallet's default prices in parsePricoinWallet.
        val defaultPrice = when {
            isBloody -> 25
            defaultFolder == "memberframe" -> 10
            defaultFolder == "membertheme" -> 15
            else -> 20
        }
        // The "none" entry is always free. A negative price from the server is raised to 0.
        val price = if (isNone) 0 else obj.numInt("price", defaultPrice).coerceAtLeast(0)
        // url is null for "none". Otherwise the resolved raw URL is used, or, when it is missing,
        // a URL built from the id in defaultFolder. owned is true for "none", for admins and for
        // creators, whatever the server sends. creatorNet defaults to three quarters of the price
        // using integer division: price 10 gives 7 (30/4), and 25 gives 18 (75/4).
        return DecorItem(
            id = id,
            dbId = obj.numInt("db_id", 0),
            name = obj.str("name", id),
            rawFilename = obj.nullableStr("raw_filename"),
            previewUrl = if (isNone) null else (resolveOptionalMediaUrl(rawUrl) ?: resolveDecorUrl(id, defaultFolder)),
            isCommunity = isCommunity,
            creatorId = creatorId,
            creatorName = obj.str("creator_name", ""),
            creatorUsername = obj.str("creator_username", ""),
            canDelete = canDel,
            canEditPrice = canEditPrice,
            owned = isNone || isAdmin || creatorMatch || obj.boolVal("owned", false),
            price = price,
            creatorNet = obj.numInt("creator_net", (price * 3) / 4),
            salesCount = obj.numInt("sales_count", 0),
            normKey = obj.str("norm_key", id),
            isBloody = isBloody,
            type = obj.str("type", "image"),
        )
    }

    /**
     * A null object gives a default-constructed ServerPrimaumPerks. Otherwise each missing key
     * gets the default written here: 50 emoji, 5 stickers, 10 MB uploads, and false for every
     * flag.
     */
    fun parseServerPrimaumPerks(obj: JSONObject?): ServerPrimaumPerks {
        if (obj == null) return ServerPrimaumPerks()
        return ServerPrimaumPerks(
            emoji = obj.numInt("emoji", 50),
            stickers = obj.numInt("stickers", 5),
            uploadMb = obj.numInt("upload_mb", 10),
            gifServerIcon = obj.boolVal("gif_server_icon", false),
            gifServerBanner = obj.boolVal("gif_server_banner", false),
            vanityInvite = obj.boolVal("vanity_invite", false),
            primaumBadge = obj.boolVal("primaum_badge", false),
        )
    }

    /**
     * nextLevel is null when there is no "next" object or its level is not positive. nextRemaining
     * falls back to 0 both when "next" is missing and when it has no "remaining" key.
     */
    fun parseServerPrimaumInfo(obj: JSONObject): ServerPrimaumInfo {
        val nextObj = obj.optJSONObject("next")
        return ServerPrimaumInfo(
            serverId = obj.numInt("server_id", 0),
            level = obj.numInt("level", 0),
            eligibleMembers = obj.numInt("eligible_members", 0),
            nextLevel = nextObj?.let { it.numInt("level", 0).takeIf { lvl -> lvl > 0 } },
            nextRemaining = nextObj?.let { it.numInt("remaining", 0) } ?: 0,
            inviteCode = obj.str("invite_code", ""),
            perks = parseServerPrimaumPerks(obj.optJSONObject("perks")),
        )
    }

    /**
     * Builds the wallet state from four optional parts: "perks", "inventory", "prices" and the two
     * row arrays. Any missing part results in empty sets, empty lists or default prices, never a
     * failure.
     */
    fun parsePricoinWallet(obj: JSONObject): PricoinWalletState {
        val perksObj = obj.optJSONObject("perks")
        val invObj = obj.optJSONObject("inventory")
        val priceObj = obj.optJSONObject("prices")
        // Non-object referral entries are skipped. "id" has no explicit default, unlike the other
        // fields, which fall back to "uye", "" or 0.
        val referrals = buildList {
            val arr = obj.optJSONArray("referrals")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    PricoinReferralRow(
                        id = o.numInt("id"),
                        username = o.str("username", "uye"),
                        status = o.str("status", ""),
                        rewardCoins = o.numInt("reward_coins", 0),
                        createdAt = o.str("created_at", ""),
                    ),
                )
            }
        }
        // Transaction rows follow the same skip rule as referrals. Amounts are kept as given,
        // including negative values.
        val txs = buildList {
            val arr = obj.optJSONArray("transactions")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    PricoinTxRow(
                        id = o.numInt("id"),
                        amount = o.numInt("amount", 0),
                        txType = o.str("tx_type", ""),
                        description = o.str("description", ""),
                        createdAt = o.str("created_at", ""),
                    ),
                )
            }
        }
        // The inventory's perk names are used only as a fallback source for the GIF flags below.
        val perkSet = parseStringSet(invObj?.optJSONArray("perks"))
        // For the GIF flags, an admin always gets true. Otherwise, if a "perks" object exists, its
        // flag decides, even when false, and the inventory is ignored; only when "perks" is absent
        // does perkSet decide. Each price falls back to its default when the "prices" object or
        // that key is missing.
        return PricoinWalletState(
            balance = obj.numInt("balance", 0),
            inviteCount = obj.numInt("invite_count", 0),
            inviteCode = obj.str("invite_code", ""),
            inviteUrl = obj.str("invite_url", ""),
            displayUrl = obj.str("display_url", ""),
            isAdmin = obj.boolVal("is_admin", false),
            gifAvatarUnlocked = obj.boolVal("is_admin", false) || (perksObj?.let { it.boolVal("gif_avatar") } ?: perkSet.contains("gif_avatar")),
            gifBannerUnlocked = obj.boolVal("is_admin", false) || (perksObj?.let { it.boolVal("gif_banner") } ?: perkSet.contains("gif_banner")),
            ownedFrames = parseStringSet(invObj?.optJSONArray("frames")),
            ownedThemes = parseStringSet(invObj?.optJSONArray("themes")),
            ownedPopovers = parseStringSet(invObj?.optJSONArray("popovers")),
            prices = PricoinPrices(
                rewardPerInvite = priceObj?.let { it.numInt("reward_per_invite", 2) } ?: 2,
                frame = priceObj?.let { it.numInt("frame", 10) } ?: 10,
                bloodyFrame = priceObj?.let { it.numInt("bloody_frame", 25) } ?: 25,
                theme = priceObj?.let { it.numInt("theme", 15) } ?: 15,
                popover = priceObj?.let { it.numInt("popover", 20) } ?: 20,
                gifAvatar = priceObj?.let { it.numInt("gif_avatar", 50) } ?: 50,
                gifBanner = priceObj?.let { it.numInt("gif_banner", 60) } ?: 60,
            ),
            referrals = referrals,
            transactions = txs,
        )
    }

    /**
     * Trims each entry and drops empty results. A linked set keeps the first-seen order and
     * collapses duplicates; for example [" a","a",""] gives {"a"}. Non-string entries are read
     * through optString.
     */
    private fun parseStringSet(arr: JSONArray?): Set<String> {
        if (arr == null) return emptySet()
        val set = linkedSetOf<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "").trim()
            if (v.isNotEmpty()) set.add(v)
        }
        return set
    }

    /**
     * Maps one server entry. Membership and pending status are worked out from several optional
     * flags so that partial payloads still produce a consistent pair of values.
     */
    fun parseServer(obj: JSONObject): ServerModel {
        val locaLogo = obj.nullableStr("loca_tag_icon")
        // Pending comes from "is_pending", then "pending_approval", then whether
        // "membership_status" equals "pending".
        val isPending = obj.boolVal("is_pending", obj.boolVal("pending_approval", obj.str("membership_status") == "pending"))
        // isJoined defaults to the opposite of isPending, so a pending server counts as not joined
        // unless "is_joined" or "is_member" says otherwise. primaumMembers falls back to
        // member_count.
        return ServerModel(
            id = obj.numInt("id"),
            name = obj.str("name", "Sunucu"),
            description = obj.str("description", ""),
            iconUrl = resolveOptionalMediaUrl(obj.nullableStr("icon") ?: obj.nullableStr("icon_url")),
            bannerUrl = resolveOptionalMediaUrl(obj.nullableStr("banner_url") ?: obj.nullableStr("banner")),
            ownerId = obj.numInt("owner_id"),
            isDefault = obj.boolVal("is_default"),
            isLoca = obj.boolVal("is_loca") || obj.str("server_type") == "loca",
            locaTag = obj.nullableStr("loca_tag"),
            locaTagIconRaw = locaLogo,
            locaTagIconUrl = locaLogo?.let {
                // Same rule as parseLocaTag: a bare name is placed in the locatags folder with its
                // path segments encoded, and a value containing a slash is resolved as a media
                // path.
                if (it.contains("/")) resolveOptionalMediaUrl(it) else "$BRIVOTOR_BASE_URL/locatags/${encodePathSegments(it)}"
            },
            isDiscoverable = obj.boolVal("is_discoverable", true),
            requireApproval = obj.boolVal("require_approval", false),
            disableLinkPreviews = obj.boolVal("disable_link_previews", false),
            inviteCode = obj.str("invite_code", ""),
            userRole = obj.str("user_role", obj.str("role", "member")),
            memberCount = obj.numInt("member_count", 0),
            onlineCount = obj.numInt("online_count", 0),
            unreadCount = obj.numInt("unread_count", 0),
            isJoined = obj.boolVal("is_joined", obj.boolVal("is_member", !isPending)),
            isPending = isPending,
            primaumLevel = obj.numInt("primaum_level", 0),
            primaumMembers = obj.numInt("primaum_members", obj.numInt("member_count", 0)),
            primaumPerks = parseServerPrimaumPerks(obj.optJSONObject("primaum_perks")),
            emoji = obj.nullableStr("emoji"),
            isVerified = obj.takeIf { it.has("is_verified") }?.boolVal("is_verified"),
            subtitle = obj.nullableStr("subtitle"),
            isKinky = obj.takeIf { it.has("is_kinky") }?.boolVal("is_kinky"),
            postCount = obj.takeIf { it.has("post_count") }?.numInt("post_count"),
        )
    }

    /**
     * Category name defaults to "Kategori" and position to 0. id and server_id are read without
     * explicit defaults.
     */
    fun parseCategory(obj: JSONObject): ChannelCategory = ChannelCategory(
        id = obj.numInt("id"),
        serverId = obj.numInt("server_id"),
        name = obj.str("name", "Kategori"),
        position = obj.numInt("position", 0),
    )

    /**
     * User fields come from a nested "user" object when there is one, otherwise from the top-level
     * object. In that second case both lookups in each chain hit the same object.
     */
    fun parseVoiceParticipant(obj: JSONObject): VoiceParticipant {
        val usr = obj.optJSONObject("user") ?: obj
        // The id comes from the user's "id", then the outer "user_id", then the outer "id", ending
        // at 0.
        val id = usr.numInt("id", obj.numInt("user_id", obj.numInt("id", 0)))
        val isBot = usr.boolVal("is_bot", obj.boolVal("is_bot"))
        val username = usr.str("username", obj.str("username", "üye"))
        val dn = usr.str("display_name", username)
        // socketId falls back to a value built from the user id; id 12 gives "user_12". Each state
        // flag accepts a short key and an "is_"-prefixed key, with the short key taking
        // precedence.
        return VoiceParticipant(
            socketId = obj.str("socket_id", "user_$id"),
            userId = id,
            username = username,
            displayName = dn.ifBlank { username },
            avatarUrl = resolveMediaUrl(usr.nullableStr("avatar"), if (isBot) "https://lumora.example/defaultbot.png" else defaultUserAvatarUrl(id)),
            memberFrameUrl = resolveDecorUrl(usr.nullableStr("member_frame"), "memberframe"),
            memberThemeUrl = resolveDecorUrl(usr.nullableStr("member_theme"), "membertheme"),
            isMuted = obj.boolVal("muted", obj.boolVal("is_muted")),
            isDeafened = obj.boolVal("deafened", obj.boolVal("is_deafened")),
            isSpeaking = obj.boolVal("speaking", obj.boolVal("is_speaking")),
            isScreenSharing = obj.boolVal("screen_sharing", obj.boolVal("is_screen_sharing")),
            isWatchingStream = obj.boolVal("watching_stream"),
            isBot = isBot,
        )
    }

    /**
     * voiceMap supplies participants keyed by channel id, and is used only when the channel JSON
     * itself lists none.
     */
    fun parseChannel(obj: JSONObject, voiceMap: Map<Int, List<VoiceParticipant>> = emptyMap()): ChannelModel {
        val id = obj.numInt("id")
        // Both fields may arrive either as real JSON values or as strings containing JSON. The
        // code below accepts both forms.
        val allowedRaw = obj.opt("allowed_roles")
        val overridesRaw = obj.opt("permission_overrides")
        val allowedRoles = mutableListOf<Int>()
        // Only positive role ids are kept. Entries that are not numbers read as 0 through optInt
        // and are dropped. A string is parsed only if it starts with "["; if parsing fails,
        // runCatching leaves the list empty.
        when (allowedRaw) {
            is JSONArray -> {
                for (i in 0 until allowedRaw.length()) {
                    val v = allowedRaw.optInt(i, 0)
                    if (v > 0) allowedRoles.add(v)
                }
            }
            is String -> if (allowedRaw.trim().startsWith("[")) {
                runCatching {
                    val arr = JSONArray(allowedRaw)
                    for (i in 0 until arr.length()) {
                        val v = arr.optInt(i, 0)
                        if (v > 0) allowedRoles.add(v)
                    }
                }
            }
        }
        // A string form is parsed only if it starts with "{". Malformed text, or any other type,
        // gives null, meaning there are no overrides.
        val overridesObj = when (overridesRaw) {
            is JSONObject -> overridesRaw
            is String -> runCatching { if (overridesRaw.trim().startsWith("{")) JSONObject(overridesRaw) else null }.getOrNull()
            else -> null
        }
        val permissionFlags = linkedMapOf<String, Boolean>()
        val roleOverrides = linkedMapOf<Int, Map<String, Boolean>>()
        if (overridesObj != null) {
            val keys = overridesObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // "role_overrides" holds per-role flag maps keyed by role id, every other key is a channel flag
                if (key == "role_overrides") {
                    val roleObj = overridesObj.optJSONObject(key)
                    if (roleObj != null) {
                        val roleKeys = roleObj.keys()
                        while (roleKeys.hasNext()) {
                            val roleKey = roleKeys.next()
                            // Role keys that are not numbers, and values that are not objects, are
                            // skipped. A role with no flags is not stored, so every entry in
                            // roleOverrides has at least one flag.
                            val roleId = roleKey.toIntOrNull() ?: continue
                            val flags = roleObj.optJSONObject(roleKey) ?: continue
                            var inner = linkedMapOf<String, Boolean>()
                            val flagKeys = flags.keys()
                            while (flagKeys.hasNext()) {
                                val fk = flagKeys.next()
                                inner[fk] = flags.boolVal(fk)
                            }
                            if (inner.isNotEmpty()) roleOverrides[roleId] = inner
                        }
                    }
                } else {
                    // Every key other than "role_overrides" becomes a channel-wide flag, stored in
                    // the order the JSON iterator returns it.
                    permissionFlags[key] = overridesObj.boolVal(key)
                }
            }
        }
        // The channel is private if any one condition holds. For example, a single allowed role
        // makes it private, and so does "view_channel" set explicitly to false. A missing
        // "view_channel" does not count, because the map lookup returns null, which is not equal
        // to false.
        val isPrivate = obj.boolVal("is_private") ||
            obj.boolVal("is_locked") ||
            allowedRoles.isNotEmpty() ||
            permissionFlags["is_private"] == true ||
            permissionFlags["view_channel"] == false
        // Reads "voice_users", then "participants". If the result is empty, including when the
        // array is present but empty, the participants listed for this channel id in voiceMap are
        // used instead.
        val participants = buildList {
            val arr = obj.optJSONArray("voice_users") ?: obj.optJSONArray("participants")
            if (arr != null) for (i in 0 until arr.length()) add(parseVoiceParticipant(arr.optJSONObject(i) ?: continue))
        }.ifEmpty { voiceMap[id] ?: emptyList() }
        // Each thread receives this channel's id as its fallback parent.
        val forumThreads = buildList {
            val arr = obj.optJSONArray("forum_threads")
            if (arr != null) for (i in 0 until arr.length()) add(parseForumThread(arr.optJSONObject(i) ?: continue, id))
        }
        // categoryId is null when the key is missing or JSON null, or when its value is not
        // positive. type is lowercased before it is stored. isLockedForMe is true when the channel is
        // locked or when "can_view" is explicitly false; "can_view" defaults to true.
        return ChannelModel(
            id = id,
            serverId = obj.numInt("server_id"),
            categoryId = obj.takeIf { !it.isNull("category_id") }?.let { it.numInt("category_id", 0).takeIf { v -> v > 0 } },
            name = obj.str("name", "genel"),
            type = obj.str("type", "text").lowercase(),
            topic = obj.str("topic", obj.str("description", "")),
            position = obj.numInt("position", 0),
            isDefault = obj.boolVal("is_default"),
            isPrivate = isPrivate,
            isNsfw = obj.boolVal("is_nsfw"),
            isAfk = obj.boolVal("is_afk"),
            isTempHub = obj.boolVal("is_temp_hub"),
            voiceStatus = obj.str("voice_status", ""),
            parentChannelId = obj.numInt("parent_channel_id", 0).takeIf { it > 0 },
            threadArchived = obj.boolVal("thread_archived", obj.boolVal("archived")),
            isLockedForMe = obj.boolVal("is_locked") || !obj.boolVal("can_view", true),
            slowmodeSeconds = obj.numInt("slowmode_seconds", 0),
            userLimit = obj.numInt("user_limit", 0),
            allowedRoleIds = allowedRoles,
            permissionOverrides = permissionFlags,
            roleOverrides = roleOverrides,
            myPermissions = parsePermissionsMap(obj.opt("my_permissions")),
            voiceUsers = participants,
            forumThreads = forumThreads,
            lastMessageId = obj.numInt("last_message_id", 0),
        )
    }

    /**
     * fallbackParentId is used only when "parent_channel_id" is absent. All starter fields come
     * from the optional "starter" object.
     */
    fun parseForumThread(obj: JSONObject, fallbackParentId: Int = 0): ForumThreadItem {
        val starter = obj.optJSONObject("starter")
        // When "starter" exists, its "user_id" is used, even if it is 0; "owner_id" is read only
        // when there is no starter.
        val ownerId = starter?.let { it.numInt("user_id", 0) } ?: obj.numInt("owner_id", 0)
        val ownerName = starter?.let { it.str("display_name", it.str("username", "")) }.orEmpty()
        val attachmentUrl = starter?.let { it.nullableStr("attachment_url") }.orEmpty()
        // The attachment value may list several files separated by commas, pipes or spaces; the
        // first non-blank piece is taken. For example "a.png, b.jpg" gives "a.png".
        val firstAttachment = attachmentUrl.split(',', '|', ' ').firstOrNull { it.isNotBlank() }
        val attachmentType = starter?.let { it.str("attachment_type", "") }.orEmpty()
        // The first file counts as an image when the type says "image" or the name ends in png,
        // jpg, jpeg, gif or webp, optionally followed by a query string. So "photo.JPG?x=1"
        // matches and "file.pdf" does not.
        val starterImage = if (!firstAttachment.isNullOrBlank() &&
            (attachmentType == "image" || Regex("\\.(png|jpe?g|gif|webp)(\\?|$)", RegexOption.IGNORE_CASE).containsMatchIn(firstAttachment))
        ) resolveOptionalMediaUrl(firstAttachment) else null

        // ownerId prefers a top-level "owner_id" over the starter's id, while starterUserId always
        // uses the derived value. The default avatar raises an id of 0 to 1, so a thread with no
        // known owner gets the same default as user 1.
        return ForumThreadItem(
            id = obj.numInt("id"),
            serverId = obj.numInt("server_id"),
            parentChannelId = obj.numInt("parent_channel_id", fallbackParentId),
            parentMessageId = obj.numInt("parent_message_id", 0),
            name = obj.str("name", "Gönderi"),
            archived = obj.boolVal("archived", obj.boolVal("thread_archived")),
            messageCount = obj.numInt("message_count", obj.numInt("reply_count", 0)),
            lastMessageAt = obj.str("last_message_at", obj.str("created_at", "")),
            createdAt = obj.str("created_at", ""),
            ownerId = obj.numInt("owner_id", ownerId),
            starterUserId = ownerId,
            starterName = ownerName.ifBlank { obj.str("owner_name", "Üye") },
            starterAvatarUrl = resolveMediaUrl(starter?.let { it.nullableStr("avatar") }, defaultUserAvatarUrl(ownerId.coerceAtLeast(1))),
            starterContent = starter?.let { it.str("content", "") }.orEmpty(),
            starterThumbUrl = starterImage,
        )
    }

    /**
     * Returns null when no image URL resolves from "image_url" or "url", or when the trimmed name
     * is empty. Only usable emoji reach the caller.
     */
    fun parseServerEmoji(obj: JSONObject): ServerEmojiItem? {
        val image = resolveOptionalMediaUrl(obj.nullableStr("image_url") ?: obj.nullableStr("url")) ?: return null
        val name = obj.str("name").trim()
        if (name.isEmpty()) return null
        return ServerEmojiItem(
            id = obj.numInt("id"),
            name = name,
            imageUrl = image,
            animated = obj.boolVal("animated"),
            serverId = obj.numInt("server_id", 0),
            serverName = obj.str("server_name", ""),
            serverIconUrl = resolveOptionalMediaUrl(obj.nullableStr("server_icon")),
        )
    }

    /**
     * Accepts a JSON object or a string starting with "{". Anything else, or malformed text,
     * returns an empty map. Each key is read with boolVal, and key order is kept.
     */
    fun parsePermissionsMap(anyVal: Any?): Map<String, Boolean> {
        val jo = when (anyVal) {
            is JSONObject -> anyVal
            is String -> runCatching { if (anyVal.trim().startsWith("{")) JSONObject(anyVal) else null }.getOrNull()
            else -> null
        } ?: return emptyMap()
        val out = linkedMapOf<String, Boolean>()
        val keys = jo.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            out[k] = jo.boolVal(k)
        }
        return out
    }

    fun parseRole(obj: JSONObject): RoleModel = RoleModel(
        id = obj.numInt("id", obj.numInt("role_id")),
        name = obj.str("name", "Rol"),
        color = obj.str("color", "#ffffff").ifBlank { "#ffffff" },
        iconUrl = resolveOptionalMediaUrl(obj.nullableStr("icon")),
        permissionLevel = obj.str("permission_level", "member"),
        position = obj.numInt("position", 1),
        memberCount = obj.numInt("member_count", 0),
        isEveryone = obj.boolVal("is_everyone") || obj.str("name") == "@everyone",
        permissions = parsePermissionsMap(obj.opt("permissions")),
    )

    /**
     * The user id comes from "id", then "user_id". Bots get the shared bot default avatar, and
     * other members get one derived from their id.
     */
    fun parseMember(obj: JSONObject): MemberModel {
        val id = obj.numInt("id", obj.numInt("user_id"))
        val isBot = obj.boolVal("is_bot")
        // Nested role objects are parsed with parseRole, and non-object entries are skipped.
        val roles = buildList {
            val arr = obj.optJSONArray("roles")
            if (arr != null) for (i in 0 until arr.length()) add(parseRole(arr.optJSONObject(i) ?: continue))
        }
        // isOwner is true through "is_owner" or a "server_role" of "owner". primaryRoleId is null
        // unless it is positive. Permissions come from "effective_permissions".
        return MemberModel(
            id = id,
            username = obj.str("username", "üye"),
            displayName = obj.str("display_name", obj.str("username", "üye")).ifBlank { obj.str("username", "üye") },
            nickname = obj.nullableStr("nickname"),
            avatarUrl = resolveMediaUrl(obj.nullableStr("avatar"), if (isBot) "https://lumora.example/defaultbot.png" else defaultUserAvatarUrl(id)),
            bannerUrl = resolveOptionalMediaUrl(obj.nullableStr("banner")),
            memberFrameUrl = resolveDecorUrl(obj.nullableStr("member_frame"), "memberframe"),
            memberThemeUrl = resolveDecorUrl(obj.nullableStr("member_theme"), "membertheme"),
            memberPopoverUrl = resolveDecorUrl(obj.nullableStr("member_popover"), "memberpopover"),
            bio = obj.str("bio", ""),
            status = obj.str("status", "offline"),
            customStatus = obj.str("custom_status", ""),
            isBot = isBot,
            isOwner = obj.boolVal("is_owner") || obj.str("server_role") == "owner",
            serverRole = obj.str("server_role", "member"),
            roleColor = obj.nullableStr("role_color"),
            roleIconUrl = resolveOptionalMediaUrl(obj.nullableStr("role_icon")),
            primaryRoleName = obj.nullableStr("custom_role_name"),
            primaryRoleId = obj.numInt("custom_role_id", 0).takeIf { it > 0 },
            roles = roles,
            locaTag = parseLocaTag(obj.optJSONObject("loca_tag")),
            timeoutUntil = obj.nullableStr("timeout_until"),
            effectivePermissions = parsePermissionsMap(obj.opt("effective_permissions")),
        )
    }

    /**
     * The value may be a JSON array, a string holding an array, or a plain single value. JSON
     * null, the literal text "null" and an empty string all give an empty list.
     */
    private fun parseAttachments(rawAtt: Any?): List<String> {
        if (rawAtt == null || rawAtt == JSONObject.NULL) return emptyList()
        // Converting to a string turns a JSONArray object into its JSON text, so the same string
        // path below handles both forms.
        val s = rawAtt.toString().trim()
        if (s.isEmpty() || s == "null") return emptyList()
        if (s.startsWith("[")) {
            // If the text starts with "[" but does not parse, control falls through, and the whole
            // text is treated as one attachment.
            val arr = runCatching { JSONArray(s) }.getOrNull()
            if (arr != null) {
                return buildList {
                    for (i in 0 until arr.length()) {
                        // Entries that do not resolve to a URL are dropped, so the list holds only
                        // resolved URLs.
                        resolveOptionalMediaUrl(arr.optString(i))?.let { add(it) }
                    }
                }
            }
        }
        // Not a JSON array: treat the whole value as a single attachment
        return listOfNotNull(resolveOptionalMediaUrl(s))
    }

    /**
     * Accepts an array or a string starting with "["; anything else gives no embeds. Non-object
     * entries and non-object fields are skipped.
     */
    private fun parseEmbeds(raw: Any?): List<BotEmbed> {
        val arr = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { if (raw.trim().startsWith("[")) JSONArray(raw) else null }.getOrNull()
            else -> null
        } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val fields = buildList {
                    val fArr = o.optJSONArray("fields")
                    if (fArr != null) for (j in 0 until fArr.length()) {
                        val f = fArr.optJSONObject(j) ?: continue
                        add(BotEmbedField(f.str("name"), f.str("value"), f.boolVal("inline")))
                    }
                }
                // A number is masked to its low 24 bits and written as six uppercase hex digits:
                // 16711680 gives "#FF0000", 255 gives "#0000FF", and -1 gives "#FFFFFF". A string
                // starting with "#" is kept as it is, a numeric string is converted the same way
                // as a number, and anything else becomes white.
                val colorRaw = o.opt("color")
                val color = when (colorRaw) {
                    is Number -> "#%06X".format(colorRaw.toInt() and 0xFFFFFF)
                    is String -> when {
                        colorRaw.startsWith("#") -> colorRaw
                        colorRaw.toIntOrNull() != null -> "#%06X".format(colorRaw.toInt() and 0xFFFFFF)
                        else -> "#ffffff"
                    }
                    else -> "#ffffff"
                }
                // The image and thumbnail URLs prefer a nested object's "url" and fall back to a
                // flat key. The footer prefers a nested "text" over a flat "footer" string.
                add(
                    BotEmbed(
                        title = o.nullableStr("title"),
                        description = o.nullableStr("description"),
                        colorHex = color,
                        fields = fields,
                        imageUrl = resolveOptionalMediaUrl(o.optJSONObject("image")?.let { it.nullableStr("url") } ?: o.nullableStr("image_url")),
                        thumbnailUrl = resolveOptionalMediaUrl(o.optJSONObject("thumbnail")?.let { it.nullableStr("url") } ?: o.nullableStr("thumbnail_url")),
                        footerText = o.optJSONObject("footer")?.let { it.nullableStr("text") } ?: o.nullableStr("footer"),
                    ),
                )
            }
        }
    }

    /**
     * Each entry becomes one row. Entries that are not objects are skipped, and rows whose
     * components list yields nothing are dropped.
     */
    private fun parseComponentRows(raw: Any?): List<List<BotComponent>> {
        val arr = when (raw) {
            is JSONArray -> raw
            is String -> runCatching { if (raw.trim().startsWith("[")) JSONArray(raw) else null }.getOrNull()
            else -> null
        } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val rowObj = arr.optJSONObject(i) ?: continue
                val comps = rowObj.optJSONArray("components")
                if (comps != null) {
                    val row = buildList {
                        for (j in 0 until comps.length()) {
                            val co = comps.optJSONObject(j) ?: continue
                            add(parseSingleComponent(co))
                        }
                    }
                    if (row.isNotEmpty()) add(row)
                } else {
                    // A row without "components" is itself a single component
                    add(listOf(parseSingleComponent(rowObj)))
                }
            }
        }
    }

    /**
     * Reads one button or select menu. type and style default to 2, and select options accept
     * entries that have only a value.
     */
    private fun parseSingleComponent(co: JSONObject): BotComponent {
        val options = buildList {
            val opts = co.optJSONArray("options")
            if (opts != null) for (k in 0 until opts.length()) {
                val o = opts.optJSONObject(k) ?: continue
                add(
                    BotSelectOption(
                        label = o.str("label", o.str("value")),
                        value = o.str("value"),
                        description = o.nullableStr("description"),
                        isDefault = o.boolVal("default"),
                    ),
                )
            }
        }
        val emojiObj = co.optJSONObject("emoji")
        // The emoji name comes from a nested "emoji" object when there is one, otherwise from a
        // flat "emoji" string.
        val emoji = emojiObj?.let { it.str("name", "") } ?: co.str("emoji", "")
        val label = co.str("label", "")
        // The label joins the emoji and the text with a space, leaving out blank parts; emoji "👍"
        // with label "Yes" gives "👍 Yes". If both are blank, the placeholder is used, or a fixed
        // text. minValues is at least 0 and maxValues at least 1.
        return BotComponent(
            type = co.numInt("type", 2),
            customId = co.str("custom_id", ""),
            label = listOf(emoji, label).filter { s -> s.isNotBlank() }.joinToString(" ").ifBlank { co.str("placeholder", "Seçin...") },
            style = co.numInt("style", 2),
            url = co.nullableStr("url"),
            disabled = co.boolVal("disabled", false),
            placeholder = co.str("placeholder", "Bir seçenek belirleyin..."),
            minValues = co.numInt("min_values", 1).coerceAtLeast(0),
            maxValues = co.numInt("max_values", 1).coerceAtLeast(1),
            options = options,
        )
    }

    /**
     * The poll comes from a "poll" object, or from a "poll_json" string starting with "{". Returns
     * null when neither parses, and also when there are no option objects.
     */
    private fun parsePollFromMessage(obj: JSONObject, content: String): PollData? {
        val pollObj = obj.optJSONObject("poll")
            ?: obj.nullableStr("poll_json")?.takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return null
        val optionsArr = pollObj.optJSONArray("options") ?: JSONArray()
        // The running total is used only when the poll has no "total_votes" key.
        var total = 0
        val rows = buildList {
            for (i in 0 until optionsArr.length()) {
                val o = optionsArr.optJSONObject(i) ?: continue
                val votes = o.numInt("votes", o.numInt("count", 0))
                total += votes
                add(
                    PollOptionItem(
                        index = o.numInt("id", o.numInt("index", i)),
                        text = o.str("text", o.str("label", "Seçenek ${i + 1}")),
                        votes = votes,
                        votedByMe = o.boolVal("user_voted", o.boolVal("voted")),
                    ),
                )
            }
        }
        if (rows.isEmpty()) return null
        // A poll without a question uses the message content as its question.
        return PollData(
            question = pollObj.str("question", content),
            allowMultiple = pollObj.boolVal("allow_multiple"),
            totalVotes = pollObj.numInt("total_votes", total),
            isClosed = pollObj.boolVal("is_closed"),
            expiresAt = pollObj.nullableStr("expires_at"),
            options = rows,
        )
    }

    /**
     * Builds a channel or DM message. Sender fields accept the "sender_*" spellings as fallbacks,
     * and the nested parts are parsed by the private helpers above.
     */
    fun parseMessage(obj: JSONObject): ChatMessage {
        val userId = obj.numInt("user_id", obj.numInt("sender_id"))
        val isBot = obj.boolVal("is_bot")
        val username = obj.str("username", obj.str("sender_username", "kullanici"))
        // Only reactions with a non-empty emoji and a positive count are kept.
        val reactions = buildList {
            val arr = obj.optJSONArray("reactions")
            if (arr != null) for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                val emoji = r.str("emoji")
                val count = r.numInt("count", 0)
                if (emoji.isNotEmpty() && count > 0) {
                    add(ReactionItem(emoji, count, r.boolVal("user_reacted")))
                }
            }
        }
        // opt returns null for a missing key, so the "_json" variant is consulted next. Either
        // shape, real JSON or text, is passed on to parsers that accept both.
        val embedsRaw = obj.opt("embeds") ?: obj.opt("embeds_json")
        val componentsRaw = obj.opt("components") ?: obj.opt("components_json")
        // replyContent is the trimmed reply text, or the file name taken from the reply attachment
        // when the text is empty. replyAuthor prefers the author's name over their username. The
        // poll receives the message content as a fallback question.
        return ChatMessage(
            id = obj.numInt("id"),
            channelId = obj.numInt("channel_id", 0),
            channelName = obj.str("channel_name", ""),
            conversationId = obj.numInt("conversation_id", 0),
            userId = userId,
            username = username,
            displayName = obj.str("display_name", obj.str("sender_display_name", username)).ifBlank { username },
            avatarUrl = resolveMediaUrl(obj.nullableStr("avatar") ?: obj.nullableStr("sender_avatar"), if (isBot) "https://lumora.example/defaultbot.png" else defaultUserAvatarUrl(userId)),
            memberFrameUrl = resolveDecorUrl(obj.nullableStr("member_frame"), "memberframe"),
            content = obj.str("content", ""),
            attachmentUrls = parseAttachments(obj.opt("attachment_url")),
            attachmentType = obj.nullableStr("attachment_type"),
            replyToId = obj.numInt("reply_to_id", 0).takeIf { it > 0 },
            replyToUserId = obj.numInt("reply_user_id", obj.numInt("reply_sender_id", 0)),
            replyAuthor = obj.nullableStr("reply_author_name") ?: obj.nullableStr("reply_author_username"),
            replyAuthorUsername = obj.nullableStr("reply_author_username"),
            replyAuthorAvatarUrl = resolveOptionalMediaUrl(obj.nullableStr("reply_author_avatar")),
            replyContent = obj.nullableStr("reply_content")?.trim()?.takeIf { it.isNotEmpty() } ?: extractAttachmentFileName(obj.nullableStr("reply_attachment_url")),
            replyAttachmentUrl = obj.nullableStr("reply_attachment_url"),
            isEdited = obj.boolVal("is_edited"),
            isPinned = obj.boolVal("is_pinned"),
            isBot = isBot,
            isEphemeral = obj.boolVal("is_ephemeral"),
            suppressEmbeds = obj.boolVal("suppress_embeds", obj.boolVal("suppressed_previews", false)),
            roleColor = obj.nullableStr("role_color"),
            roleIconUrl = resolveOptionalMediaUrl(obj.nullableStr("role_icon")),
            locaTag = parseLocaTag(obj.optJSONObject("loca_tag")),
            createdAt = obj.str("created_at", ""),
            reactions = reactions,
            embeds = parseEmbeds(embedsRaw),
            componentRows = parseComponentRows(componentsRaw),
            poll = parsePollFromMessage(obj, obj.str("content", "")),
        )
    }

    /**
     * A participant is the owner through "is_owner", a "role" of "owner", or an id equal to a
     * positive creatorId. The avatar default raises an id of 0 to 1.
     */
    fun parseDmGroupParticipant(obj: JSONObject, creatorId: Int = 0): DmGroupParticipant {
            val id = obj.numInt("id", obj.numInt("user_id", 0))
            return DmGroupParticipant(
                id = id,
                username = obj.str("username", "kullanici"),
                displayName = obj.str("display_name", obj.str("username", "kullanici")).ifBlank { obj.str("username", "kullanici") },
                avatarUrl = resolveMediaUrl(obj.nullableStr("avatar"), defaultUserAvatarUrl(id.coerceAtLeast(1))),
                memberFrameUrl = resolveDecorUrl(obj.nullableStr("member_frame"), "memberframe"),
                memberThemeUrl = resolveDecorUrl(obj.nullableStr("member_theme"), "membertheme"),
                status = obj.str("status", "offline"),
                customStatus = obj.str("custom_status", ""),
                isOwner = obj.boolVal("is_owner") || obj.str("role") == "owner" || (creatorId > 0 && id == creatorId),
            )
    }

    /**
     * isReq forces the pending flag on. Otherwise, a conversation is pending only when
     * "is_accepted" is explicitly false.
     */
    fun parseDmConversation(obj: JSONObject, isReq: Boolean = false): DmConversation {
            val type = obj.str("type")
            val isGroup = type == "group" || obj.boolVal("is_group")
            val creatorId = obj.numInt("creator_id", obj.numInt("owner_id", 0))
            // The other user is looked up under "recipient", then "other_user", then "sender".
            val other = obj.optJSONObject("recipient")
                ?: obj.optJSONObject("other_user")
                ?: obj.optJSONObject("sender")

            // When a nested user object exists, each recipient field is read only from it, and the
            // flat "recipient_*" keys are ignored. The flat keys apply only when no nested object
            // was found.
            val recipientId = if (other != null) other.numInt("id") else obj.numInt("recipient_id", obj.numInt("other_user_id", 0))
            val recipientUsername = other?.str("username") ?: obj.str("recipient_username", obj.str("username", ""))
            val recipientDisplayName = other?.str("display_name") ?: obj.str("recipient_display_name", obj.str("display_name", ""))
            // The title comes from "title", then the recipient's display name, then the username,
            // then the fixed "Sohbet".
            val title = obj.nullableStr("title") ?: recipientDisplayName.ifBlank { recipientUsername.ifBlank { "Sohbet" } }
            // The conversation's own "avatar" comes before the recipient's, so a group image wins
            // over the member's picture.
            val avatar = obj.nullableStr("avatar") ?: other?.nullableStr("avatar") ?: obj.nullableStr("recipient_avatar")
            val banner = other?.nullableStr("banner") ?: obj.nullableStr("recipient_banner")
            val frame = other?.nullableStr("member_frame") ?: obj.nullableStr("recipient_member_frame")
            val theme = other?.nullableStr("member_theme") ?: obj.nullableStr("recipient_member_theme")
            val popover = other?.nullableStr("member_popover") ?: obj.nullableStr("recipient_member_popover")
            val status = other?.str("status") ?: obj.str("recipient_status", obj.str("status", "offline"))
            val customStatus = other?.str("custom_status") ?: obj.str("recipient_custom_status", "")
            val bio = other?.str("bio") ?: obj.str("recipient_bio", obj.str("bio", ""))
            val lastMessageObj = obj.optJSONObject("last_message")
            // The last message text and time prefer a nested "last_message" object. Without it,
            // they come from flat keys, with "updated_at" serving as the time.
            val lastMsg = lastMessageObj?.str("content") ?: obj.str("last_message_content", obj.str("last_message", ""))
            val lastMessageAt = lastMessageObj?.str("created_at") ?: obj.str("updated_at", "")
            val unread = obj.numInt("unread_count", 0)
            // The tag comes from the recipient object, then "recipient_loca_tag", then the
            // conversation's own "loca_tag".
            val locaTagObj = other?.optJSONObject("loca_tag") ?: obj.optJSONObject("recipient_loca_tag") ?: obj.optJSONObject("loca_tag")
            val participants = buildList {
                val arr = obj.optJSONArray("participants") ?: obj.optJSONArray("members")
                if (arr != null) for (i in 0 until arr.length()) add(parseDmGroupParticipant(arr.optJSONObject(i) ?: continue, creatorId))
            }

            // The default avatar is one of nine images numbered 1 to 9, picked by (max(id,1) % 9)
            // + 1: id 9 gives 1, id 10 gives 2, and ids 0 and 1 give 2. participantCount prefers
            // "participant_count", then the number of parsed participants, then the raw array
            // length, and finally 2.
            return DmConversation(
                conversationId = obj.numInt("conversation_id", obj.numInt("id")),
                isGroup = isGroup,
                creatorId = creatorId,
                title = title,
                recipientId = recipientId,
                recipientUsername = recipientUsername,
                avatarUrl = resolveMediaUrl(avatar, "https://lumora.example/${(recipientId.coerceAtLeast(1) % 9) + 1}.png"),
                bannerUrl = resolveOptionalMediaUrl(banner),
                memberFrameUrl = resolveDecorUrl(frame, "memberframe"),
                memberThemeUrl = resolveDecorUrl(theme, "membertheme"),
                memberPopoverUrl = resolveDecorUrl(popover, "memberpopover"),
                bio = bio,
                status = status,
                customStatus = customStatus,
                locaTag = parseLocaTag(locaTagObj),
                lastMessageText = lastMsg,
                lastMessageAt = lastMessageAt,
                unreadCount = unread,
                participantCount = obj.numInt("participant_count", if (participants.isNotEmpty()) participants.size else (obj.optJSONArray("participants") ?: obj.optJSONArray("members"))?.length() ?: 2),
                participants = participants,
                isRequest = isReq || !obj.boolVal("is_accepted", true),
                isPinned = obj.boolVal("is_pinned"),
                mutedUntil = obj.nullableStr("muted_until"),
            )
    }

    /**
     * The id comes from "id", then "user_id", then "friend_id". The same chain is repeated to pick
     * the default avatar, so both always agree.
     */
    fun parseFriend(obj: JSONObject): FriendItem = FriendItem(
        id = obj.numInt("id", obj.numInt("user_id", obj.numInt("friend_id"))),
        requestId = obj.numInt("request_id", obj.numInt("friendship_id", 0)),
        username = obj.str("username", "kullanici"),
        displayName = obj.str("display_name", obj.str("username", "kullanici")).ifBlank { obj.str("username", "kullanici") },
        avatarUrl = resolveMediaUrl(obj.nullableStr("avatar"), defaultUserAvatarUrl(obj.numInt("id", obj.numInt("user_id", obj.numInt("friend_id"))))),
        memberFrameUrl = resolveDecorUrl(obj.nullableStr("member_frame"), "memberframe"),
        memberThemeUrl = resolveDecorUrl(obj.nullableStr("member_theme"), "membertheme"),
        memberPopoverUrl = resolveDecorUrl(obj.nullableStr("member_popover"), "memberpopover"),
        status = obj.str("status", "offline"),
        customStatus = obj.str("custom_status", ""),
        bio = obj.str("bio", ""),
        locaTag = parseLocaTag(obj.optJSONObject("loca_tag")),
    )

    /**
     * Option type defaults to "string". Choices that are not objects are skipped, and each choice
     * keeps its name and value as strings.
     */
    fun parseSlashCommand(obj: JSONObject): SlashCommandDef {
        val options = buildList {
            val arr = obj.optJSONArray("options")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    SlashCommandOption(
                        name = o.str("name"),
                        description = o.str("description"),
                        type = o.str("type", "string"),
                        required = o.boolVal("required"),
                        autocomplete = o.boolVal("autocomplete"),
                        choices = buildList {
                            val ch = o.optJSONArray("choices")
                            if (ch != null) for (j in 0 until ch.length()) {
                                val c = ch.optJSONObject(j) ?: continue
                                add(SlashOptionChoice(c.str("name"), c.str("value")))
                            }
                        },
                    ),
                )
            }
        }
        // The command type prefers "command_type" over "type" and defaults to "chat_input". A bot
        // without an avatar gets the shared bot image.
        return SlashCommandDef(
            id = obj.numInt("id"),
            name = obj.str("name"),
            description = obj.str("description", "Bot komutu"),
            commandType = obj.str("command_type", obj.str("type", "chat_input")),
            botId = obj.numInt("bot_id"),
            botName = obj.str("bot_name", "Bot"),
            botAvatarUrl = resolveMediaUrl(obj.nullableStr("bot_avatar"), "https://lumora.example/defaultbot.png"),
            options = options,
        )
    }

    /**
     * channelId is null unless it is positive. creatorName prefers the display name over the
     * username.
     */
    fun parseServerEvent(obj: JSONObject): ServerEventItem = ServerEventItem(
        id = obj.numInt("id"),
        serverId = obj.numInt("server_id"),
        title = obj.str("title", "Etkinlik"),
        description = obj.str("description", ""),
        locationType = obj.str("location_type", "voice"),
        locationText = obj.str("location_text", ""),
        channelId = obj.numInt("channel_id", 0).takeIf { it > 0 },
        channelName = obj.str("channel_name", ""),
        startTime = obj.str("start_time", ""),
        status = obj.str("status", "scheduled"),
        interestedCount = obj.numInt("interested_count", 0),
        userInterested = obj.boolVal("user_interested"),
        creatorName = obj.str("creator_display_name", obj.str("creator_username", "")),
    )

    /**
     * A null object gives a default-constructed AdminDashboardStats. Otherwise each count is read
     * with numInt and no explicit default.
     */
    fun parseAdminStats(obj: JSONObject?): AdminDashboardStats {
        if (obj == null) return AdminDashboardStats()
        return AdminDashboardStats(
            totalUsers = obj.numInt("total_users"),
            onlineUsers = obj.numInt("online_users"),
            newUsers24h = obj.numInt("new_users_24h"),
            bannedUsers = obj.numInt("banned_users"),
            adminUsers = obj.numInt("admin_users"),
            twofaUsers = obj.numInt("twofa_users"),
            totalServers = obj.numInt("total_servers"),
            totalChannels = obj.numInt("total_channels"),
            nsfwChannels = obj.numInt("nsfw_channels"),
            channelMessages = obj.numInt("channel_messages"),
            dmMessages = obj.numInt("dm_messages"),
            activeVoiceUsers = obj.numInt("active_voice_users"),
            openSupportTickets = obj.numInt("open_support_tickets"),
            openSecurityReports = obj.numInt("open_security_reports"),
            activeIpBans = obj.numInt("active_ip_bans"),
        )
    }

    /**
     * The default avatar is derived from the same "id" stored in the item. ban_reason and
     * banned_until fall back to empty strings.
     */
    fun parseAdminUser(obj: JSONObject): AdminUserItem = AdminUserItem(
        id = obj.numInt("id"),
        username = obj.str("username", "kullanici"),
        displayName = obj.str("display_name", obj.str("username", "kullanici")).ifBlank { obj.str("username", "kullanici") },
        email = obj.str("email", ""),
        avatarUrl = resolveMediaUrl(obj.nullableStr("avatar"), defaultUserAvatarUrl(obj.numInt("id"))),
        role = obj.str("role", "user"),
        isBot = obj.boolVal("is_bot"),
        isVerified = obj.boolVal("is_verified"),
        twoFactorEnabled = obj.boolVal("two_factor_enabled"),
        isBanned = obj.boolVal("is_banned"),
        banReason = obj.str("ban_reason", ""),
        bannedUntil = obj.str("banned_until", ""),
        serverCount = obj.numInt("server_count"),
        activeSessions = obj.numInt("active_sessions"),
        createdAt = obj.str("created_at", ""),
    )

    /**
     * When there is no owner username, ownerName shows "owner_id" read as a string.
     */
    fun parseAdminServer(obj: JSONObject): AdminServerItem = AdminServerItem(
        id = obj.numInt("id"),
        name = obj.str("name", "Sunucu"),
        ownerUsername = obj.str("owner_username", obj.str("owner_id", "")),
        inviteCode = obj.str("invite_code", ""),
        isDefault = obj.boolVal("is_default"),
        memberCount = obj.numInt("member_count"),
        channelCount = obj.numInt("channel_count"),
        nsfwChannelCount = obj.numInt("nsfw_channel_count"),
    )

    /**
     * Every text field falls back to an empty string, and only id is read without an explicit
     * default.
     */
    fun parseAdminIpBan(obj: JSONObject): AdminIpBanItem = AdminIpBanItem(
        id = obj.numInt("id"),
        ipAddress = obj.str("ip_address", ""),
        reason = obj.str("reason", ""),
        adminUsername = obj.str("admin_username", ""),
        createdAt = obj.str("created_at", ""),
    )

    /**
     * Audit rows follow the same rule as IP bans: empty strings for missing text, and id read as
     * given.
     */
    fun parseAdminAudit(obj: JSONObject): AdminAuditItem = AdminAuditItem(
        id = obj.numInt("id"),
        adminUsername = obj.str("admin_username", ""),
        action = obj.str("action", ""),
        details = obj.str("details", ""),
        ipAddress = obj.str("ip_address", ""),
        createdAt = obj.str("created_at", ""),
    )

    /**
     * userId comes from "user_id", then "id". When "user_id" is missing, the request id is used as
     * the user id as well, and that value also picks the default avatar.
     */
    fun parseJoinRequest(obj: JSONObject): ServerJoinRequestItem {
        val userId = obj.numInt("user_id", obj.numInt("id"))
        return ServerJoinRequestItem(
            id = obj.numInt("id"),
            serverId = obj.numInt("server_id"),
            userId = userId,
            username = obj.str("username", "kullanici"),
            displayName = obj.str("display_name", obj.str("username", "kullanici")).ifBlank { obj.str("username", "kullanici") },
            avatarUrl = resolveMediaUrl(obj.nullableStr("avatar"), defaultUserAvatarUrl(userId)),
            createdAt = obj.str("created_at", ""),
            status = obj.str("status", "pending"),
            nickname = obj.nullableStr("nickname"),
            message = obj.nullableStr("message"),
        )
    }

    fun parseServerInvite(obj: JSONObject): ServerInviteItem = ServerInviteItem(
        id = obj.numInt("id"),
        code = obj.str("code"),
        uses = obj.numInt("uses", 0),
        maxUses = obj.numInt("max_uses", 0),
        expiresAt = obj.nullableStr("expires_at"),
        createdAt = obj.str("created_at", ""),
    )

    fun parseServerBan(obj: JSONObject): ServerBanItem {
        val userId = obj.numInt("user_id")
        return ServerBanItem(
            id = obj.numInt("id"),
            userId = userId,
            username = obj.str("username", "kullanici"),
            displayName = obj.str("display_name", obj.str("username", "kullanici")).ifBlank { obj.str("username", "kullanici") },
            avatarUrl = resolveMediaUrl(obj.nullableStr("avatar"), defaultUserAvatarUrl(userId)),
            reason = obj.str("reason", ""),
            bannedByName = obj.str("banned_by_name", ""),
            createdAt = obj.str("created_at", ""),
        )
    }

    fun parseAuditLog(obj: JSONObject): ServerAuditLogItem = ServerAuditLogItem(
        id = obj.numInt("id"),
        actionType = obj.str("action_type"),
        details = obj.str("details", ""),
        actorName = obj.str("actor_name", ""),
        actorAvatarUrl = resolveMediaUrl(obj.nullableStr("actor_avatar")),
        targetName = obj.str("target_name", ""),
        createdAt = obj.str("created_at", ""),
    )

    fun parseServerBot(obj: JSONObject): ServerBotItem = ServerBotItem(
        botId = obj.numInt("bot_id", obj.numInt("id")),
        userId = obj.numInt("user_id"),
        clientId = obj.str("client_id", ""),
        name = obj.str("name", "Bot"),
        username = obj.str("username", ""),
        avatarUrl = resolveMediaUrl(obj.nullableStr("avatar"), "https://lumora.example/defaultbot.png"),
        status = obj.str("status", "online"),
        description = obj.str("description", ""),
        commandCount = obj.numInt("command_count", 0),
        inServer = obj.boolVal("in_server"),
        isMine = obj.boolVal("is_mine"),
    )

    fun parseAutoModSettings(obj: JSONObject): AutoModSettings = AutoModSettings(
        verificationLevel = obj.str("verification_level", "low"),
        antiRaid = obj.boolVal("anti_raid"),
        antiSpam = obj.boolVal("anti_spam", true),
        blockInvites = obj.boolVal("block_invites"),
        blockLinks = obj.boolVal("block_links"),
        blockCaps = obj.boolVal("block_caps"),
        maxMentions = obj.numInt("max_mentions", 5),
    )

    /**
     * summary prefers "excerpt", cardStyle prefers "card_layout", and isFeatured prefers
     * "is_pinned". isPublished defaults to true, and createdAt prefers "date_label", then "created_at".
     */
    fun parseAdminBlogPost(obj: JSONObject): AdminBlogPostItem = AdminBlogPostItem(
        id = obj.numInt("id"),
        title = obj.str("title", ""),
        slug = obj.str("slug", ""),
        summary = obj.str("excerpt", obj.str("summary", "")),
        content = obj.str("content", ""),
        category = obj.str("category", "changelog"),
        categoryLabel = obj.str("category_label", "Güncelleme"),
        cardStyle = obj.str("card_layout", obj.str("card_style", "standard")),
        coverImageRaw = obj.nullableStr("cover_image"),
        coverImageUrl = resolveOptionalMediaUrl(obj.nullableStr("cover_image")),
        mascotImageRaw = obj.nullableStr("mascot_image"),
        mascotImageUrl = resolveOptionalMediaUrl(obj.nullableStr("mascot_image")),
        authorName = obj.str("author_name", obj.str("admin_display_name", "Lumora Ekibi")),
        authorAvatarUrl = resolveMediaUrl(obj.nullableStr("author_avatar"), "https://lumora.example/1.png"),
        isFeatured = obj.boolVal("is_pinned", obj.boolVal("is_featured")),
        isPublished = obj.boolVal("is_published", true),
        createdAt = obj.str("date_label", obj.str("created_at", "")),
    )
}
