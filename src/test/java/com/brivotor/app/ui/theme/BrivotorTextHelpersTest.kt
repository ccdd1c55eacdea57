/*
 * Unit tests for three theme text helpers: hex colour parsing with a fallback, compact Turkish
 * relative times, and Turkish presence labels. The relative-time stamps are built from the clock
 * at run time, so each bucket is reached by subtracting a known span from now.
 */
package com.brivotor.app.ui.theme

import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class BrivotorTextHelpersTest {

    @Test
    fun parseHexColorReadsSixAndEightDigitsAndFallsBackOnAnythingElse() {
        // This colour is returned for every input the parser cannot read.
        val fallback = Color(0xFF123456)
        assertEquals(Color(0xFFFF8800), parseHexColor("#FF8800", fallback))
        // Surrounding spaces and lowercase digits are accepted, and the "#" is optional.
        assertEquals(Color(0xFFFF8800), parseHexColor(" ff8800 ", fallback))
        // A role pill puts an alpha in front: #33 + RRGGBB.
        assertEquals(Color(0x33FF8800), parseHexColor("#33FF8800", fallback))
        // Bad inputs include null, empty, a lone "#", four or five digits, non-hex digits, a sign
        // and ten digits. The input's toString is the assertion message, so a failure names its
        // case.
        for (bad in listOf(null, "", "#", "#FF88", "#FF880", "#GG8800", "#-FFFFF", "#FF880012AB")) {
            assertEquals(bad.toString(), fallback, parseHexColor(bad, fallback))
        }
    }

    @Test
    fun compactRelativeTimeBuckets() {
        val now = System.currentTimeMillis()
        // Formats now minus agoMs with the given pattern and zone. Locale.ROOT keeps the digits
        // plain.
        fun stamp(agoMs: Long, pattern: String, zone: TimeZone): String =
            SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = zone }.format(Date(now - agoMs))
        val utc = TimeZone.getTimeZone("UTC")
        val istanbul = TimeZone.getTimeZone("GMT+03:00")
        val min = 60_000L
        assertEquals("az önce", formatCompactRelativeTimeTurkish(stamp(20_000, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", utc)))
        // A stamp five minutes in the future also reads as "az önce".
        assertEquals("az önce", formatCompactRelativeTimeTurkish(stamp(-5 * min, "yyyy-MM-dd'T'HH:mm:ss'Z'", utc)))
        // 5 minutes 10 seconds is shown as "5 dk", with the seconds dropped.
        assertEquals("5 dk", formatCompactRelativeTimeTurkish(stamp(5 * min + 10_000, "yyyy-MM-dd'T'HH:mm:ss'Z'", utc)))
        // The +03:00 offset is literal text matching the zone used to format, so the stamp names
        // the true instant. 3 hours 1 minute gives "3 sa".
        assertEquals("3 sa", formatCompactRelativeTimeTurkish(stamp(3 * 60 * min + min, "yyyy-MM-dd'T'HH:mm:ss'+03:00'", istanbul)))
        // No zone: the device's zone.
        assertEquals("2 g", formatCompactRelativeTimeTurkish(stamp(2 * 1440 * min + min, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault())))
        val tenDaysAgo = stamp(10 * 1440 * min, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault())
        // Ten days back is past the relative buckets and is shown as a dd.MM.yyyy date in the
        // device zone.
        assertEquals(stamp(10 * 1440 * min, "dd.MM.yyyy", TimeZone.getDefault()), formatCompactRelativeTimeTurkish(tenDaysAgo))
        // A stamp it cannot read is shown as the message stamp helper shows it.
        assertEquals("05.03.2024", formatCompactRelativeTimeTurkish("2024-03-05"))
    }

    @Test
    fun statusToTurkishLabelsThePickablePresencesAndPassesOthersThrough() {
        // Unlisted statuses such as "offline" come back unchanged.
        assertEquals(
            listOf("Çevrimiçi", "Boşta", "Rahatsız Etme", "Görünmez", "offline"),
            listOf("online", "idle", "dnd", "invisible", "offline").map(::statusToTurkish),
        )
    }
}
