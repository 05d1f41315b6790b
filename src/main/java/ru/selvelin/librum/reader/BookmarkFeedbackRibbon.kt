/*
 * Shows a bookmark-shaped ribbon that slides down from the top of its box when a bookmark is added
 * and back up when one is removed, driven by a flow of feedback events. A single Animatable
 * offset, measured as a fraction of the ribbon height, is written by the collecting effect and
 * read by the graphics layer at draw time. Each add or remove cancels the running animation job
 * before starting a new one. On e-ink the ribbon snaps instead of animating, and the remaining
 * events show a toast.
 */
package ru.selvelin.librum.reader

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import ru.selvelin.librum.R

/**
 * The shape is a rectangle whose bottom edge rises to a point at the centre, 81% of the height
 * down; for a 66dp ribbon the point sits at about 53.5dp.
 */
private val BookmarkTongue = GenericShape { size, _ ->
    moveTo(0f, 0f)
    lineTo(size.width, 0f)
    lineTo(size.width, size.height)
    lineTo(size.width / 2f, size.height * 0.81f)
    lineTo(0f, size.height)
    close()
}

@Composable
internal fun BookmarkFeedbackRibbon(
    events: Flow<BookmarkFeedback>,
    color: Color,
    modifier: Modifier = Modifier,
    eink: Boolean = false,
) {
    // Vertical offset as a fraction of the ribbon height; -1.1 keeps it fully hidden above the top edge.
    val offset = remember { Animatable(-1.1f) }
    val context = LocalContext.current
    val view = LocalView.current
    LaunchedEffect(events, eink) {
        var animation: Job? = null
        events.collect { feedback ->
            val velocity = offset.velocity
            val selectionChanged = feedback == BookmarkFeedback.ADDED || feedback == BookmarkFeedback.REMOVED
            // Only add and remove events cancel the job, so a toast for NOT_READY or ERROR never
            // interrupts a ribbon that is still moving.
            if (selectionChanged) animation?.cancel()
            if (eink && selectionChanged) {
                animation?.cancel()
                animation = launch {
                    view.announceForAccessibility(
                        context.getString(
                            if (feedback == BookmarkFeedback.ADDED) R.string.bookmark_added
                            else R.string.bookmark_removed,
                        ),
                    )
                    // ADDED snaps fully into view at 0. REMOVED snaps straight to the hidden
                    // position with no delay.
                    offset.snapTo(if (feedback == BookmarkFeedback.ADDED) 0f else -1.1f)
                    if (feedback == BookmarkFeedback.ADDED) {
                        delay(3_000)
                        offset.snapTo(-1.1f)
                    }
                }
                // This skips the animated branch below, so e-ink screens never run spring frames.
                return@collect
            }
            when (feedback) {
                BookmarkFeedback.ADDED -> animation = launch {
                    view.announceForAccessibility(context.getString(R.string.bookmark_added))
                    offset.animateTo(0f, spring(dampingRatio = 0.76f, stiffness = 340f), velocity)
                    delay(3_000)
                    offset.animateTo(-1.1f, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 300f))
                }

                BookmarkFeedback.REMOVED -> animation = launch {
                    view.announceForAccessibility(context.getString(R.string.bookmark_removed))
                    // If the ribbon is already hidden (about -1.1), it first peeks down to -0.32
                    // so that the removal is still visible, then retracts. Otherwise it retracts
                    // from wherever it is.
                    if (offset.value < -1f) {
                        offset.animateTo(-0.32f, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 600f), velocity)
                        offset.animateTo(-1.1f, spring(dampingRatio = 0.9f, stiffness = 420f))
                    } else {
                        offset.animateTo(-1.1f, spring(dampingRatio = 0.9f, stiffness = 420f), velocity)
                    }
                }

                BookmarkFeedback.NOT_READY -> Toast.makeText(context, R.string.bookmark_not_ready, Toast.LENGTH_SHORT).show()
                BookmarkFeedback.ERROR -> Toast.makeText(context, R.string.bookmark_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The outer box clips to its bounds, so any part of the ribbon shifted above the top edge is
    // not drawn.
    Box(
        modifier = modifier.size(width = 30.dp, height = 66.dp).clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .size(width = 30.dp, height = 66.dp)
                .graphicsLayer {
                    // At an offset of -1.1 and a height of 66dp, the ribbon moves up by 72.6dp,
                    // which places it entirely outside the clipped area.
                    translationY = offset.value * size.height
                }
                .background(color, BookmarkTongue),
        )
    }
}
