/*
 * Link previews under chat messages: the preview a page gives (WebOgPreview, read by
 * resolveWebOgPreview from its meta tags), the HTTP client and patterns that reading uses, and the
 * card a message shows for it.
 */
package com.brivotor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brivotor.app.ui.theme.BrivotorColors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** What a page says about itself for a link preview. */
data class WebOgPreview(
    val url: String,
    val siteName: String,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val faviconUrl: String?,
)

internal object RichPreviewCaches {
    /** Short timeouts: a preview that is slow to come is not worth waiting for. */
    val previewHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
}

/**
 * A meta tag with its key (property or name) before its content (groups 1 and 2), or its content
 * before its key (groups 3 and 4).
 */
internal val META_TAG_RE = Regex(
    "<meta\\s[^>]*?(?:property|name)\\s*=\\s*[\"']([^\"']+)[\"'][^>]*?content\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>" +
        "|<meta\\s[^>]*?content\\s*=\\s*[\"']([^\"']*)[\"'][^>]*?(?:property|name)\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>",
    RegexOption.IGNORE_CASE,
)

internal val TITLE_TAG_RE = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)

private val NUMERIC_ENTITY_RE = Regex("&#(x[0-9a-fA-F]+|\\d+);")

/** Undoes the entities pages use most in titles and descriptions. */
internal fun String.decodeBasicHtmlEntities(): String =
    NUMERIC_ENTITY_RE.replace(this) { m ->
        val code = m.groupValues[1]
        val n = if (code.startsWith("x")) code.drop(1).toIntOrNull(16) else code.toIntOrNull()
        n?.let { String(Character.toChars(it)) } ?: m.value
    }
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")

/** The card under a message for one link; the cross hides it. */
@Composable
fun WebOgPreviewCard(preview: WebOgPreview, onOpen: () -> Unit, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onOpen),
        shape = RoundedCornerShape(10.dp),
        color = BrivotorColors.bgSurface,
        border = BorderStroke(1.dp, BrivotorColors.border),
    ) {
        Box {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    preview.faviconUrl?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(14.dp)) }
                    Text(preview.siteName, color = BrivotorColors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(
                    preview.title,
                    color = BrivotorColors.textPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 18.dp),
                )
                if (preview.description.isNotBlank() && preview.description != preview.url) {
                    Text(preview.description, color = BrivotorColors.textSecondary, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                preview.imageUrl?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp).clip(RoundedCornerShape(8.dp)),
                    )
                }
            }
            Icon(
                Icons.Filled.Close,
                contentDescription = "Önizlemeyi kaldır",
                tint = BrivotorColors.textMuted,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(16.dp).clickable(onClick = onDismiss),
            )
        }
    }
}
