// Stand-in for Readium's EPUB navigator, written for this app: not a renderer; a TextView shows the current resource's text.
package org.readium.r2.navigator.epub

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.navigator.Overflow
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.epub.css.FontStyle
import org.readium.r2.navigator.epub.css.FontWeight
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.Key
import org.readium.r2.navigator.input.KeyEvent
import org.readium.r2.navigator.input.ModifierKey
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url

/** The body of an XHTML resource; the head's title and styles are not text to show. */
private val BODY = Regex("<body[^>]*>(.*)</body>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

class EpubNavigatorFactory(private val publication: Publication) {
    /** The factory builds [EpubNavigatorFragment] for the manager it is set on. */
    fun createFragmentFactory(
        initialLocator: Locator?,
        initialPreferences: EpubPreferences = EpubPreferences(),
        configuration: EpubNavigatorFragment.Configuration = EpubNavigatorFragment.Configuration(),
    ): FragmentFactory = object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == EpubNavigatorFragment::class.java.name) {
                EpubNavigatorFragment(publication, initialLocator, initialPreferences, configuration)
            } else {
                super.instantiate(classLoader, className)
            }
    }
}

/**
 * Moves through the reading order one resource at a time. Each move emits on [currentLocator] the
 * resource's locator (progression 0, position = index + 1, totalProgression = index / count,
 * title = its TOC title) and loads the resource's XHTML into the WebView of [publicationView]; the
 * TextView above it shows the body as styled text (no CSS, no paging inside a resource), because
 * a WebView draws nothing on this host. The app's scroll-mode code looks for that WebView.
 */
class EpubNavigatorFragment internal constructor(
    val publication: Publication,
    initialLocator: Locator?,
    initialPreferences: EpubPreferences,
    val configuration: Configuration,
) : Fragment(), OverflowableNavigator {

    /** The last submitted preferences; the text takes their colours, font size and line height. */
    var preferences: EpubPreferences = initialPreferences
        private set

    private var index = initialLocator?.let { indexOf(it.href) }?.takeIf { it >= 0 } ?: 0
    private val locator = MutableStateFlow(locatorAt(index, initialLocator?.locations?.fragments.orEmpty()))
    val currentLocator: StateFlow<Locator> = locator.asStateFlow()

    /**
     * The overflow is fixed at creation, unlike Readium, where it follows submitted preferences.
     */
    override val overflow: StateFlow<Overflow> =
        MutableStateFlow(Overflow(if (publication.rtl) ReadingProgression.RTL else ReadingProgression.LTR))

    private val listeners = mutableListOf<InputListener>()

    /** A FrameLayout holding a WebView and the TextView over it; it is the fragment's view. */
    override val publicationView: FrameLayout by lazy {
        PublicationView(requireContext()).apply {
            addView(WebView(context), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(TextView(context), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    private val textView get() = publicationView.getChildAt(1) as TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (publicationView.parent as? ViewGroup)?.removeView(publicationView)
        load()
        applyPreferences()
        return publicationView
    }

    fun submitPreferences(preferences: EpubPreferences) {
        this.preferences = preferences
        if (view != null) applyPreferences()
    }

    /** Font size 1.0 is 18 sp; line height is a multiple of the font's own. */
    private fun applyPreferences() {
        // Only colours, font size and line height are applied. Theme, font family, margins and the
        // rest stay in preferences with no effect, unlike Readium, which styles the page from
        // them.
        preferences.backgroundColor?.let { textView.setBackgroundColor(it.int) }
        preferences.textColor?.let { textView.setTextColor(it.int) }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * (preferences.fontSize ?: 1.0).toFloat())
        textView.setLineSpacing(0f, (preferences.lineHeight ?: 1.0).toFloat())
    }

    override fun addInputListener(listener: InputListener) {
        listeners += listener
    }

    /** Goes to [link]'s resource, keeping its "#fragment"; false when it is not in the reading order. */
    fun go(link: Link, animated: Boolean = false): Boolean = move(link.href, listOfNotNull(link.href.fragment))

    /** Goes to [locator]'s resource, keeping its fragments; false when it is not in the reading order. */
    fun go(locator: Locator, animated: Boolean = false): Boolean = move(locator.href, locator.locations.fragments)

    /**
     * It moves a whole resource and ignores animated, whereas Readium's paginated navigator first
     * turns pages within the resource.
     */
    override fun goForward(animated: Boolean): Boolean =
        index < publication.readingOrder.lastIndex && show(index + 1, emptyList())

    override fun goBackward(animated: Boolean): Boolean = index > 0 && show(index - 1, emptyList())

    private fun indexOf(href: Url) = publication.readingOrder.indexOfFirst { it.href.toString() == href.resourceHref }

    private fun locatorAt(index: Int, fragments: List<String>): Locator =
        requireNotNull(publication.locatorFromLink(publication.readingOrder[index])).copyWithLocations(fragments = fragments)

    private fun move(href: Url, fragments: List<String>): Boolean = indexOf(href).let { it >= 0 && show(it, fragments) }

    private fun show(index: Int, fragments: List<String>): Boolean {
        this.index = index
        locator.value = locatorAt(index, fragments)
        if (view != null) load()
        return true
    }

    private fun load() {
        val link = publication.readingOrder[index]
        val html = publication.read(link.href.toString())?.toString(Charsets.UTF_8).orEmpty()
        (publicationView.getChildAt(0) as WebView)
            .loadDataWithBaseURL(link.href.toString(), html, "application/xhtml+xml", "utf-8", null)
        textView.text = Html.fromHtml(BODY.find(html)?.groupValues?.get(1) ?: html, Html.FROM_HTML_MODE_LEGACY)
    }

    /** Turns a tap (down and up within the touch slop) into onTap, and key presses into onKey, for the listeners. */
    private inner class PublicationView(context: Context) : FrameLayout(context) {
        private var down: PointF? = null

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            val handled = super.dispatchTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
                MotionEvent.ACTION_CANCEL -> down = null
                MotionEvent.ACTION_UP -> {
                    val start = down ?: return handled
                    down = null
                    val slop = ViewConfiguration.get(context).scaledTouchSlop
                    if (abs(event.x - start.x) <= slop && abs(event.y - start.y) <= slop) {
                        val tap = TapEvent(PointF(event.x, event.y))
                        if (listeners.toList().any { it.onTap(tap) }) return true
                    }
                }
            }
            // Down is always taken, so the rest of the gesture reaches this view.
            return handled || event.actionMasked == MotionEvent.ACTION_DOWN
        }

        override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
            val type = when (event.action) {
                android.view.KeyEvent.ACTION_DOWN -> KeyEvent.Type.Down
                android.view.KeyEvent.ACTION_UP -> KeyEvent.Type.Up
                else -> null
            }
            val modifiers = buildSet {
                if (event.isAltPressed) add(ModifierKey.Alt)
                if (event.isCtrlPressed) add(ModifierKey.Control)
                if (event.isMetaPressed) add(ModifierKey.Meta)
                if (event.isShiftPressed) add(ModifierKey.Shift)
            }
            val key = type?.let { KeyEvent(it, Key(event.keyCode), modifiers) }
            return (key != null && listeners.toList().any { it.onKey(key) }) || super.dispatchKeyEvent(event)
        }
    }

    /** Kept as data for the app's code; nothing is served or rendered. */
    class Configuration(block: Configuration.() -> Unit = {}) {
        var shouldApplyInsetsPadding: Boolean = true
        val servedAssets: MutableList<String> = mutableListOf()
        val fontFamilyDeclarations: MutableList<FontFamilyDeclaration> = mutableListOf()

        init {
            block()
        }

        fun addFontFamilyDeclaration(
            fontFamily: FontFamily,
            alternates: List<FontFamily> = emptyList(),
            builder: FontFamilyDeclaration.() -> Unit,
        ) {
            fontFamilyDeclarations += FontFamilyDeclaration(fontFamily, alternates).apply(builder)
        }
    }

    class FontFamilyDeclaration(val fontFamily: FontFamily, val alternates: List<FontFamily>) {
        val fontFaces: MutableList<FontFaceDeclaration> = mutableListOf()

        fun addFontFace(builder: FontFaceDeclaration.() -> Unit) {
            fontFaces += FontFaceDeclaration().apply(builder)
        }
    }

    class FontFaceDeclaration {
        /** URLs (as strings) and asset paths, in the order added. */
        val sources: MutableList<String> = mutableListOf()
        var weights: IntRange? = null
            private set
        var style: FontStyle? = null
            private set

        fun addSource(href: Url) {
            sources += href.toString()
        }

        fun addSource(path: String) {
            sources += path
        }

        fun setFontWeight(range: IntRange) {
            weights = range
        }

        fun setFontWeight(weight: FontWeight) {
            weights = weight.value..weight.value
        }

        fun setFontStyle(style: FontStyle) {
            this.style = style
        }
    }
}
