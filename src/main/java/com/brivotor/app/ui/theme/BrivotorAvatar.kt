/*
 * The one avatar of the app: the picture (or the first letter of the name while there is none or
 * it fails to load), an optional decor frame around it, an optional presence dot and an optional
 * ring. Round by default, a rounded square when a corner radius is given (server icons).
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.BitmapFactoryDecoder
import coil.request.ImageRequest

/**
 * url: what Coil loads (a URL string, a picked Uri...); null or blank shows the letter.
 * animationsEnabled: false shows only the first frame of an animated picture or frame.
 * status: a presence value ("online", "idle", "dnd"; anything else is drawn as offline) for the
 * dot at the bottom end, null or blank for none; statusCutoutColor rings the dot so it stands
 * apart from the picture (the colour of what lies behind the avatar).
 * borderColor/borderWidth: a ring around the picture, none while borderColor is null.
 */
@Composable
fun BrivotorAvatar(
    url: Any?,
    name: String,
    size: Dp,
    frameUrl: String? = null,
    animationsEnabled: Boolean = true,
    status: String? = null,
    statusCutoutColor: Color = BrivotorColors.bgApp,
    modifier: Modifier = Modifier,
    cornerRadius: Dp? = null,
    borderColor: Color? = null,
    borderWidth: Dp = 1.dp,
) {
    val shape = if (cornerRadius != null) RoundedCornerShape(cornerRadius) else CircleShape
    val context = LocalContext.current
    fun request(data: Any) = ImageRequest.Builder(context).data(data).apply {
        if (!animationsEnabled) decoderFactory(BitmapFactoryDecoder.Factory())
    }.build()
    val picture = url?.takeUnless { it is String && it.isBlank() }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(shape)
                .background(BrivotorColors.bgActive)
                .then(if (borderColor != null) Modifier.border(borderWidth, borderColor, shape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                name.trim().take(1).uppercase(),
                color = BrivotorColors.textPrimary,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            if (picture != null) {
                AsyncImage(
                    model = request(picture),
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        if (!frameUrl.isNullOrBlank()) BrivotorFittedFrame(request(frameUrl), frameUrl, size)
        if (!status.isNullOrBlank()) {
            val dot = size * 0.3f
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(dot)
                    .clip(CircleShape)
                    .background(statusCutoutColor)
                    .padding(dot * 0.18f)
                    .clip(CircleShape)
                    .background(presenceColor(status)),
            )
        }
    }
}

/** The dot colour of a presence value; invisible and unknown values look offline. */
fun presenceColor(status: String): Color = when (status) {
    "online" -> BrivotorColors.online
    "idle" -> BrivotorColors.idle
    "dnd" -> BrivotorColors.dnd
    else -> BrivotorColors.offline
}
