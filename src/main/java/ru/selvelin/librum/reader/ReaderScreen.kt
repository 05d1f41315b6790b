package ru.selvelin.librum.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Toc
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Date
import kotlin.math.roundToInt
import org.json.JSONObject
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import ru.selvelin.librum.MainActivity
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.localization.LibrumText
import ru.selvelin.librum.ui.theme.LocalAppAccent

/** Container of the reader fragment; fixed so the fragment manager finds it again. */
private const val READER_CONTAINER_ID = 0x0B00_1233

@Composable
fun ReaderScreen(bookId: Long, onClose: () -> Unit) {
    val viewModel: ReaderViewModel = viewModel()
    LaunchedEffect(bookId) { viewModel.loadBook(bookId) }
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    val settings by viewModel.settings.collectAsState()
    val activeUserFont by viewModel.activeUserFont.collectAsState()
    val bookmarks by viewModel.bookmarks.collectAsState()
    val activity = LocalContext.current as MainActivity
    val cfg = LocalConfiguration.current
    // A tablet reads a stored SCROLL as PAGED, and so lays out its spread.
    val navigationMode = effectiveNavigationMode(settings.navigationMode, isTablet(cfg.smallestScreenWidthDp))
    val layout = readerLayoutPolicy(
        cfg.smallestScreenWidthDp, cfg.screenWidthDp, cfg.screenHeightDp,
        navigationMode == ReaderNavigationMode.SCROLL,
    )
    val effectiveSettings = settings.copy(navigationMode = navigationMode)
    val colors = ReaderChromeColors.from(settings.theme, LocalAppAccent.current)
    val windowState = ReaderWindowState(settings.fullscreen, settings.theme == ReaderTheme.DARK, settings.einkMode)

    val closing = remember { mutableStateOf(false) }
    val touching = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(false) }
    val settingsCategory = remember { mutableStateOf<ReaderSettingsCategory?>(null) }
    val navigationVisible = remember { mutableStateOf(false) }
    val autoRemaining = remember { mutableStateOf(settings.autoAdvanceSeconds.coerceIn(5, 60)) }
    val autoEndLocator = remember { mutableStateOf<Locator?>(null) }
    val navigatorHandle = remember { ReaderNavigatorHandle() }
    var readerReady by remember { mutableStateOf(false) }

    val close = {
        if (!closing.value) {
            closing.value = true
            viewModel.closeReader { onClose() }
        }
    }
    BackHandler { close() }

    // Page keys go to the fragment; the key-up of a handled key is consumed too.
    val currentSettings by rememberUpdatedState(settings)
    DisposableEffect(activity) {
        activity.readerKeyHandler = handler@{ event ->
            val forward = pageKeyDirection(currentSettings, event.keyCode) ?: return@handler false
            val fragment = navigatorHandle.fragment ?: return@handler false
            if (event.action == KeyEvent.ACTION_DOWN) fragment.turnFromHardwareKey(forward)
            true
        }
        onDispose { activity.readerKeyHandler = null }
    }
    DisposableEffect(windowState) {
        activity.updateReaderWindowState(windowState)
        onDispose { activity.updateReaderWindowState(null) }
    }
    DisposableEffect(settings.keepScreenOn) {
        if (settings.keepScreenOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    Column(Modifier.fillMaxSize().background(colors.page).windowInsetsPadding(WindowInsets.systemBars)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            val publication = state.publication
            when {
                publication != null -> {
                    // Readium has no top/bottom margin: the page area is padded around the navigator.
                    AndroidView(
                        factory = { FragmentContainerView(it).apply { id = READER_CONTAINER_ID } },
                        modifier = Modifier.fillMaxSize().padding(vertical = settings.verticalMargin.dp),
                    )
                    // A new user font needs a new fragment, whose configuration declares the font.
                    DisposableEffect(publication, activeUserFont) {
                        val manager = activity.supportFragmentManager
                        val fragment = LibrumEpubFragment()
                        fragment.initialize(
                            publication,
                            state.currentLocator ?: state.initialLocator,
                            effectiveSettings,
                            activeUserFont,
                            layout.spread,
                        )
                        fragment.onLocatorChanged = OnLocatorChanged(viewModel)
                        fragment.onCenterTap = { controlsVisible.value = !controlsVisible.value }
                        fragment.onTouchActive = { touching.value = it }
                        // Reading on by hand after auto-advance ended lets it run again.
                        fragment.onUserInteraction = { autoEndLocator.value = null }
                        val observer = LifecycleEventObserver { owner, _ ->
                            readerReady = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                        }
                        fragment.lifecycle.addObserver(observer)
                        navigatorHandle.fragment = fragment
                        manager.beginTransaction().add(READER_CONTAINER_ID, fragment, LibrumEpubFragment.TAG).commitNow()
                        onDispose {
                            fragment.lifecycle.removeObserver(observer)
                            readerReady = false
                            navigatorHandle.fragment = null
                            if (!manager.isDestroyed) manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
                        }
                    }
                    LaunchedEffect(effectiveSettings, layout.spread) {
                        navigatorHandle.fragment?.applySettings(effectiveSettings, layout.spread)
                    }
                }
                state.error != null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.error, color = colors.text)
                    TextButton(onClick = close) {
                        Text(LibrumText.get(R.string.librum_text_110, "Назад"), color = colors.accent)
                    }
                }
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = colors.accent)
            }
            if (controlsVisible.value && state.publication != null) {
                ReaderTopBar(
                    title = state.book?.title.orEmpty(),
                    colors = colors,
                    bookmarked = bookmarks.isNotEmpty() && viewModel.isBookmarked(state.currentLocator),
                    onBack = close,
                    onContents = { navigationVisible.value = true },
                    onBookmark = { viewModel.toggleBookmark(navigatorHandle.currentLocator() ?: state.currentLocator) },
                    onSettings = { settingsCategory.value = ReaderSettingsCategory.FONT },
                )
            }
            BookmarkFeedbackRibbon(
                viewModel.bookmarkFeedback,
                colors.accent,
                Modifier.align(Alignment.TopEnd).padding(end = 24.dp),
                eink = settings.einkMode,
            )
        }
        ReaderStatusBar(state.progress, settings, colors, autoRemaining.value, autoEndLocator.value)
    }

    if (navigationVisible.value) {
        state.publication?.let { publication ->
            ReaderNavigationPanel(
                toc = remember(publication) { flattenToc(publication.tableOfContents) },
                bookmarks = bookmarks,
                colors = colors,
                windowState = windowState,
                onLink = { link ->
                    navigationVisible.value = false
                    navigatorHandle.navigateTo(link)
                },
                onBookmark = { bookmark ->
                    navigationVisible.value = false
                    Locator.fromJSON(JSONObject(bookmark.locator))?.let { navigatorHandle.navigateTo(it) }
                },
                onRemove = { viewModel.removeBookmark(it.id) },
                onDismiss = { navigationVisible.value = false },
            )
        }
    }
    settingsCategory.value?.let { category ->
        ReaderSettingsPanel(
            viewModel = viewModel,
            settings = settings,
            category = category,
            onCategoryChange = { settingsCategory.value = it },
            tablet = layout.tablet,
            onDismiss = { settingsCategory.value = null },
        )
    }
    ReaderAutoAdvanceEffect(
        settings = effectiveSettings,
        state = stateHolder,
        navigatorHandle = navigatorHandle,
        readerReady = readerReady,
        closing = closing,
        touching = touching,
        controlsVisible = controlsVisible,
        settingsCategory = settingsCategory,
        navigationVisible = navigationVisible,
        autoRemaining = autoRemaining,
        autoEndLocator = autoEndLocator,
    )
}

@Composable
private fun ReaderTopBar(
    title: String,
    colors: ReaderChromeColors,
    bookmarked: Boolean,
    onBack: () -> Unit,
    onContents: () -> Unit,
    onBookmark: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(colors.background).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, LibrumText.get(R.string.librum_text_110, "Назад"), tint = colors.text)
        }
        Text(title, Modifier.weight(1f), color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        IconButton(onClick = onContents) {
            Icon(Icons.AutoMirrored.Filled.Toc, LibrumText.get(R.string.librum_text_111, "Оглавление"), tint = colors.text)
        }
        IconButton(onClick = onBookmark) {
            Icon(
                if (bookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                if (bookmarked) LibrumText.get(R.string.librum_text_114, "Убрать закладку")
                else LibrumText.get(R.string.librum_text_113, "Добавить закладку"),
                tint = if (bookmarked) colors.accent else colors.text,
            )
        }
        IconButton(onClick = onSettings) {
            Icon(Icons.Filled.Settings, LibrumText.get(R.string.librum_text_115, "Настройки чтения"), tint = colors.text)
        }
    }
}

/** Spread like SpaceBetween, at least 12 dp apart: an item that does not fit goes to the next line. */
private val StatusItemsArrangement = object : Arrangement.Horizontal by Arrangement.SpaceBetween {
    override val spacing = 12.dp
}

@Composable
private fun ReaderStatusBar(
    progress: Float,
    settings: ReaderSettings,
    colors: ReaderChromeColors,
    autoRemaining: Int,
    autoEnd: Locator?,
) {
    val context = LocalContext.current
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var battery by remember { mutableIntStateOf(-1) }
    if (settings.showClock || settings.showBattery) {
        // Minute ticks and battery changes are broadcasts; the battery one is sticky and gives
        // the current level at once.
        DisposableEffect(context) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, intent: Intent?) {
                    now = System.currentTimeMillis()
                    if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                        battery = if (level >= 0 && scale > 0) level * 100 / scale else -1
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_BATTERY_CHANGED)
            }
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                ?.let { receiver.onReceive(context, it) }
            onDispose { context.unregisterReceiver(receiver) }
        }
    }
    val items = buildList {
        if (settings.showProgress) add("${(progress * 100).roundToInt()}%")
        if (settings.autoAdvance) {
            add(
                autoEnd?.let {
                    LibrumText.get(
                        R.string.librum_text_117, "Автолистание завершено: %1\$s%%",
                        ((it.locations.totalProgression ?: 0.0) * 100).roundToInt(),
                    )
                } ?: LibrumText.get(R.string.librum_text_116, "Автолистание: %1\$s с", autoRemaining)
            )
        }
        if (settings.showClock) add(DateFormat.getTimeFormat(context).format(Date(now)))
        if (settings.showBattery && battery >= 0) add(LibrumText.get(R.string.librum_text_118, "Заряд %1\$s%%", battery))
    }
    if (items.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(colors.background)) {
        if (settings.showProgress) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = colors.accent,
                trackColor = colors.track,
            )
        }
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = StatusItemsArrangement,
        ) {
            items.forEach { Text(it, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** Depth-first, so each entry is followed by its children one level deeper. */
internal fun flattenToc(links: List<Link>, depth: Int = 0): List<TocEntry> = links.flatMap { link ->
    listOf(TocEntry(link, link.title ?: link.href.toString(), depth)) + flattenToc(link.children, depth + 1)
}
