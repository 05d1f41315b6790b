/*
 * Hosts a Readium EPUB navigator as a child fragment and adds its own page turning, input handling
 * and autopilot reading on top. The host passes the publication, start locator and settings
 * through initialize before creation. onCreate installs the navigator's fragment factory,
 * onCreateView places the navigator in a gesture layout, and onViewCreated stacks a page-turn
 * overlay over it, wires tap and key listeners and forwards locator changes. Taps, keys, swipes
 * and the autopilot methods lead to turnPage or performPageTurn: the overlay captures the page,
 * the navigator moves, and the locator collector reveals the overlay once a new position arrives.
 * Settings become Readium EpubPreferences on each change, and fonts are declared once in the
 * navigator configuration.
 */
package ru.selvelin.librum.reader

import android.graphics.Color as AndroidColor
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.compose.runtime.withFrameNanos
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.commitNow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.css.FontStyle
import org.readium.r2.navigator.epub.css.FontWeight
import org.readium.r2.navigator.input.DragEvent
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.Key
import org.readium.r2.navigator.input.KeyEvent
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.navigator.util.DirectionalNavigationAdapter
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url

import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.fonts.UserFontRegistration

/**
 * Fields set by initialize live only in this instance. The listener properties are set by the host
 * and are invoked from input handlers, the locator collector and the gesture layout.
 */
class LibrumEpubFragment : Fragment() {

    /**
     * Checked with isInitialized in onCreate and onCreateView to tell an initialized instance from
     * one the system recreated.
     */
    private lateinit var publication: Publication
    /**
     * Starting position handed to the navigator factory in onCreate; null is passed on unchanged.
     */
    private var initialLocator: Locator? = null
    /**
     * Last applied settings. applySettings compares against it, and every input handler reads it
     * when the event arrives, so handlers see the latest mode.
     */
    private var currentSettings = ReaderSettings()
    /**
     * Kept apart from ReaderSettings so applySettings can detect a spread change on its own;
     * toEpubPreferences turns it into two columns and Spread.ALWAYS.
     */
    private var twoPageSpread = false
    /**
     * Set in onViewCreated and cleared in onDestroyView. While it is null, navigation calls do
     * nothing and return false, WAIT or nothing.
     */
    private var navigator: EpubNavigatorFragment? = null
    /**
     * Its isTurning flag is the common guard that blocks taps, keys, swipes and autopilot steps
     * while a turn runs.
     */
    private var pageTurnOverlay: PageTurnOverlay? = null
    /**
     * Locator at the moment a captured turn started. The locator collector reveals the overlay
     * when a different locator arrives, and cancelPageTurn sets this back to null so no stale
     * reveal follows.
     */
    private var turnStartLocator: Locator? = null
    /**
     * Declared in createConfiguration, and chosen in toEpubPreferences only when its readerId
     * matches the settings' fontId.
     */
    private var activeUserFont: UserFontRegistration? = null

    /**
     * Invoked for taps in the middle half of the reader width, from 25% to 75%.
     */
    var onCenterTap: (() -> Unit)? = null
    /** Called on any navigation input (tap, key or swipe). */
    var onUserInteraction: (() -> Unit)? = null
    /**
     * Receives each locator the navigator emits while the view is at least STARTED.
     */
    var onLocatorChanged: ((Locator) -> Unit)? = null
    /** Reports when a touch on the reading surface starts or ends. */
    var onTouchActive: ((Boolean) -> Unit)? = null

    /**
     * onCreate reads these fields to build the navigator factory, so values set after onCreate do
     * not reach the factory; later calls only change what the handlers and applySettings read.
     */
    fun initialize(
        publication: Publication,
        locator: Locator? = null,
        settings: ReaderSettings = ReaderSettings(),
        activeUserFont: UserFontRegistration? = null,
        twoPageSpread: Boolean = false,
    ) {
        this.publication = publication
        initialLocator = locator
        currentSettings = settings
        this.activeUserFont = activeUserFont
        this.twoPageSpread = twoPageSpread
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Nothing passed to initialize is kept in arguments or saved state. A fragment recreated
        // by the system without a new initialize call skips the navigator setup and shows only the
        // empty gesture layout. A navigator restored by super.onCreate cannot be built without a
        // publication, so a plain fragment takes its place.
        if (!::publication.isInitialized) {
            childFragmentManager.fragmentFactory = object : FragmentFactory() {
                override fun instantiate(classLoader: ClassLoader, className: String): Fragment = Fragment()
            }
            super.onCreate(savedInstanceState)
            return
        }

        val factory = EpubNavigatorFactory(publication = publication)
        // Installed before super.onCreate so that a new navigator and one restored from saved
        // state are both built with this publication, locator, preferences and configuration.
        childFragmentManager.fragmentFactory =
            factory.createFragmentFactory(
                initialLocator = initialLocator,
                initialPreferences = currentSettings.toEpubPreferences(),
                configuration = createConfiguration(),
            )

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The gesture layout is the fragment's root and also the container the navigator is placed
        // into, identified by NAVIGATOR_CONTAINER_ID.
        val layout = PageTurnGestureLayout(requireContext()).apply {
            id = NAVIGATOR_CONTAINER_ID
            // The host callback is looked up at event time, so the host may set onTouchActive
            // after the view exists.
            onTouchActive = { active -> this@LibrumEpubFragment.onTouchActive?.invoke(active) }
            // Swipe turns only in page-turn navigation (or e-ink outside scroll mode),
            // with swipe navigation on and no turn running.
            enabledForPageTurn = {
                ((currentSettings.navigationMode == ReaderNavigationMode.PAGE_TURN) ||
                    (currentSettings.einkMode && currentSettings.navigationMode != ReaderNavigationMode.SCROLL)) &&
                    currentSettings.swipeNavigation &&
                    pageTurnOverlay?.isTurning != true
            }
            // toLeft is true for a leftward swipe. With RTL progression forward becomes false, so
            // a left swipe calls turnPage(false) and a right swipe turns forward. A missing
            // overflow value counts as not RTL.
            onPageSwipe = { toLeft ->
                onUserInteraction?.invoke()
                // Same mapping as onTap: swipe left advances in LTR.
                val progression = navigator?.overflow?.value?.readingProgression
                val forward = progression != ReadingProgression.RTL
                turnPage(forward = toLeft == forward)
            }
        }

        // An uninitialized instance returns the bare layout and never adds a navigator.
        if (!::publication.isInitialized) return layout

        // On restore, the child fragment manager re-creates the navigator itself. The navigator is
        // added only on a fresh start, so the restored one and its state are kept.
        if (savedInstanceState == null) {
            // commitNow creates the navigator synchronously, so onViewCreated can find it by tag
            // right after this returns.
            childFragmentManager.commitNow {
                replace(NAVIGATOR_CONTAINER_ID, EpubNavigatorFragment::class.java, Bundle(), NAVIGATOR_TAG)
            }
        }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The overlay sits above the navigator's view; page turns are drawn on it.
        pageTurnOverlay = PageTurnOverlay(requireContext()).also { overlay ->
            (view as FrameLayout).addView(
                overlay,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
        }

        // Looked up by tag so a restored navigator is found too. On an uninitialized instance the
        // restored plain Fragment fails the cast, gives null, and the setup below is skipped.
        navigator = childFragmentManager.findFragmentByTag(NAVIGATOR_TAG) as? EpubNavigatorFragment
        // installInputListeners reads the navigator field, so it must follow this assignment.
        installInputListeners()
        // Submits currentSettings, including any applySettings call made while the navigator was
        // still null.
        navigator?.submitPreferences(currentSettings.toEpubPreferences())

        navigator?.let { epub ->
            viewLifecycleOwner.lifecycleScope.launch {
                // Collection stops when the view falls below STARTED and restarts each time it
                // returns, so no locators are reported while the view is stopped.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    coroutineScope {
                        launch {
                            // Example: a captured turn stores locator A. If the collector sees A
                            // again, nothing happens. When B arrives, turnStartLocator is cleared
                            // and the overlay revealed, then B is reported.
                            epub.currentLocator.collect { locator ->
                                // The new page shows here: the captured turn's overlay is revealed.
                                if (turnStartLocator != null && locator != turnStartLocator) {
                                    turnStartLocator = null
                                    pageTurnOverlay?.reveal()
                                }
                                onLocatorChanged?.invoke(locator)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The default keeps the current spread, so callers that change only settings do not reset it.
     */
    fun applySettings(settings: ReaderSettings, twoPageSpread: Boolean = this.twoPageSpread) {
        val spreadChanged = twoPageSpread != this.twoPageSpread
        // With no change at all it returns early, which also leaves a running turn untouched.
        if (settings == currentSettings && !spreadChanged) return
        // Copies the new settings with six activity-level fields taken from the current ones; if
        // the copy equals currentSettings, only those fields differ. Example: toggling only
        // keepScreenOn gives an equal copy, so the settings are stored without cancelling a turn
        // or resubmitting.
        if (settings.copy(
                keepScreenOn = currentSettings.keepScreenOn,
                volumeNavigation = currentSettings.volumeNavigation,
                nextPageKey = currentSettings.nextPageKey,
                previousPageKey = currentSettings.previousPageKey,
                autoAdvance = currentSettings.autoAdvance,
                autoAdvanceSeconds = currentSettings.autoAdvanceSeconds,
            ) == currentSettings && !spreadChanged
        ) {
            // Pure activity-level setting (screen-on, volume keys): keep it here
            // and skip re-submitting the preferences.
            currentSettings = settings
            return
        }

        currentSettings = settings
        // Stored before toEpubPreferences runs below, because that builder reads this field, not
        // the parameter.
        this.twoPageSpread = twoPageSpread
        // A mid-flip preference change would strand the overlay — retire it first.
        cancelPageTurn()
        navigator?.submitPreferences(settings.toEpubPreferences())
    }

    /**
     * Any running turn is cancelled first so the overlay does not cover the destination. Returns
     * false when there is no navigator or go returns false.
     */
    fun navigateTo(link: Link): Boolean {
        cancelPageTurn()
        return navigator?.go(link, animated = false) == true
    }

    fun navigateTo(locator: Locator): Boolean {
        cancelPageTurn()
        return navigator?.go(locator, animated = false) == true
    }

    /**
     * Null before onViewCreated and after onDestroyView.
     */
    fun currentLocator(): Locator? = navigator?.currentLocator?.value

    /**
     * Autopilot step for paged navigation: advances one page and reports the
     * outcome. Returns WAIT while [allow] is false, the reader is not in the
     * foreground or resumed, the page is not laid out, or a turn is running.
     * An animated turn that does not finish within four seconds counts as WAIT.
     */
    internal suspend fun advanceAutomatically(allow: () -> Boolean): AutoAdvanceResult {
        val epub = navigator ?: return AutoAdvanceResult.WAIT
        val host = activity ?: return AutoAdvanceResult.WAIT
        // All conditions are checked again inside performPageTurn through permit. isLaidOut keeps
        // a step from turning a page whose view has not been measured yet.
        if (!allow() || !canReadInForeground(host) || !epub.isResumed ||
            !epub.publicationView.isLaidOut || pageTurnOverlay?.isTurning == true
        ) {
            return AutoAdvanceResult.WAIT
        }
        // In e-ink, or outside page-turn mode, the navigator moves by itself with no overlay; a
        // false goForward is reported as END.
        if (currentSettings.einkMode || currentSettings.navigationMode != ReaderNavigationMode.PAGE_TURN) {
            return if (epub.goForward(animated = !currentSettings.einkMode)) AutoAdvanceResult.MOVED else AutoAdvanceResult.END
        }
        // The overlay path uses callbacks, so it is wrapped in a cancellable continuation. On
        // timeout the continuation is cancelled, invokeOnCancellation clears the overlay, and the
        // null result becomes WAIT.
        return withTimeoutOrNull(4000) {
            suspendCancellableCoroutine<AutoAdvanceResult> { continuation ->
                continuation.invokeOnCancellation { cancelPageTurn() }
                // permit is checked before and after the capture, so losing the foreground
                // mid-capture cancels the turn instead of moving. When performPageTurn returns
                // early, or cancels after capture, onResult is not called and this step ends as
                // WAIT at the timeout.
                performPageTurn(forward = true, permit = {
                    allow() && canReadInForeground(host)
                }, onResult = { moved ->
                    if (continuation.isActive) continuation.resume(if (moved) AutoAdvanceResult.MOVED else AutoAdvanceResult.END)
                })
            }
        } ?: AutoAdvanceResult.WAIT
    }

    /**
     * Hardware key turn: turns a page like a tap does. In scroll mode the
     * visible page scrolls by one screen height, and at its end the navigator
     * moves to the next or previous resource.
     */
    fun turnFromHardwareKey(forward: Boolean) {
        // Key turns are dropped, not queued, while the fragment is not resumed or a turn is
        // running.
        if (!isResumed || pageTurnOverlay?.isTurning == true) return
        if (currentSettings.navigationMode == ReaderNavigationMode.SCROLL) {
            val web = visibleWebView() ?: return
            // Example: a 1,800 px tall WebView that can still scroll down moves by 1,800 px. The
            // navigator changes resource only when no scrolling is left in that direction.
            if (web.canScrollVertically(if (forward) 1 else -1)) {
                val height = web.height
                web.scrollBy(0, if (forward) height else -height)
            } else if (forward) {
                navigator?.goForward(animated = false)
            } else {
                navigator?.goBackward(animated = false)
            }
            return
        }
        turnPage(forward)
    }

    /**
     * Finds the WebView showing the current page: among the shown WebViews
     * under the publication view, the one with the largest visible area.
     */
    private fun visibleWebView(): WebView? {
        val root = navigator?.publicationView ?: return null
        val candidates = mutableListOf<WebView>()
        visitWebViews(candidates, root)
        // Areas are multiplied as Long so large views cannot overflow Int, and a view with no
        // visible rect scores 0. takeIf rejects a winner with zero size or no on-screen rect, so
        // null is returned when no view is really visible.
        return candidates.maxByOrNull { web ->
            val rect = Rect()
            if (web.getGlobalVisibleRect(rect)) rect.width().toLong() * rect.height() else 0L
        }?.takeIf { it.width > 0 && it.height > 0 && it.getGlobalVisibleRect(Rect()) }
    }

    /**
     * Walks the whole subtree depth first. isShown needs the view and all its ancestors to be
     * visible, so WebViews inside hidden containers are skipped.
     */
    private fun visitWebViews(candidates: MutableList<WebView>, view: View) {
        if (view is WebView && view.isShown) candidates += view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) visitWebViews(candidates, view.getChildAt(i))
        }
    }

    /**
     * Autopilot step for scroll navigation: scrolls the visible page by
     * subpixel steps on every frame, one screen height per [seconds]
     * (clamped to 5..60). At the bottom of a resource it moves on to the next
     * one once something was scrolled or the page stood still for [seconds];
     * the last resource of the reading order ends the run.
     */
    internal suspend fun scrollAutomatically(seconds: Int, allow: () -> Boolean): AutoAdvanceResult {
        // The start time comes from an actual frame, so the first delta measures a real frame
        // interval.
        var lastFrame = withFrameNanos { it }
        // Fractional scroll carried between frames; only whole pixels are applied.
        var pixels = 0.0
        var web: WebView? = null
        var moved = false
        // Seconds spent at the bottom of the resource; compared below with the unclamped seconds.
        var untouched = 0.0
        // Each pass waits for the next frame and runs until the coroutine stops being active or a
        // return path below is taken.
        while (coroutineContext.isActive) {
            val frame = withFrameNanos { it }
            // Frame hiccups must not turn into one giant scroll jump.
            val dt = ((frame - lastFrame) / 1_000_000_000.0).coerceIn(0.0, 0.1)
            lastFrame = frame
            val host = activity ?: return AutoAdvanceResult.WAIT
            if (!allow() || !canReadInForeground(host) || !isResumed ||
                currentSettings.navigationMode != ReaderNavigationMode.SCROLL
            ) {
                return AutoAdvanceResult.WAIT
            }
            val view = visibleWebView()
            if (view != null) {
                // A different WebView, for example after a resource change, drops the fractional
                // remainder left from the previous one.
                if (web !== view) {
                    web = view
                    pixels = 0.0
                }
                // Nothing happens until the WebView reports progress 100.
                if (view.progress >= 100) {
                    if (view.canScrollVertically(1)) {
                        // Example: height 2,000 px, seconds 20 and dt 0.0167 add about 1.67 px per
                        // frame. One or two pixels are scrolled each frame, and the rest carries
                        // over.
                        pixels += view.height * dt / seconds.coerceIn(5, 60)
                        val step = pixels.toInt()
                        if (step > 0) {
                            view.scrollBy(0, step)
                            pixels -= step
                            moved = true
                        }
                    } else {
                        untouched += dt
                        // After real scrolling, moved advances at once. A resource that sat at the
                        // bottom from the start, such as a short one, first waits seconds of dwell
                        // time.
                        if (moved || untouched >= seconds) {
                            // Bottom reached: go on to the next resource of the
                            // reading order and wait until the locator leaves this one.
                            val epub = navigator ?: return AutoAdvanceResult.WAIT
                            val href = epub.currentLocator.value.href
                            val spine = publication.readingOrder
                            // The current resource is found by matching its href in the reading
                            // order. An href not in the list stops with WAIT.
                            val section = spine.indexOfFirst { it.href == href }
                            if (section < 0) return AutoAdvanceResult.WAIT
                            if (section == spine.lastIndex) return AutoAdvanceResult.END // Last chapter: done.
                            if (!(allow() && canReadInForeground(host))) return AutoAdvanceResult.WAIT
                            epub.goForward(animated = false)
                            // Waits for a locator from another resource, then checks allow and the
                            // foreground again. A timeout yields null and so WAIT.
                            val turned = withTimeoutOrNull(4_000) {
                                epub.currentLocator.first { it.href != href }
                                allow() && canReadInForeground(host)
                            }
                            return if (turned == true) AutoAdvanceResult.MOVED else AutoAdvanceResult.WAIT
                        }
                    }
                }
            }
        }
        // Reached when the coroutine is no longer active at the loop check.
        return AutoAdvanceResult.WAIT
    }

    private fun installInputListeners() {
        val epubNavigator = navigator ?: return
        // Listeners need the OverflowableNavigator interface. A navigator that does not implement
        // it gets none.
        val inputNavigator = epubNavigator as? OverflowableNavigator ?: return
        // Handles taps and keys outside page-turn and e-ink modes. animatedTransition is read from
        // the settings once, when the listeners are installed.
        val swipeAdapter =
            DirectionalNavigationAdapter(
                navigator = inputNavigator,
                horizontalEdgeThresholdPercent = 0.25,
                animatedTransition = !currentSettings.einkMode,
            )

        inputNavigator.addInputListener(
            object : InputListener {
                override fun onTap(event: TapEvent): Boolean {
                    onUserInteraction?.invoke()
                    // A tap during a turn is consumed, so it neither fires the center action nor
                    // starts another turn.
                    if (pageTurnOverlay?.isTurning == true) return true

                    // Leaves the tap unhandled while the navigator view is missing or has no
                    // width.
                    val readerWidth = epubNavigator.view?.width?.toFloat() ?: return false
                    if (readerWidth <= 0f) return false

                    // Example: on a 1,000 px wide view, a tap at x = 800 gives 0.8, past 0.75, so
                    // it counts as a next tap. A tap at x = 500 gives 0.5 and calls onCenterTap.
                    val horizontalFraction = event.point.x / readerWidth
                    if (horizontalFraction in 0.25f..0.75f) {
                        onCenterTap?.invoke()
                        return true
                    }
                    // With tap navigation off, edge taps are left unhandled instead of going to
                    // the adapter.
                    if (!currentSettings.tapNavigation) return false

                    val nextTap = horizontalFraction > 0.75f
                    val progression = inputNavigator.overflow.value.readingProgression
                    // Example: with RTL, a right-edge tap has nextTap true but progression is not
                    // LTR, so turnForward is false and the page goes back.
                    val turnForward = nextTap == (progression == ReadingProgression.LTR)

                    if (currentSettings.navigationMode == ReaderNavigationMode.PAGE_TURN) {
                        turnPage(forward = turnForward)
                        return true
                    }

                    // E-ink turns the page directly instead of handing the tap
                    // to the swipe adapter.
                    if (currentSettings.einkMode) {
                        turnPage(forward = turnForward)
                        return true
                    }

                    // Without page-turn mode or e-ink, the adapter decides what an edge tap does.
                    return swipeAdapter.onTap(event)
                }

                override fun onDrag(event: DragEvent): Boolean = super.onDrag(event)

                override fun onKey(event: KeyEvent): Boolean {
                    onUserInteraction?.invoke()
                    if (pageTurnOverlay?.isTurning == true) return true
                    // Only plain key-down presses turn pages here. Releases and keys with
                    // modifiers are returned unhandled.
                    if (currentSettings.einkMode || currentSettings.navigationMode == ReaderNavigationMode.PAGE_TURN) {
                        if (event.type != KeyEvent.Type.Down || event.modifiers.isNotEmpty()) {
                            return false
                        }

                        // Arrow Left and Right follow the reading direction, while Down, Space and
                        // Up always mean forward or back.
                        val leftToRight =
                            inputNavigator.overflow.value.readingProgression == ReadingProgression.LTR
                        when (event.key) {
                            Key.ArrowRight -> turnPage(forward = leftToRight)
                            Key.ArrowLeft -> turnPage(forward = !leftToRight)
                            Key.ArrowDown, Key.Space -> turnPage(forward = true)
                            Key.ArrowUp -> turnPage(forward = false)
                            else -> return false
                        }
                        return true
                    }

                    // Other modes use the adapter's key mapping.
                    return swipeAdapter.onKey(event)
                }
            },
        )
    }

    private fun turnPage(forward: Boolean) {
        // Turns are posted to the publication view so they run after the
        // current input event has been handled.
        val epub = navigator ?: return
        // With no publicationView the turn does nothing. Inside the posted block the navigator
        // field is read again, since the view may be destroyed before the block runs.
        epub.publicationView?.post {
            // The mode is checked when the posted block runs, not when the input arrived.
            if (currentSettings.einkMode || currentSettings.navigationMode != ReaderNavigationMode.PAGE_TURN) {
                navigator?.let { turnNavigator ->
                    if (forward) {
                        turnNavigator.goForward(animated = !currentSettings.einkMode)
                    } else {
                        turnNavigator.goBackward(animated = !currentSettings.einkMode)
                    }
                }
                return@post
            }

            performPageTurn(forward)
        }
    }

    /**
     * Overlay-driven turn: capture the current page, move the navigator underneath, and let the
     * locator collector reveal the overlay when the new page appears. onResult is called only
     * after the navigator was asked to move, and it reports whether the move happened.
     */
    private fun performPageTurn(
        forward: Boolean,
        permit: () -> Boolean = { true },
        onResult: (Boolean) -> Unit = {},
    ) {
        val epub = navigator ?: return
        val overlay = pageTurnOverlay ?: return
        // A request during a running turn, or a denied permit, returns without calling onResult.
        if (overlay.isTurning || !permit()) return
        // paperColor is parsed with Color.parseColor from the theme's pageBackground string, which
        // throws on a malformed color.
        overlay.capture(
            window = requireActivity().window,
            source = epub.publicationView,
            forward = forward,
            paperColor = AndroidColor.parseColor(currentSettings.theme.pageBackground),
        ) { captured ->
            if (!permit()) {
                cancelPageTurn()
                return@capture
            }
            // Without a capture the navigator animates the turn itself; with
            // one, the overlay covers the switch and waits for the new page.
            turnStartLocator = if (captured) epub.currentLocator.value else null
            val moved = if (forward) epub.goForward(animated = !captured) else epub.goBackward(animated = !captured)
            // A failed move clears the overlay and turnStartLocator at once, since the collector
            // has no new locator to reveal it with.
            if (!moved) {
                cancelPageTurn()
            } else if (captured) {
                // The reveal for this turn comes from the locator collector in onViewCreated once
                // a locator other than turnStartLocator arrives.
                overlay.awaitPage()
            }
            onResult(moved)
        }
    }

    /**
     * Used before jumps, settings changes, on autopilot cancellation and in onDestroyView;
     * clearing turnStartLocator also disarms any pending reveal.
     */
    private fun cancelPageTurn() {
        turnStartLocator = null
        pageTurnOverlay?.clear()
    }

    /**
     * An extension on ReaderSettings that also reads the fragment's twoPageSpread and
     * activeUserFont.
     */
    private fun ReaderSettings.toEpubPreferences(): EpubPreferences {
        // Example: fontSize 18 maps to 1.0 and 27 to 1.5. A size of 10 gives about 0.56 and is
        // raised to the floor of 0.7.
        val readiumFontSize =
            (fontSize / 18f)
                .coerceIn(0.7f, 2f)
                .toDouble()
        // Example: horizontalMargin 20 gives 1.0, and 60 gives 3.0, which is capped at 2.4.
        val readiumPageMargins =
            (horizontalMargin / 20.0)
                .coerceIn(0.2, 2.4)
        // A bundled font id wins. Otherwise the user font is used only if it is the selected one,
        // and any other id falls back to Noto Serif.
        val readiumFontFamily =
            ReaderFont.fromId(fontId)?.let { font ->
                FontFamily(font.cssFamily)
            } ?: activeUserFont
                ?.takeIf { it.readerId == fontId }
                ?.let { registration -> FontFamily(registration.cssFamily) }
                ?: FontFamily(ReaderFont.NOTO_SERIF.cssFamily)
        // PAPER shares Theme.LIGHT. Its own colors still arrive through backgroundColor and
        // textColor below.
        val readiumTheme =
            when (theme) {
                ReaderTheme.LIGHT -> Theme.LIGHT
                ReaderTheme.PAPER -> Theme.LIGHT
                ReaderTheme.SEPIA -> Theme.SEPIA
                ReaderTheme.DARK -> Theme.DARK
            }
        val readiumTextAlign =
            when (textAlign) {
                ReaderTextAlign.LEFT -> TextAlign.LEFT
                ReaderTextAlign.JUSTIFY -> TextAlign.JUSTIFY
            }

        // E-ink forces a white background, black text and the light theme whatever theme is
        // selected. Line height is clamped to 1..2.2 and paragraph spacing to 0..2, and publisher
        // styles are turned off.
        return EpubPreferences(
            backgroundColor = Color(if (einkMode) AndroidColor.WHITE else AndroidColor.parseColor(theme.pageBackground)),
            columnCount = if (twoPageSpread) ColumnCount.TWO else ColumnCount.ONE,
            fontFamily = readiumFontFamily,
            fontSize = readiumFontSize,
            hyphens = hyphenation,
            lineHeight = lineHeight.coerceIn(1f, 2.2f).toDouble(),
            pageMargins = readiumPageMargins,
            paragraphSpacing = paragraphSpacing.coerceIn(0f, 2f).toDouble(),
            publisherStyles = false,
            scroll = navigationMode == ReaderNavigationMode.SCROLL,
            spread = if (twoPageSpread) Spread.ALWAYS else Spread.NEVER,
            textAlign = readiumTextAlign,
            textColor = Color(if (einkMode) AndroidColor.BLACK else AndroidColor.parseColor(theme.pageText)),
            theme = if (einkMode) Theme.LIGHT else readiumTheme,
        )
    }

    /**
     * Built once, when onCreate creates the factory, so the set of declared fonts is fixed for
     * that navigator.
     */
    private fun createConfiguration(): EpubNavigatorFragment.Configuration =
        EpubNavigatorFragment.Configuration {
            // The navigator does not add padding for window insets itself.
            shouldApplyInsetsPadding = false
            // Lets the navigator serve the bundled font files under fonts/ that
            // addBundledFontFamily refers to.
            servedAssets += "fonts/.*"
            ReaderFont.entries.forEach { font -> addBundledFontFamily(font) }
            activeUserFont?.let { registration ->
                addFontFamilyDeclaration(
                    fontFamily = FontFamily(registration.cssFamily),
                    alternates = listOf(FontFamily.SERIF),
                ) {
                    registration.faces.forEach { face ->
                        addFontFace {
                            // User fonts are served as data URLs.
                            addSource(requireNotNull(Url(face.dataUrl)) { "Invalid user font data URL" })
                            // Each user face covers exactly its own weight; a face of weight 700
                            // gets 700..700.
                            setFontWeight(face.weight..face.weight)
                            setFontStyle(if (face.italic) FontStyle.ITALIC else FontStyle.NORMAL)
                        }
                    }
                }
            }
        }

    /**
     * Declares faces from asset files named prefix-Regular, -Italic, -Bold and -BoldItalic.ttf. A
     * variable font uses only the first two, with its weight range.
     */
    private fun EpubNavigatorFragment.Configuration.addBundledFontFamily(font: ReaderFont) {
        addFontFamilyDeclaration(
            fontFamily = FontFamily(font.cssFamily),
            alternates = listOf(if (font.serif) FontFamily.SERIF else FontFamily.SANS_SERIF),
        ) {
            val prefix = "fonts/${font.assetFolder}/${font.assetPrefix}"
            addFontFace {
                addSource(path = "$prefix-Regular.ttf")
                val weightRange = font.variableWeightRange
                if (weightRange != null) setFontWeight(weightRange) else setFontWeight(FontWeight.NORMAL)
                setFontStyle(FontStyle.NORMAL)
            }
            addFontFace {
                addSource(path = "$prefix-Italic.ttf")
                val weightRange = font.variableWeightRange
                if (weightRange != null) setFontWeight(weightRange) else setFontWeight(FontWeight.NORMAL)
                setFontStyle(FontStyle.ITALIC)
            }
            // Variable fonts cover bold through their weight range.
            if (font.variableWeightRange == null) {
                addFontFace {
                    addSource(path = "$prefix-Bold.ttf")
                    setFontWeight(FontWeight.BOLD)
                    setFontStyle(FontStyle.NORMAL)
                }
                addFontFace {
                    addSource(path = "$prefix-BoldItalic.ttf")
                    setFontWeight(FontWeight.BOLD)
                    setFontStyle(FontStyle.ITALIC)
                }
            }
        }
    }

    /**
     * The overlay and navigator belong to this view, so they are dropped with it and set again in
     * the next onViewCreated.
     */
    override fun onDestroyView() {
        cancelPageTurn()
        pageTurnOverlay = null
        navigator = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "LibrumEpubReader"
        private const val NAVIGATOR_TAG = "ReadiumEpubNavigator"
        /**
         * View id of the gesture layout; the child manager places the navigator into the view with
         * this id.
         */
        private const val NAVIGATOR_CONTAINER_ID = 0x0B00_1234
    }
}
