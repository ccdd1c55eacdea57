/*
 * Defines app icons as 24×24 vector images. Each icon is built once, on first read, through a
 * `lazy` delegate and then cached in this object. Every icon is made of white stroked outlines
 * with no fill, on a viewport that matches the default size, so one viewport unit draws as one dp.
 * Paths are drawn in the order they are added. A white stroke lets a tint color filter applied at
 * draw time recolor the whole icon.
 */
package com.brivotor.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object BrivotorCustomIcons {

    /**
     * The body is a rectangle from x 2 to 15.5 and y 6 to 18, with rounded corners. The lens wedge
     * is a separate path. `lazy` uses Kotlin's default synchronized mode, so concurrent first
     * reads still build the vector only once.
     */
    val cameraOn: ImageVector by lazy {
        ImageVector.Builder(
            name = "BrivotorCameraOn",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                // Each `quadTo` puts its control point on the sharp corner and ends 2.5 units past
                // it, which rounds the corner. For example, (13,6) curves to (15.5,8.5) around
                // (15.5,6).
                moveTo(4.5f, 6f)
                lineTo(13f, 6f)
                quadTo(15.5f, 6f, 15.5f, 8.5f)
                lineTo(15.5f, 15.5f)
                quadTo(15.5f, 18f, 13f, 18f)
                lineTo(4.5f, 18f)
                quadTo(2f, 18f, 2f, 15.5f)
                lineTo(2f, 8.5f)
                quadTo(2f, 6f, 4.5f, 6f)
                // Closing back to the start makes the last corner a round join instead of two
                // loose round caps at (4.5,6).
                close()
            }.nodes,
            pathFillType = PathFillType.NonZero,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).addPath(
            pathData = PathBuilder().apply {
                // The wedge starts and ends on the body's right edge at x 15.5 and is left open,
                // so the body edge from y 10.3 to 13.7 is not stroked twice.
                moveTo(15.5f, 10.3f)
                lineTo(21.2f, 7.1f)
                // This rounds the top-right tip of the wedge using the same control-on-corner rule
                // as the body.
                quadTo(22f, 6.65f, 22f, 7.6f)
                lineTo(22f, 16.4f)
                quadTo(22f, 17.35f, 21.2f, 16.9f)
                lineTo(15.5f, 13.7f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /**
     * The outline matches `cameraOn`, but the body is split into open pieces so the diagonal slash
     * reads through it.
     */
    val cameraOff: ImageVector by lazy {
        ImageVector.Builder(
            name = "BrivotorCameraOff",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                // Starting at x 10.5 instead of 4.5 leaves the top edge open. The slash crosses y
                // 6 at x 6, which falls inside the gap from 3.8 to 10.5.
                moveTo(10.5f, 6f)
                lineTo(13f, 6f)
                quadTo(15.5f, 6f, 15.5f, 8.5f)
                lineTo(15.5f, 11f)
                // The `moveTo` lifts the pen, leaving the right edge unstroked from y 11 to 15.5.
                // The slash reaches that edge at (15.5,15.5).
                moveTo(15.5f, 15.5f)
                quadTo(15.5f, 18f, 13f, 18f)
                lineTo(4.5f, 18f)
                quadTo(2f, 18f, 2f, 15.5f)
                lineTo(2f, 8.5f)
                // There is no `close()`, so the path ends at (3.8,6.08) just after the top-left
                // curve, and the top gap stays open.
                quadTo(2f, 6.4f, 3.8f, 6.08f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).addPath(
            pathData = PathBuilder().apply {
                // Compared with `cameraOn`, the wedge starts at (16,10.1), just off the body edge.
                // Its lower edge stops at (18.5,15.3) instead of returning to the body.
                moveTo(16f, 10.1f)
                lineTo(21.2f, 7.1f)
                quadTo(22f, 6.65f, 22f, 7.6f)
                lineTo(22f, 16.4f)
                quadTo(22f, 17.3f, 21.2f, 16.85f)
                lineTo(18.5f, 15.3f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).addPath(
            pathData = PathBuilder().apply {
                // The slash runs corner to corner along y = x. Its 2.1 width is slightly heavier
                // than the 2.0 outlines.
                moveTo(2.5f, 2.5f)
                lineTo(21.5f, 21.5f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2.1f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /**
     * The monitor frame spans x 2.5 to 21.5 and y 3.5 to 16.5 with radius-2 corners. A second path
     * draws an upward arrow.
     */
    val screenShareOn: ImageVector by lazy {
        ImageVector.Builder(
            name = "BrivotorScreenShareOn",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                moveTo(4.5f, 3.5f)
                lineTo(19.5f, 3.5f)
                quadTo(21.5f, 3.5f, 21.5f, 5.5f)
                lineTo(21.5f, 14.5f)
                quadTo(21.5f, 16.5f, 19.5f, 16.5f)
                lineTo(4.5f, 16.5f)
                quadTo(2.5f, 16.5f, 2.5f, 14.5f)
                lineTo(2.5f, 5.5f)
                quadTo(2.5f, 3.5f, 4.5f, 3.5f)
                close()
                // Each `moveTo` starts an unconnected subpath: first the stand's base at y 20.5,
                // then the stem from the screen's bottom edge down to the base.
                moveTo(8.5f, 20.5f)
                lineTo(15.5f, 20.5f)
                moveTo(12f, 16.5f)
                lineTo(12f, 20.5f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).addPath(
            pathData = PathBuilder().apply {
                // The shaft stops at 7.2 while the chevron meets at (12,7). The 0.2 overlap is
                // hidden by the round caps and joins.
                moveTo(12f, 13.2f)
                lineTo(12f, 7.2f)
                moveTo(9.2f, 9.8f)
                lineTo(12f, 7f)
                lineTo(14.8f, 9.8f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /**
     * The frame repeats `screenShareOn` point for point, so swapping between the two icons changes
     * only the inner mark.
     */
    val screenShareStop: ImageVector by lazy {
        ImageVector.Builder(
            name = "BrivotorScreenShareStop",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                moveTo(4.5f, 3.5f)
                lineTo(19.5f, 3.5f)
                quadTo(21.5f, 3.5f, 21.5f, 5.5f)
                lineTo(21.5f, 14.5f)
                quadTo(21.5f, 16.5f, 19.5f, 16.5f)
                lineTo(4.5f, 16.5f)
                quadTo(2.5f, 16.5f, 2.5f, 14.5f)
                lineTo(2.5f, 5.5f)
                quadTo(2.5f, 3.5f, 4.5f, 3.5f)
                close()
                moveTo(8.5f, 20.5f)
                lineTo(15.5f, 20.5f)
                moveTo(12f, 16.5f)
                lineTo(12f, 20.5f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).addPath(
            pathData = PathBuilder().apply {
                // The two diagonals form an X, 4.6 units across, centered on (12,10). That point
                // is the middle of the screen, since (3.5 + 16.5) / 2 = 10.
                moveTo(9.7f, 7.7f)
                lineTo(14.3f, 12.3f)
                moveTo(14.3f, 7.7f)
                lineTo(9.7f, 12.3f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2.1f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /**
     * A closed speaker outline is drawn, then a closed crescent to its right.
     */
    val afkVoice: ImageVector by lazy {
        ImageVector.Builder(
            name = "BrivotorAfkVoice",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                // One closed polygon gives the cone from (10.5,5.2) to (10.5,18.8) and the box
                // from x 2.2 to 5.8.
                moveTo(10.5f, 5.2f)
                lineTo(5.8f, 9.2f)
                lineTo(2.2f, 9.2f)
                lineTo(2.2f, 14.8f)
                lineTo(5.8f, 14.8f)
                lineTo(10.5f, 18.8f)
                close()
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).addPath(
            pathData = PathBuilder().apply {
                moveTo(20.6f, 14.2f)
                // The endpoints are about 8.32 units apart, so radius 4.6 (diameter 9.2) fits.
                // With the large-arc and sweep flags set, this traces the long outer side of the
                // crescent.
                arcTo(4.6f, 4.6f, 0f, true, true, 15.8f, 7.4f)
                // Radius 3.6 is less than half the 8.32 chord, so under SVG arc rules it is
                // enlarged to the smallest circle that fits. The return is a half circle bowing
                // the opposite way, which leaves the crescent's inner edge.
                arcTo(3.6f, 3.6f, 0f, false, false, 20.6f, 14.2f)
                close()
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.95f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /**
     * A panel frame from x 3 to 21 with radius-2 corners holds a divider at x 15.2. A second,
     * slightly thinner path draws a head and shoulders to the left of it.
     */
    val userProfileSidebar: ImageVector by lazy {
        ImageVector.Builder(
            name = "BrivotorUserProfileSidebar",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                moveTo(5f, 3.5f)
                lineTo(19f, 3.5f)
                quadTo(21f, 3.5f, 21f, 5.5f)
                lineTo(21f, 18.5f)
                quadTo(21f, 20.5f, 19f, 20.5f)
                lineTo(5f, 20.5f)
                quadTo(3f, 20.5f, 3f, 18.5f)
                lineTo(3f, 5.5f)
                quadTo(3f, 3.5f, 5f, 3.5f)
                close()
                // The divider runs from 3.8 to 20.2, stopping 0.3 inside the frame's top and
                // bottom edges at 3.5 and 20.5.
                moveTo(15.2f, 3.8f)
                lineTo(15.2f, 20.2f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).addPath(
            pathData = PathBuilder().apply {
                moveTo(11.3f, 9.6f)
                // The endpoints are 4.2 apart, exactly the diameter for radius 2.1. So each arc is
                // a half circle, and the two together form a circle centered at (9.2,9.6).
                arcTo(2.1f, 2.1f, 0f, true, true, 7.1f, 9.6f)
                arcTo(2.1f, 2.1f, 0f, true, true, 11.3f, 9.6f)
                moveTo(6f, 16.5f)
                // The control point's x of 9.2 centers the shoulders under the head. At t = 0.5
                // the curve peaks at y = 0.25·16.5 + 0.5·13.5 + 0.25·16.5 = 15.
                quadTo(9.2f, 13.5f, 12.4f, 16.5f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.9f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /**
     * A speech bubble with a tail at the bottom-left holds two text lines.
     */
    val threadChat: ImageVector by lazy {
        ImageVector.Builder(
            name = "BrivotorThreadChat",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                moveTo(21f, 15f)
                quadTo(21f, 17f, 19f, 17f)
                lineTo(7f, 17f)
                // The tail runs from (7,17) to (3,21). The left edge then goes straight up, so the
                // bottom-left has the tail point instead of a rounded corner.
                lineTo(3f, 21f)
                lineTo(3f, 5f)
                quadTo(3f, 3f, 5f, 3f)
                lineTo(19f, 3f)
                quadTo(21f, 3f, 21f, 5f)
                // `close()` strokes the right edge from (21,5) back down to the starting point at
                // (21,15).
                close()
                moveTo(8f, 8.8f)
                lineTo(16f, 8.8f)
                // The second line ends at x 13 rather than 16, so it reads shorter than the first.
                moveTo(8f, 12.8f)
                lineTo(13f, 12.8f)
            }.nodes,
            fill = null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }
}
