/*
 * Exposes app and reader settings plus user fonts to the UI as state flows, and turns UI actions
 * into writes that run as coroutines in the view model scope. Settings changes go to
 * SettingsRepository, which feeds the appSettings and readerSettings flows back. Font import and
 * deletion also go through FontRepository and report progress or results through the fontOperation
 * flow. The UI should call clearFontMessage after showing a message or error.
 */
package ru.selvelin.librum.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.selvelin.librum.R
import ru.selvelin.librum.data.model.AppAccent
import ru.selvelin.librum.data.model.AppSettings
import ru.selvelin.librum.data.model.AppTheme
import ru.selvelin.librum.data.model.LauncherIcon
import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.data.model.ReaderNavigationMode
import ru.selvelin.librum.data.model.ReaderSettings
import ru.selvelin.librum.data.model.ReaderTextAlign
import ru.selvelin.librum.data.model.ReaderTheme
import ru.selvelin.librum.data.model.UserFont
import ru.selvelin.librum.data.settings.SettingsRepository
import ru.selvelin.librum.fonts.FontRepository
import ru.selvelin.librum.launcher.LauncherIconManager
import ru.selvelin.librum.localization.LibrumText

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SettingsRepository(application)
    private val fontRepository = FontRepository(application)
    /**
     * Each repository flow is shared while collected and kept alive 5 seconds after the last
     * collector leaves, so short gaps such as a configuration change do not restart it. Until the
     * first emission, collectors see the default AppSettings().
     */
    val appSettings: StateFlow<AppSettings> = repository.appSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())
    val readerSettings: StateFlow<ReaderSettings> = repository.readerSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ReaderSettings())
    val userFonts: StateFlow<List<UserFont>> = fontRepository.fonts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Holds the state of one font import or deletion. Each step replaces the whole object rather
     * than editing fields, so a busy flag, message or error from an earlier operation never
     * carries over.
     */
    private val _fontOperation = MutableStateFlow(FontOperationState())
    internal val fontOperation: StateFlow<FontOperationState> = _fontOperation.asStateFlow()

    /**
     * Each setter returns the launched Job. The new value reaches appSettings or readerSettings
     * only after the repository writes it and its flow emits.
     */
    fun setAppTheme(value: AppTheme) = viewModelScope.launch { repository.setAppTheme(value) }
    fun setAppAccent(value: AppAccent) = viewModelScope.launch { repository.setAppAccent(value) }
    /**
     * The icon is applied before it is saved, so an exception from LauncherIconManager.apply stops
     * the setting from being stored.
     */
    fun setLauncherIcon(value: LauncherIcon) = viewModelScope.launch {
        LauncherIconManager.apply(getApplication(), value)
        repository.setLauncherIcon(value)
    }

    fun setReaderTheme(value: ReaderTheme) = viewModelScope.launch { repository.setReaderTheme(value) }
    fun setReaderNavigationMode(value: ReaderNavigationMode) = viewModelScope.launch { repository.setReaderNavigationMode(value) }
    fun setShowProgress(value: Boolean) = viewModelScope.launch { repository.setShowProgress(value) }
    fun setShowClock(value: Boolean) = viewModelScope.launch { repository.setShowClock(value) }
    fun setShowBattery(value: Boolean) = viewModelScope.launch { repository.setShowBattery(value) }
    fun setTapNavigation(value: Boolean) = viewModelScope.launch { repository.setTapNavigation(value) }
    fun setSwipeNavigation(value: Boolean) = viewModelScope.launch { repository.setSwipeNavigation(value) }
    fun setFullscreen(value: Boolean) = viewModelScope.launch { repository.setFullscreen(value) }
    fun setKeepScreenOn(value: Boolean) = viewModelScope.launch { repository.setKeepScreenOn(value) }
    fun setEinkMode(value: Boolean) = viewModelScope.launch { repository.setEinkMode(value) }
    fun setVolumeNavigation(value: Boolean) = viewModelScope.launch { repository.setVolumeNavigation(value) }
    /**
     * The forward flag chooses which page direction the key code is assigned to.
     */
    fun assignPageKey(forward: Boolean, code: Int) = viewModelScope.launch { repository.assignPageKey(forward, code) }
    fun setAutoAdvance(value: Boolean) = viewModelScope.launch { repository.setAutoAdvance(value) }
    fun setAutoAdvanceSeconds(value: Int) = viewModelScope.launch { repository.setAutoAdvanceSeconds(value) }
    fun setReaderFont(value: String) = viewModelScope.launch { repository.setReaderFont(value) }
    /**
     * The state is set to busy first. On success, the imported font is made the active reader font
     * and a message with its display name replaces the busy state. On failure, the throwable's
     * message is used, or a fixed text when that message is null.
     */
    fun importFont(uri: Uri) = viewModelScope.launch {
        _fontOperation.value = FontOperationState(busy = true)
        fontRepository.importFont(uri).onSuccess { font ->
            repository.setReaderFont(font.readerId)
            _fontOperation.value = FontOperationState(message = LibrumText.get(R.string.librum_text_180, "Добавлен %1\$s", font.displayName))
        }.onFailure { throwable -> _fontOperation.value = FontOperationState(error = throwable.message ?: LibrumText.get(R.string.librum_text_181, "Не удалось импортировать шрифт")) }
    }

    /**
     * The active-font check reads the value currently cached in readerSettings. The reader font is
     * switched before any file is deleted, and the success message is set only after every font in
     * the list has been processed.
     */
    fun deleteFont(fonts: List<UserFont>) = viewModelScope.launch {
        // Fall back to the default font when the active one is being removed
        if (fonts.any { it.readerId == readerSettings.value.fontId }) repository.setReaderFont(ReaderFont.NOTO_SERIF.id)
        fonts.forEach { fontRepository.deleteFont(it) }
        _fontOperation.value = FontOperationState(message = LibrumText.get(R.string.librum_text_182, "Семейство шрифтов удалено"))
    }

    /**
     * Resets to the default state, which clears any message or error shown for the last font
     * operation.
     */
    fun clearFontMessage() { _fontOperation.value = FontOperationState() }
    /**
     * Layout values are passed to the repository as given, with no range checks in this class.
     */
    fun setFontSize(value: Float) = viewModelScope.launch { repository.setFontSize(value) }
    fun setLineHeight(value: Float) = viewModelScope.launch { repository.setLineHeight(value) }
    fun setHorizontalMargin(value: Int) = viewModelScope.launch { repository.setHorizontalMargin(value) }
    fun setVerticalMargin(value: Int) = viewModelScope.launch { repository.setVerticalMargin(value) }
    fun setParagraphSpacing(value: Float) = viewModelScope.launch { repository.setParagraphSpacing(value) }
    fun setTextAlign(value: ReaderTextAlign) = viewModelScope.launch { repository.setTextAlign(value) }
    fun setHyphenation(value: Boolean) = viewModelScope.launch { repository.setHyphenation(value) }
}
