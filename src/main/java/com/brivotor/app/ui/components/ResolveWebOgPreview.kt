/*
 * Downloads a page and builds a link preview from its Open Graph, Twitter and plain meta tags. It
 * falls back to the title tag and to the caller's fallback for site name and favicon. An
 * unsuccessful response, a non-HTML response, or a blank or challenge-page title returns null, as
 * does any thrown error.
 */
package com.brivotor.app.ui.components

import android.net.Uri
import java.util.Locale
import okhttp3.Request

fun resolveWebOgPreview(url: String, fallback: WebOgPreview): WebOgPreview? {
    // getOrNull turns any exception from the network, reading or URL parsing into null.
    return runCatching {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (compatible; BrivoTorLinkPreview/2.0)")
            .header("Accept", "text/html,application/xhtml+xml")
            .build()
        // use closes the response on every path, including the early null returns.
        RichPreviewCaches.previewHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val contentType = response.header("Content-Type").orEmpty().lowercase(Locale.ROOT)
            // A substring test accepts both text/html and application/xhtml+xml.
            if ("html" !in contentType) return@use null
            val body = response.body ?: return@use null
            // Only the first 64 KiB of the page are read for meta tags.
            val bytes = ByteArray(65536)
            var read = 0
            val input = body.byteStream()
            // A single read may return fewer bytes than asked, so the loop continues until the
            // 65536-byte buffer is full or the stream ends.
            while (read < bytes.size) {
                val count = input.read(bytes, read, bytes.size - read)
                if (count <= 0) break
                read += count
            }
            val html = String(bytes, 0, read, Charsets.UTF_8)
            val meta = linkedMapOf<String, String>()
            META_TAG_RE.findAll(html).forEach { match ->
                val key = (match.groups[1]?.value ?: match.groups[4]?.value).orEmpty().lowercase(Locale.ROOT).trim()
                val value = (match.groups[2]?.value ?: match.groups[3]?.value).orEmpty().trim()
                // The first occurrence of a key wins. Keys are lowercased, so OG:TITLE and
                // og:title count as the same key.
                if (key.isNotEmpty() && value.isNotEmpty() && key !in meta) meta[key] = value.decodeBasicHtmlEntities()
            }
            val title = meta["og:title"] ?: meta["twitter:title"] ?: TITLE_TAG_RE.find(html)?.groupValues?.getOrNull(1)?.trim()?.decodeBasicHtmlEntities()
            // Titles containing these phrases are taken as interstitial pages rather than content.
            if (title.isNullOrBlank() || "just a moment" in title.lowercase(Locale.ROOT) || "attention required" in title.lowercase(Locale.ROOT)) return@use null
            WebOgPreview(
                url = url,
                siteName = meta["og:site_name"] ?: fallback.siteName,
                title = title,
                description = meta["og:description"] ?: meta["twitter:description"] ?: meta["description"] ?: url,
                imageUrl = (meta["og:image"] ?: meta["twitter:image"])?.let { image ->
                    when {
                        image.startsWith("https://") || image.startsWith("http://") -> image
                        image.startsWith("//") -> "https:$image"
                        image.startsWith("/") -> Uri.parse(url).let { "${it.scheme}://${it.host}$image" }
                        else -> null
                    }
                },
                faviconUrl = fallback.faviconUrl,
            )
        }
    }.getOrNull()
}
