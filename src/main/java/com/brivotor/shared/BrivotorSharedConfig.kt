/*
 * Holds app-wide constants and turns raw media, avatar and frame paths from the server into
 * absolute URLs under BASE_URL. All three resolvers treat an empty value, or the text "null",
 * "none" or "undefined", as absent. They differ in what they return for an absent value: an empty
 * string, a fixed default image, or null.
 */
package com.brivotor.shared

object BrivotorSharedConfig {
    const val BASE_URL = "https://app-portal.example"

    const val VERSION_NAME = "17.0.0"
    const val VERSION_CODE = 27

    /** Shared colour palette (ARGB long, Compose Color(long)). */
    const val HEX_BG_DARKEST = 0xFF111111L
    const val HEX_BG_MAIN = 0xFF191919L
    const val HEX_BG_STAGE = 0xFF141414L
    const val HEX_BG_ELEVATED = 0xFF202020L
    const val HEX_BG_MENTION = 0xFF282828L
    const val HEX_ACCENT_BLUE = 0xFF3B82F6L
    const val HEX_BORDER = 0xFF282828L
    const val HEX_DANGER_RED = 0xFFEF4444L
    const val HEX_VOICE_GREEN = 0xFF22C55EL

    const val BUNDLE_ID = "com.brivotor.app"

    /**
     * Full http(s) and data: URLs pass through unchanged. Anything else is treated as a
     * server-relative path, so "/a/b.png" becomes BASE_URL + "/a/b.png", with leading slashes
     * stripped to avoid a double slash.
     */
    fun resolveMediaUrl(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty() || s == "null" || s == "none" || s == "undefined") return ""
        if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("data:")) return s
        return "$BASE_URL/${s.trimStart('/')}"
    }

    fun resolveAvatarUrl(avatar: String?): String {
        val resolved = resolveMediaUrl(avatar)
        // Absent avatars fall back to the fixed 1.png image, so the result is never empty.
        return if (resolved.isEmpty()) "$BASE_URL/1.png" else resolved
    }

    /**
     * Unlike resolveMediaUrl, this returns null for an absent frame, and a data: value is not
     * passed through but gets prefixed like a bare name.
     */
    fun resolveFrameUrl(frame: String?): String? {
        var s = frame?.trim().orEmpty()
        if (s.isEmpty() || s == "none" || s == "null" || s == "undefined") return null
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = when {
                // Paths already under one of these folders keep their place, while a bare name
                // such as "gold.png" becomes BASE_URL + "/memberframe/gold.png".
                s.trimStart('/').let { t ->
                    t.startsWith("memberframe/") ||
                        t.startsWith("uploads/") ||
                        t.startsWith("user-media/") ||
                        t.startsWith("assets/")
                } -> "$BASE_URL/${s.trimStart('/')}"
                else -> "$BASE_URL/memberframe/${s.trimStart('/')}"
            }
        }
        return s
    }
}
