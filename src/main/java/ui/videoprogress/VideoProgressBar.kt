package ui.videoprogress

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import mapping.toAlignment
import mapping.toComposeColor
import model.VideoProgressConfig
import model.VideoProgressState

/**
 * Resolves the configured position into an alignment inside the parent Box and the configured
 * colour into a Compose colour, then delegates.
 */
@Composable
internal fun BoxScope.VideoProgressBar(
    config: VideoProgressConfig,
    visible: Boolean,
    state: VideoProgressState?
) {
    VideoProgressBar(
        visible = visible,
        state = state,
        modifier = Modifier.align(toAlignment(config.position)),
        color = toComposeColor(config.color)
    )
}

@Composable
internal fun VideoProgressBar(
    visible: Boolean,
    state: VideoProgressState?,
    modifier: Modifier,
    color: Color
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier
            .fillMaxWidth(),
        content = {
            ProgressBar(visible, state, color = color)
        }
    )
}

@Composable
private fun ProgressBar(
    visible: Boolean,
    state: VideoProgressState?,
    modifier: Modifier = Modifier,
    color: Color
) {
    val cornerRadius = 4.dp

    // Created once per composition, so later states do not rebuild it; the effect below moves it
    // instead.
    val progress = remember { Animatable(state?.progress() ?: 0f) }

    // Restarts whenever state or visible changes, cancelling any animation still running from the
    // previous key.
    LaunchedEffect(
        state,
        visible
    ) {
        // Snaps to the state's current fraction and then fills linearly to 1 over durationMillis;
        // for example, from 0.25 with 3000 ms, the bar grows from a quarter to full width in 3 s.
        // A null state while visible gives a 0 ms tween, so the bar jumps to full. When hidden it
        // stops at the snapped value.
        progress.snapTo(state?.progress() ?: 0f)
        if (visible) progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = state?.durationMillis() ?: 0,
                easing = LinearEasing,
            )
        )
        else progress.stop()
    }

    // The bar is inset by the corner radius on every side; drawBehind reads progress.value, so
    // each animation frame redraws without recomposing.
    Box(
        modifier = modifier.padding(cornerRadius)
            .drawBehind {
                drawProgressFill(progress, cornerRadius.value, color)
            }
    )
}

private fun DrawScope.drawProgressFill(
    progress: Animatable<Float, AnimationVector1D>,
    cornerRadius: Float,
    color: Color
) {
    // The fill is the progress fraction of the available width at full height; cornerRadius
    // arrives as the raw dp number (4) and is converted back to pixels here.
    drawRoundRect(
        color = color,
        topLeft = Offset.Zero,
        size = Size(
            width = progress.value * size.width,
            height = size.height,
        ),
        cornerRadius = CornerRadius(cornerRadius.dp.toPx())
    )
}
