/*
 * Works out how to scale and shift a drawable so its visible content fills a frame, and caches the
 * result by URL in a 160-entry LRU. It draws the drawable into a 120x120 bitmap, finds the box
 * around pixels with alpha above 22, and uses fixed scales when the content is off-centre, sparse
 * or has too few ray hits. Otherwise it casts rays from the content centre to estimate an edge
 * radius. Cache reads and writes lock on the cache, and null results are never stored.
 */
package com.brivotor.app.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.LruCache
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

/**
 * A decor frame over an avatar of the given size: once its image loads, it is scaled and shifted by
 * the measure of its visible part (kept per URL), so wide transparent margins do not shrink it.
 */
@Composable
internal fun BrivotorFittedFrame(request: ImageRequest, url: String, size: Dp) {
    var spec by remember(url) { mutableStateOf(BrivotorFrameAutoFitCache.get(url) ?: BrivotorFrameFitSpec()) }
    val scope = rememberCoroutineScope()
    AsyncImage(
        // A hardware bitmap cannot be drawn into the measuring canvas.
        model = request.newBuilder().allowHardware(false).build(),
        contentDescription = null,
        modifier = Modifier.offset(size * spec.txFraction, size * spec.tyFraction).requiredSize(size * spec.scale),
        contentScale = ContentScale.Fit,
        onSuccess = { loaded -> scope.launch { BrivotorFrameAutoFitCache.measureAndCache(url, loaded.result.drawable)?.let { spec = it } } },
    )
}

private object BrivotorFrameAutoFitCache {
    private const val SAMPLE = 120
    /**
     * Keyed by URL. Every access goes through synchronized on this instance.
     */
    private val cache = LruCache<String, BrivotorFrameFitSpec>(160)

    fun get(url: String): BrivotorFrameFitSpec? = synchronized(cache) {
        cache.get(url)
    }

    fun put(url: String, spec: BrivotorFrameFitSpec) {
        synchronized(cache) {
            cache.put(url, spec)
        }
    }

    /**
     * Returns null when no pixel passes the alpha threshold or drawing throws, so a later call
     * measures again.
     */
    suspend fun measureAndCache(url: String, drawable: Drawable): BrivotorFrameFitSpec? {
        val existing = get(url)
        if (existing != null) return existing
        return withContext(Dispatchers.Default) {
            // Checked again on the background dispatcher, since another caller may have stored a
            // spec meanwhile. Concurrent callers can still both measure, and the last put wins.
            val secondTry = get(url)
            if (secondTry != null) return@withContext secondTry
            val sample = SAMPLE
            val bitmap = Bitmap.createBitmap(sample, sample, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(bitmap)
                // The caller draws the same drawable on the UI thread meanwhile, so a copy of its
                // own (sharing the image) is drawn at sample size where it can make one; the
                // bounds drawn with are restored even when drawing throws.
                val own = drawable.constantState?.newDrawable() ?: drawable
                val saved = own.copyBounds()
                own.setBounds(0, 0, sample, sample)
                try { own.draw(canvas) } finally { own.setBounds(saved) }
                val pixels = IntArray(sample * sample)
                bitmap.getPixels(pixels, 0, sample, 0, 0, sample, sample)
                var minX = sample
                var minY = sample
                var maxX = -1
                var maxY = -1
                val alphaMin = 22

                for (y in 0 until sample) {
                    val row = y * sample
                    for (x in 0 until sample) {
                        // Alpha is the top byte of the packed ARGB int.
                        val alpha = (pixels[row + x] ushr 24) and 0xFF
                        if (alpha > alphaMin) {
                            if (x < minX) minX = x
                            if (x > maxX) maxX = x
                            if (y < minY) minY = y
                            if (y > maxY) maxY = y
                        }
                    }
                }

                // maxX stays -1 only when every pixel is at or below the threshold.
                if (maxX < 0) return@withContext null

                // Example: minX 10 and maxX 109 give width 100/120 ≈ 0.833 and centerX 59.5/120 ≈
                // 0.496.
                val widthFrac = (maxX - minX + 1).toFloat() / sample
                val heightFrac = (maxY - minY + 1).toFloat() / sample
                val centerX = ((minX + maxX) * 0.5f) / sample
                val centerY = ((minY + maxY) * 0.5f) / sample
                val looksSparseOrOffcenter =
                    abs(centerX - 0.5f) > 0.085f ||
                        abs(centerY - 0.5f) > 0.085f ||
                        maxOf(widthFrac, heightFrac) < 0.48f

                if (looksSparseOrOffcenter) return@withContext BrivotorFrameFitSpec(scale = 1.24f).also {
                    put(url, it)
                }

                val centerXP = centerX * sample
                val centerYP = centerY * sample
                val distances = FloatArray(36)
                var sampleCount = 0

                // Cast rays every 10 degrees from the content centre to find the first opaque edge.
                for (step in 0 until 36) {
                    val angle = step * 10.0 * PI / 180.0
                    val dx = cos(angle).toFloat()
                    val dy = sin(angle).toFloat()
                    // Rays start at 25.2 px and step 0.85 px up to 59.4 px. They use a stricter
                    // alpha of 32, and a ray that leaves the bitmap or hits nothing records no
                    // distance.
                    var distance = sample * 0.21f
                    while (distance <= sample * 0.495f) {
                        val x = round(dx * distance + centerXP).toInt()
                        val y = round(dy * distance + centerYP).toInt()
                        if (x !in 0 until sample || y !in 0 until sample) break
                        if (((pixels[y * sample + x] ushr 24) and 0xFF) > 32) {
                            distances[sampleCount++] = distance / sample
                            break
                        }
                        distance += 0.85f
                    }
                }

                // Fewer than 14 of the 36 rays hit, so the fixed scale is used.
                if (sampleCount < 14) return@withContext BrivotorFrameFitSpec(scale = 1.25f).also {
                    put(url, it)
                }

                val usableDistances = distances.copyOf(sampleCount).also { it.sort() }
                // With 20 hits, the index is 20*72/100 = 14, which picks the 15th smallest
                // distance.
                val robustIndex = (usableDistances.size * 72 / 100).coerceIn(0, usableDistances.size - 1)
                val targetVisibleHalf = 0.985f
                // A distance of 0.35 doubles to 0.70, so the natural scale is 0.985/0.70 ≈ 1.41.
                val robustBrivotorHalf = usableDistances[robustIndex] * 2f
                val naturalMedianScale = (targetVisibleHalf / robustBrivotorHalf).coerceIn(1.08f, 1.68f)
                // A largest extent of 0.6 gives 1.24/0.6 ≈ 2.07, which is clamped to 1.68.
                val fallbackScale = (1.24f / maxOf(widthFrac, heightFrac, 0.50f)).coerceIn(1.20f, 1.68f)
                val renderScale = if (robustBrivotorHalf < 0.46f) fallbackScale else naturalMedianScale
                // The offset moves the content centre toward the middle and is capped at 8% of the
                // size.
                val tx = ((0.5f - centerX) * renderScale).coerceIn(-0.080f, 0.080f)
                val ty = ((0.5f - centerY) * renderScale).coerceIn(-0.080f, 0.080f)

                BrivotorFrameFitSpec(renderScale, tx, ty).also { put(url, it) }
            } catch (_: Throwable) {
                null
            } finally {
                // Runs on every path, including early returns and exceptions.
                runCatching { bitmap.recycle() }
            }
        }
    }
}
