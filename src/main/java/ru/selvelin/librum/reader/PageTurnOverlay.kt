/*
 * Snapshots a view's area of the window with PixelCopy into a bitmap capped at 1600 px on its
 * longest side, then animates that snapshot shrinking toward one edge behind a curled seam.
 * Callers first call capture, which reports success or failure through onCaptured, usually from
 * the main-thread PixelCopy callback. After a success they may call awaitPage, and call reveal
 * once the new page is drawn; clear resets everything and is also the end action of the animation
 * and of both timeouts. captureGeneration makes stale copy results and timeouts harmless.
 * capturing and sheet together define isTurning.
 */
package ru.selvelin.librum.reader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * An overlay that shows a snapshot of the current reader page and animates it turning away
 * to reveal the newly rendered page. It consumes touches while a turn is in progress.
 */
internal class PageTurnOverlay(context: Context) : View(context) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * front outlines the still-covered part of the old page, and back outlines the curled
     * underside drawn over its edge.
     */
    private val front = Path()
    private val back = Path()
    private val target = Rect()
    /**
     * The snapshot is owned by this view and recycled by clear or by the failed-copy paths.
     */
    private var sheet: Bitmap? = null
    private var forward = true
    private var paperColor = Color.WHITE
    private var progress = 0f
    private var animator: ValueAnimator? = null
    private var captureTimeout: Runnable? = null
    /**
     * Bumped by every capture, clear and capture timeout, so a callback carrying an older value
     * knows it has been superseded.
     */
    private var captureGeneration = 0
    private var capturing = false

    val isTurning: Boolean get() = capturing || sheet != null

    /**
     * A single instance is shared so that awaitPage can post it and reveal and clear can remove it
     * by identity.
     */
    private val timeout = Runnable { clear() }

    init {
        isVisible = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // 8dp of elevation keeps the overlay drawn above its siblings.
        elevation = resources.displayMetrics.density * 8f
        // Returning true consumes the touch, so touches are blocked from the copy request until
        // clear.
        setOnTouchListener { _, _ -> isTurning }
    }

    fun capture(
        window: Window,
        source: View,
        forward: Boolean,
        paperColor: Int,
        onCaptured: (Boolean) -> Unit,
    ) {
        // A request made while busy returns without ever calling onCaptured.
        if (isTurning) return
        // Without PixelCopy or a laid-out source the page changes instantly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            source.width <= 0 ||
            source.height <= 0
        ) {
            onCaptured(false)
            return
        }
        // A 2400×1080 source gives scale 1600/2400 ≈ 0.667 and a 1600×720 bitmap; smaller sources
        // keep scale 1.
        val scale = min(1f, SNAPSHOT_MAX_EDGE / max(source.width, source.height))
        // runCatching also catches an allocation failure, which is then reported as
        // onCaptured(false).
        val bitmap = runCatching {
            Bitmap.createBitmap(
                (source.width * scale).toInt().coerceAtLeast(1),
                (source.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
        }.getOrNull() ?: return onCaptured(false)
        val origin = IntArray(2)
        // PixelCopy takes the source rect in window coordinates and scales it into the smaller
        // bitmap.
        source.getLocationInWindow(origin)
        val bounds = Rect(
            origin[0],
            origin[1],
            origin[0] + source.width,
            origin[1] + source.height,
        )
        captureGeneration += 1
        val generation = captureGeneration
        // PixelCopy is asynchronous; block touches until the copy lands.
        capturing = true
        // The overlay is shown with no sheet yet, so it draws nothing but still shields touches
        // during the copy.
        bringToFront()
        isVisible = true
        // If the copy callback never lands, degrade quickly and leave no interaction shield.
        val timeout = Runnable {
            if (generation == captureGeneration && capturing) {
                capturing = false
                isVisible = false
                captureGeneration += 1
                captureTimeout = null
                onCaptured(false)
            }
        }
        postDelayed(timeout, CAPTURE_TIMEOUT_MS)
        captureTimeout = timeout
        try {
            PixelCopy.request(
                window,
                bounds,
                bitmap,
                { result ->
                    if (generation != captureGeneration) {
                        bitmap.recycle()
                        return@request
                    }
                    captureTimeout?.let(::removeCallbacks)
                    captureTimeout = null
                    capturing = false
                    if (result == PixelCopy.SUCCESS) {
                        sheet = bitmap
                        this.forward = forward
                        this.paperColor = paperColor
                        // With progress 0 the seam sits at the far edge and the curl is zero, so
                        // the full snapshot covers the page.
                        progress = 0f
                        isVisible = true
                        invalidate()
                        onCaptured(true)
                    } else {
                        isVisible = false
                        bitmap.recycle()
                        onCaptured(false)
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (_: IllegalArgumentException) {
            // A rejected request gets the same teardown as a failed copy, including cancelling the
            // pending timeout.
            captureTimeout?.let(::removeCallbacks)
            captureTimeout = null
            capturing = false
            isVisible = false
            bitmap.recycle()
            onCaptured(false)
        }
    }

    /**
     * reveal needs a captured sheet and no running animation, and it cancels the awaitPage abandon
     * timer so that timer can't cut the turn short.
     */
    fun reveal() {
        if (sheet == null || animator != null) return
        removeCallbacks(timeout)
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 420
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // The end of the animation recycles the sheet and hides the overlay.
                override fun onAnimationEnd(animation: Animator) = clear()
            })
            start()
        }
    }

    fun clear() {
        captureGeneration += 1
        capturing = false
        captureTimeout?.let(::removeCallbacks)
        captureTimeout = null
        removeCallbacks(timeout)
        // cancel on a running animator fires onAnimationEnd, which would call clear again, so the
        // listeners are removed first.
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        isVisible = false
        sheet?.recycle()
        sheet = null
    }

    fun awaitPage() {
        // If reveal never comes, the snapshot is dropped after 2.5 s.
        postDelayed(timeout, ABANDON_AFTER_MS)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = sheet ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        // The seam moves from w to 0. For w=1000, h=2000 and progress 0.5, seam=500 and
        // curl=min(280,260)=260.
        val seam = w * (1f - progress)
        // The curl peaks mid-turn and is capped by both page dimensions.
        val curl = sin(progress * PI).toFloat() * min(w * 0.28f, h * 0.13f)

        // The quad's control point at seam+curl bulges the edge by only curl/2 at mid-height, so
        // 130 px in the example.
        front.reset()
        front.moveTo(mirrored(w, 0f), 0f)
        front.lineTo(mirrored(w, seam), 0f)
        front.quadTo(mirrored(w, seam + curl), h / 2f, mirrored(w, seam), h)
        front.lineTo(mirrored(w, 0f), h)
        front.close()

        // The shadow fades from 0x55 black to clear over the curl plus 28 px. It is drawn before
        // the page, which then covers the inner part; minOf and maxOf keep the rect ordered when
        // mirrored.
        paint.shader = LinearGradient(
            mirrored(w, seam),
            0f,
            mirrored(w, seam + curl + 28f),
            0f,
            intArrayOf(0x55000000, 0x00000000),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(
            minOf(mirrored(w, seam), mirrored(w, seam + curl + 28f)),
            0f,
            maxOf(mirrored(w, seam), mirrored(w, seam + curl + 28f)),
            h,
            paint,
        )
        canvas.save()
        canvas.clipPath(front)
        // The shader is cleared so the bitmap draws unshaded, scaled to the whole view.
        paint.shader = null
        target.set(0, 0, width, height)
        canvas.drawBitmap(bitmap, null, target, paint)
        canvas.restore()

        // Near progress 0 and 1 the curl is under a pixel, so the underside is skipped.
        if (curl > 1f) {
            back.reset()
            back.moveTo(mirrored(w, seam), 0f)
            back.quadTo(mirrored(w, seam + curl), h / 2f, mirrored(w, seam), h)
            // The return curve bulges inward by 0.325·curl, so the underside spans from that point
            // to the outer bulge at mid-height.
            back.quadTo(mirrored(w, seam - 0.65f * curl), h / 2f, mirrored(w, seam), 0f)
            back.close()
            // Three evenly spaced stops shade the paper from 25% darker through 12% lighter to
            // plain paper color.
            paint.shader = LinearGradient(
                mirrored(w, seam - 0.30f * curl),
                0f,
                mirrored(w, seam + 0.50f * curl),
                0f,
                intArrayOf(
                    ColorUtils.blendARGB(paperColor, Color.BLACK, 0.25f),
                    ColorUtils.blendARGB(paperColor, Color.WHITE, 0.12f),
                    paperColor,
                ),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawPath(back, paint)
            paint.shader = null
        }
    }

    // Forward turns reveal content from the right; backward turns use the exact horizontal mirror.
    private fun mirrored(w: Float, value: Float) = if (forward) value else w - value

    override fun onDetachedFromWindow() {
        clear()
        super.onDetachedFromWindow()
    }

    private companion object {
        /**
         * ABANDON_AFTER_MS is the awaitPage delay and CAPTURE_TIMEOUT_MS is how long a PixelCopy
         * may take. SNAPSHOT_MAX_EDGE is the longest bitmap side in pixels.
         */
        const val ABANDON_AFTER_MS = 2_500L
        const val CAPTURE_TIMEOUT_MS = 1_000L
        const val SNAPSHOT_MAX_EDGE = 1_600f
    }
}
