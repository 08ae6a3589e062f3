package ui.videoprogress

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Outlines a rounded rectangle that fills the given size plus a curved tail hanging below the
 * bottom edge, so the outline extends arrowHeight beyond the layout bounds. The path runs
 * clockwise from just right of the top-left corner and each edge joins the next arc without
 * lifting the pen.
 */
internal class SpeechBubbleShape(
    private val cornerRadius: Dp,
    private val arrowHeight: Dp
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Both Dp values are turned into pixels with the density passed in, so the same shape
        // scales with screen density.
        val cornerRadiusPx = with(density) { cornerRadius.toPx() }
        val arrowHeightPx = with(density) { arrowHeight.toPx() }
        // The tail is built around the horizontal centre.
        val arrowCenterX = size.width * 0.5f
        return Outline.Generic(
            Path().apply {
                moveTo(cornerRadiusPx, 0f)
                lineTo(size.width - cornerRadiusPx, 0f)
                // Each corner arc lies in a square of side 2·cornerRadius placed in that corner;
                // this one sweeps from 270° (top) to 0° (right).
                arcTo(
                    rect = Rect(size.width - 2.0f * cornerRadiusPx, 0f, size.width, 2.0f * cornerRadiusPx),
                    startAngleDegrees = 270.0f,
                    sweepAngleDegrees = 90.0f,
                    forceMoveTo = false
                )
                lineTo(size.width, size.height - cornerRadiusPx)
                // Bottom-right corner, sweeping from 0° (right) to 90° (bottom).
                arcTo(
                    rect = Rect(
                        size.width - 2.0f * cornerRadiusPx,
                        size.height - 2.0f * cornerRadiusPx,
                        size.width, size.height
                    ),
                    startAngleDegrees = 0.0f,
                    sweepAngleDegrees = 90.0f,
                    forceMoveTo = false
                )

                // Tail below the bottom edge, around the horizontal centre
                lineTo(arrowCenterX + 1.5f * arrowHeightPx, size.height)

                // The tail curves down to its tip at (centre − 0.5h, height + h); with width 100
                // and h 10 px it leaves the bottom edge at x 65 and its tip is at (45, height +
                // 10), so the tail leans left.
                cubicTo(
                    arrowCenterX + 0.6f * arrowHeightPx,
                    size.height,
                    arrowCenterX,
                    size.height + 0.9f * arrowHeightPx,
                    arrowCenterX - 0.5f * arrowHeightPx,
                    size.height + arrowHeightPx
                )

                // Returns to the bottom edge at centre − 0.3h (x 47 in that example), giving the
                // tail a base from 47 to 65.
                quadraticBezierTo(
                    arrowCenterX - 0.4f * arrowHeightPx,
                    size.height + 0.4f * arrowHeightPx,
                    arrowCenterX - 0.3f * arrowHeightPx,
                    size.height
                )

                // The rest of the bottom edge, from the tail's base to the start of the
                // bottom-left arc.
                lineTo(cornerRadiusPx, size.height)
                arcTo(
                    rect = Rect(
                        left = 0f,
                        top = size.height - 2.0f * cornerRadiusPx,
                        right = 2.0f * cornerRadiusPx,
                        bottom = size.height
                    ),
                    startAngleDegrees = 90.0f,
                    sweepAngleDegrees = 90.0f,
                    forceMoveTo = false
                )
                lineTo(0f, cornerRadiusPx)
                // The top-left arc ends at (cornerRadius, 0), the point the path started from.
                arcTo(
                    rect = Rect(
                        left = 0f,
                        top = 0f,
                        right = 2.0f * cornerRadiusPx,
                        bottom = 2.0f * cornerRadiusPx
                    ),
                    startAngleDegrees = 180.0f,
                    sweepAngleDegrees = 90.0f,
                    forceMoveTo = false
                )

                close()
            }
        )
    }
}
