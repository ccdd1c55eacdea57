/*
 * Shared UI helpers for loading placeholders, scroll and appear motion, chat date labels, and one
 * screen-capture intent builder. Every placeholder draws with rememberBrivotorShimmerBrush, either
 * through brivotorShimmer, through BrivotorShimmerBar, or under an image until it loads, and the
 * skeleton layouts are built from those bars. brivotorElasticOverscroll keeps a per-element x/y
 * offset that nested-scroll callbacks grow, shrink and release, and a graphics layer draws that
 * offset. The date helpers chain: extractMessageDateKey yields a yyyy-MM-dd key,
 * formatTurkishDateDividerLabel turns that key into a divider label, and formatMessageDateAndTime
 * builds the per-message stamp.
 */
package com.brivotor.app.ui.theme

import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Builds the intent used to ask the user for screen capture. On API 34 and above it first requests
 * a config for the default display, and if that call throws it falls back to the plain intent, so
 * the caller always gets an intent.
 */
@Suppress("DEPRECATION")
fun createFullDisplayCaptureIntent(mpm: MediaProjectionManager): Intent {
    return if (Build.VERSION.SDK_INT >= 34) {
        runCatching { mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()) }
            .getOrElse { mpm.createScreenCaptureIntent() }
    } else {
        mpm.createScreenCaptureIntent()
    }
}

/**
 * Returns a diagonal gradient whose light band sweeps across the element and restarts every 1080
 * ms. The palette is picked from BrivotorColors.isLight. The animated value is read during
 * composition, so the caller recomposes on every animation frame, and each call owns its own
 * infinite transition.
 */
@Composable
fun rememberBrivotorShimmerBrush(): Brush {
    val isLight = BrivotorColors.isLight
    val baseColor =
        if (isLight) Color(0xFFE5E7EB) else Color(0xFF212121)
    val highlightColor =
        if (isLight) Color(0xFFF5F6F8) else Color(0xFF333333)

    val transition = rememberInfiniteTransition(label = "brivotorBrowserShimmer")
    // Moves linearly from -400 to 1200 px, then jumps back to -400 because the repeat mode is
    // Restart, not Reverse.
    val translateAnim = transition.animateFloat(
        initialValue = -400f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1080, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmerTranslate"
    )

    // The band runs 340 px along x with a slope of 0.25, in the pixels of the element being drawn;
    // at value 0 it spans (0,0) to (340,85). Outside the band the clamped end colour, baseColor,
    // fills the rest, so only the strip appears to move.
    return Brush.linearGradient(
        colors = listOf(baseColor, highlightColor, baseColor),
        start = Offset(translateAnim.value, translateAnim.value * 0.25f),
        end = Offset(translateAnim.value + 340f, (translateAnim.value + 340f) * 0.25f)
    )
}

/** What a skeleton is to the screen reader (and to the start's printed screen): it stands for a loading screen. */
val LoadingPlaceholder: Modifier = Modifier.semantics { contentDescription = "Yükleniyor..." }

/** Loading skeleton: a sliding shimmer background clipped to the shape. */
fun Modifier.brivotorShimmer(
    shape: Shape = RoundedCornerShape(8.dp)
): Modifier = composed {
    // composed gives each modified element its own remembered transition, which a plain Modifier
    // chain could not hold.
    val brush = rememberBrivotorShimmerBrush()
    // Clipping comes before the background so the gradient is painted only inside the shape.
    clip(shape).background(brush = brush)
}

/**
 * Single shimmer block with a fixed height. The caller's modifier is applied before height, so if
 * the caller already set a size, that size wins, which is why callers pass a matching height.
 */
@Composable
fun BrivotorShimmerBar(
    modifier: Modifier = Modifier,
    height: Dp = 12.dp,
    shape: Shape = RoundedCornerShape(6.dp)
) {
    val brush = rememberBrivotorShimmerBrush()
    Box(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(brush = brush)
    )
}

@Composable
fun BrivotorShimmerAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    alpha: Float = 1f,
    shimmerShape: Shape = RoundedCornerShape(0.dp)
) {
    // Keyed on model, so a new model resets the flag. It starts true for a non-null model, so the
    // shimmer shows before Coil reports its first state. A null model never shows a shimmer.
    val loading = remember(model) { mutableStateOf(model != null) }
    Box(modifier = modifier) {
        // The shimmer is the first child, so it is drawn under the image and covered once pixels
        // arrive.
        if (loading.value && model != null) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .brivotorShimmer(shimmerShape)
            )
        }
        // onState sets loading to true only for the Loading state. Success, Error and Empty all
        // hide the shimmer, so a failed load leaves no placeholder behind.
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = Modifier.matchParentSize(),
            contentScale = contentScale,
            alignment = alignment,
            alpha = alpha,
            onState = { loading.value = it is AsyncImagePainter.State.Loading }
        )
    }
}

/**
 * Elastic pull at the end of a scroll.
 * @param enableVertical vertical overscroll
 * @param enableHorizontal horizontal overscroll
 */
fun Modifier.brivotorElasticOverscroll(
    enableVertical: Boolean = true,
    enableHorizontal: Boolean = false,
    maxStretchPx: Float = 96f
): Modifier = composed {
    // Offsets persist across recompositions for this element. The connection object is rebuilt
    // only when one of the three parameters changes, and it still captures these same Animatables
    // and scope.
    val scope = rememberCoroutineScope()
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    val connection = remember(enableVertical, enableHorizontal, maxStretchPx) {
        object : NestedScrollConnection {
            // Scrolling against the stretched direction first undoes the stretch
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                var consumedX = 0f
                var consumedY = 0f
                // This axis is also guarded by enableHorizontal, so a disabled axis never consumes
                // anything here.
                if (enableHorizontal && offsetX.value != 0f && available.x * offsetX.value < 0f) {
                    val current = offsetX.value
                    val target = if (abs(available.x) >= abs(current)) 0f else current + available.x
                    consumedX = target - current
                    // snapTo is a suspend call, so it runs in the remembered scope, while the
                    // consumed amount is reported right away from the values computed above.
                    scope.launch { offsetX.snapTo(target) }
                }
                if (enableVertical && offsetY.value != 0f && available.y * offsetY.value < 0f) {
                    val current = offsetY.value
                    val target = if (abs(available.y) >= abs(current)) 0f else current + available.y
                    consumedY = target - current
                    scope.launch { offsetY.snapTo(target) }
                }
                // Each axis reports only what it actually took back, so the rest of the delta
                // still scrolls the content.
                return Offset(consumedX, consumedY)
            }

            // If the user drags past the edge, it stretches with half resistance, up to a limit
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only a finger drag stretches; leftover delta from flings or other non-user
                // sources is ignored.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // abs allows a negative maxStretchPx to act as its positive value.
                val limit = abs(maxStretchPx)
                if (enableHorizontal && available.x != 0f) {
                    // Half resistance, clamped. With a 96 px limit, an unconsumed 40 px moves the
                    // offset by 20, and repeated drags stop at ±96.
                    val target = (offsetX.value + available.x * 0.5f).coerceIn(-limit, limit)
                    scope.launch { offsetX.snapTo(target) }
                }
                if (enableVertical && available.y != 0f) {
                    val target = (offsetY.value + available.y * 0.5f).coerceIn(-limit, limit)
                    scope.launch { offsetY.snapTo(target) }
                }
                // Returns zero even after stretching, so parents still see the whole unconsumed
                // delta.
                return Offset.Zero
            }

            // When the finger lifts, the stretch returns to zero
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (offsetX.value != 0f) scope.launch { offsetX.animateTo(0f) }
                if (offsetY.value != 0f) scope.launch { offsetY.animateTo(0f) }
                return Velocity.Zero
            }
        }
    }
    // The measured size feeds the scale math below. It stays zero until the first measure, so no
    // scaling happens before then.
    onSizeChanged { size.value = it }
        .nestedScroll(connection)
        .graphicsLayer {
            val tx = offsetX.value
            val ty = offsetY.value
            translationX = tx
            translationY = ty
            // The 0.5 px dead zone skips scaling for tiny residual offsets. With width 1000 and tx
            // 96, scaleX is 1 + 0.096 × 0.035 ≈ 1.0034. The two axes scale independently.
            if (size.value.width > 0 && kotlin.math.abs(tx) > 0.5f) {
                scaleX = 1f + (kotlin.math.abs(tx) / size.value.width) * 0.035f
            }
            if (size.value.height > 0 && kotlin.math.abs(ty) > 0.5f) {
                scaleY = 1f + (kotlin.math.abs(ty) / size.value.height) * 0.025f
            }
        }
}

/** A light opening feel (scale only). */
@Composable
fun rememberSubtleAppearScale(contentKey: Any? = Unit): Float {
    // Keyed on contentKey, so a new key resets the flag and the animation runs again.
    val started = remember(contentKey) { mutableStateOf(false) }
    // The effect runs after the first composition, so the first frame uses 0.97 and the change to
    // true then starts the tween toward 1.
    LaunchedEffect(contentKey) { started.value = true }
    val scale by animateFloatAsState(
        targetValue = if (started.value) 1f else 0.97f,
        animationSpec = tween(durationMillis = 210, easing = FastOutSlowInEasing),
        label = "subtleAppearScale"
    )
    return scale
}

// Message dates (ISO → readable)
fun extractMessageDateKey(createdAt: String?): String {
    if (createdAt.isNullOrBlank()) return ""
    val canon = createdAt.trim()
    // A yyyy-MM-ddTHH:mm:ss input passes this check and yields its first ten characters.
    return if (canon.length >= 10 && canon[4] == '-' && canon[7] == '-') {
        canon.substring(0, 10)
    } else {
        ""
    }
}

/**
 * Turns an ISO-like stamp into dd.MM.yyyy HH:mm. The clock text is copied as written, with no zone
 * conversion.
 */
fun formatMessageDateAndTime(createdAt: String?): String {
    if (createdAt.isNullOrBlank()) return ""
    // Replacing T with a space lets one substringAfter split both ISO and space-separated forms.
    // The date-key check still works because the dashes at 4 and 7 are untouched.
    val canon = createdAt.trim().replace('T', ' ')
    val dateKey = extractMessageDateKey(canon)
    // take(5) keeps HH:mm from HH:mm:ss or longer tails, and the result is empty when there is no
    // space.
    val timePart = canon.substringAfter(' ', "").take(5)
    if (dateKey.length == 10) {
        val y = dateKey.substring(0, 4)
        val m = dateKey.substring(5, 7)
        val d = dateKey.substring(8, 10)
        // A time shorter than four characters is dropped and only the date is shown.
        return if (timePart.length >= 4) {
            "$d.$m.$y $timePart"
        } else {
            "$d.$m.$y"
        }
    }
    // Used when there is no date prefix: for input ending in HH:mm:ss, the last eight characters
    // begin with HH:mm.
    return canon.takeLast(8).take(5)
}

/**
 * Short Turkish age of a stamp for one-line meta rows: "az önce" under a minute (also for a stamp
 * ahead of the clock), then "N dk", "N sa" and "N g" up to a week, and the dd.MM.yyyy date after
 * that. A stamp with Z or an offset is read in that zone, one without a zone in the device's zone;
 * one that does not parse is shown as formatMessageDateAndTime shows it.
 */
fun formatCompactRelativeTimeTurkish(createdAt: String): String {
    val ms = parseMessageStampMs(createdAt) ?: return formatMessageDateAndTime(createdAt)
    val ageSec = (System.currentTimeMillis() - ms) / 1000
    return when {
        ageSec < 60 -> "az önce"
        ageSec < 3600 -> "${ageSec / 60} dk"
        ageSec < 86400 -> "${ageSec / 3600} sa"
        ageSec < 7 * 86400 -> "${ageSec / 86400} g"
        else -> SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(ms))
    }
}

/** Epoch milliseconds of a yyyy-MM-dd[T ]HH:mm:ss stamp with an optional fraction and zone. */
private fun parseMessageStampMs(createdAt: String): Long? {
    val canon = createdAt.trim().replace(' ', 'T')
    if (canon.length < 19 || extractMessageDateKey(canon).isEmpty()) return null
    val zoneText = Regex("(Z|[+-]\\d{2}:?\\d{2})$").find(canon.substring(19))?.value
    val zone = when {
        zoneText == null -> TimeZone.getDefault()
        zoneText == "Z" -> TimeZone.getTimeZone("UTC")
        else -> TimeZone.getTimeZone("GMT" + zoneText.take(3) + ":" + zoneText.takeLast(2))
    }
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply {
        timeZone = zone
        isLenient = false
    }
    return runCatching { format.parse(canon.substring(0, 19))?.time }.getOrNull()
}

/**
 * Indexed by month minus one, so month 01 maps to index 0.
 */
private val TURKISH_MONTH_NAMES = arrayOf(
    "Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran",
    "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"
)

/**
 * Expects a key from extractMessageDateKey and returns it unchanged if any part fails to parse or
 * the month is outside 1 to 12. The day is printed as an Int, so a leading zero is dropped, giving
 * 'd MonthName yyyy'.
 */
fun formatTurkishDateDividerLabel(dateKey: String): String {
    if (dateKey.length != 10) {
        return dateKey
    }
    val y = dateKey.substring(0, 4).toIntOrNull() ?: return dateKey
    val m = dateKey.substring(5, 7).toIntOrNull() ?: return dateKey
    val d = dateKey.substring(8, 10).toIntOrNull() ?: return dateKey
    val monthName = TURKISH_MONTH_NAMES.getOrNull(m - 1) ?: return dateKey
    val pretty = "$d $monthName $y"

    // The today and yesterday keys use the device calendar and zone. Any exception while building
    // them falls back to the plain label.
    return runCatching {
        val calToday = Calendar.getInstance()
        val todayKey = String.format(
            "%04d-%02d-%02d",
            calToday.get(Calendar.YEAR),
            calToday.get(Calendar.MONTH) + 1,
            calToday.get(Calendar.DAY_OF_MONTH)
        )
        // Calendar.add rolls larger fields too, so on the first day of a year this yields the last
        // day of the previous year.
        calToday.add(Calendar.DAY_OF_YEAR, -1)
        val yesterdayKey = String.format(
            "%04d-%02d-%02d",
            calToday.get(Calendar.YEAR),
            calToday.get(Calendar.MONTH) + 1,
            calToday.get(Calendar.DAY_OF_MONTH)
        )
        // Plain string equality, which works because both keys are zero-padded yyyy-MM-dd.
        when (dateKey) {
            todayKey -> "Bugün • $pretty"
            yesterdayKey -> "Dün • $pretty"
            else -> pretty
        }
    }.getOrDefault(pretty)
}

/**
 * Centred date pill between two lines. The colours are fixed literals and do not follow
 * BrivotorColors.
 */
@Composable
fun BrivotorDateSeparatorDivider(label: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both lines take weight 1, so they split the remaining width equally and keep the pill
        // centred.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = 1.dp,
            color = Color(0xFF2B2B2B)
        )
        Surface(
            modifier = Modifier.padding(horizontal = 10.dp),
            shape = RoundedCornerShape(999.dp),
            color = Color(0xFF222222),
            tonalElevation = 0.dp,
            border = BorderStroke(1.dp, Color(0xFF333333))
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                color = Color(0xFFA3A3A3),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = 1.dp,
            color = Color(0xFF2B2B2B)
        )
    }
}

/** New messages — a plain red pill */
@Composable
fun BrivotorNewMessagesRedDivider() {
    val red = Color(0xFFEF4444)
    // Unlike the date divider, there is one weighted line on the left only, so the pill sits at
    // the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = 1.2.dp,
            color = red.copy(alpha = 0.85f)
        )
        Surface(
            modifier = Modifier.padding(start = 8.dp),
            shape = RoundedCornerShape(999.dp),
            color = red,
            tonalElevation = 0.dp
        ) {
            Text(
                text = "Yeni Mesajlar",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/**
 * Placeholder for a message list: six rows, each with an avatar circle and a text column.
 */
@Composable
fun BrivotorChatMessagesSkeleton(modifier: Modifier = Modifier) {
    // Body-line widths as fractions of the text column, picked by row index.
    val lineWidths = listOf(0.84f, 0.62f, 0.91f, 0.55f, 0.78f, 0.68f)
    Column(
        modifier = modifier.fillMaxSize().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        repeat(6) { index ->
            val isEvenRow = index % 2 == 0
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(11.dp)
            ) {
                // The size already fixes 40 × 40, and the matching height keeps the bar's own
                // height step consistent with it.
                BrivotorShimmerBar(
                    modifier = Modifier.size(40.dp),
                    shape = CircleShape,
                    height = 40.dp
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        BrivotorShimmerBar(
                            modifier = Modifier.width(if (isEvenRow) 108.dp else 86.dp),
                            height = 13.dp
                        )
                        BrivotorShimmerBar(modifier = Modifier.width(74.dp), height = 10.dp)
                    }
                    BrivotorShimmerBar(
                        modifier = Modifier.fillMaxWidth(lineWidths[index % lineWidths.size]),
                        height = 12.dp
                    )
                    if (isEvenRow) {
                        // Uses the width two entries ahead, scaled by 0.76 with a floor of 0.35.
                        // Row 0 gives 0.91 × 0.76 ≈ 0.69, and row 2 gives 0.78 × 0.76 ≈ 0.59.
                        BrivotorShimmerBar(
                            modifier = Modifier.fillMaxWidth(
                                (lineWidths[(index + 2) % lineWidths.size] * 0.76f).coerceAtLeast(0.35f)
                            ),
                            height = 12.dp
                        )
                    }
                    // Only the second row shows a 132 dp block standing in for an attachment.
                    if (index == 1) {
                        BrivotorShimmerBar(
                            modifier = Modifier.fillMaxWidth(0.76f),
                            height = 132.dp,
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Two sections, each with a spacer, a header bar and four rows of an icon square plus a name bar.
 */
@Composable
fun BrivotorChannelsSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        repeat(2) { section ->
            Spacer(modifier = Modifier.height(if (section == 0) 2.dp else 8.dp))
            BrivotorShimmerBar(modifier = Modifier.width(96.dp), height = 10.dp)
            repeat(4) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    BrivotorShimmerBar(
                        modifier = Modifier.size(18.dp),
                        shape = RoundedCornerShape(5.dp),
                        height = 18.dp
                    )
                    BrivotorShimmerBar(
                        modifier = Modifier.fillMaxWidth(
                            when ((section + row) % 3) {
                                0 -> 0.62f
                                1 -> 0.46f
                                else -> 0.74f
                            }
                        ),
                        height = 13.dp
                    )
                }
            }
        }
    }
}

/**
 * Eight rows, each with an avatar, two text bars and a short trailing bar.
 */
@Composable
fun BrivotorDmListSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        repeat(8) { index ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                BrivotorShimmerBar(
                    modifier = Modifier.size(36.dp),
                    shape = CircleShape,
                    height = 36.dp
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The title width alternates by parity. The subtitle is wider on every third
                    // row (0, 3, 6), so the two patterns do not line up.
                    BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(if (index % 2 == 0) 0.48f else 0.38f), height = 13.dp)
                    BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(if (index % 3 == 0) 0.78f else 0.58f), height = 10.5.dp)
                }
                BrivotorShimmerBar(modifier = Modifier.width(34.dp), height = 10.dp)
            }
        }
    }
}

/**
 * A header bar followed by seven member rows; the name width alternates by parity and the second
 * line is fixed at 0.34.
 */
@Composable
fun BrivotorMembersSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        BrivotorShimmerBar(modifier = Modifier.width(110.dp), height = 10.dp)
        repeat(7) { index ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                BrivotorShimmerBar(
                    modifier = Modifier.size(42.dp),
                    shape = CircleShape,
                    height = 42.dp
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(if (index % 2 == 0) 0.52f else 0.40f), height = 13.5.dp)
                    BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(0.34f), height = 10.5.dp)
                }
            }
        }
    }
}

/**
 * Three bordered cards in the theme's surface and border colours. Each has an icon, two text bars,
 * a 76 dp button-like bar and a full-width 48 dp block.
 */
@Composable
fun BrivotorExploreSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        repeat(3) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = BrivotorColors.bgSurface,
                tonalElevation = 0.dp,
                border = BorderStroke(1.dp, BrivotorColors.border)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        BrivotorShimmerBar(
                            modifier = Modifier.size(48.dp),
                            shape = RoundedCornerShape(10.dp),
                            height = 48.dp
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(0.58f), height = 15.dp)
                            BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(0.82f), height = 10.dp)
                        }
                        BrivotorShimmerBar(
                            modifier = Modifier.width(76.dp),
                            shape = RoundedCornerShape(10.dp),
                            height = 34.dp
                        )
                    }
                    BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(), height = 48.dp)
                }
            }
        }
    }
}

@Composable
fun BrivotorMediaGridSkeleton(modifier: Modifier = Modifier) {
    // Two fixed columns holding six tiles, giving three rows of 118 dp tiles.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(6) {
            BrivotorShimmerBar(
                modifier = Modifier.fillMaxWidth().height(118.dp),
                shape = RoundedCornerShape(12.dp),
                height = 118.dp
            )
        }
    }
}

/**
 * Stacked placeholders: a 140 dp banner, an avatar with two text bars, then two full-width blocks
 * of 76 and 54 dp.
 */
@Composable
fun BrivotorProfileCardSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        BrivotorShimmerBar(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            height = 140.dp
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            BrivotorShimmerBar(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                height = 56.dp
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(0.52f), height = 16.dp)
                BrivotorShimmerBar(modifier = Modifier.fillMaxWidth(0.35f), height = 12.dp)
            }
        }
        BrivotorShimmerBar(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            height = 76.dp
        )
        BrivotorShimmerBar(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            height = 54.dp
        )
    }
}
