/*
 * Reacts to the selected font id: an id without the user prefix clears the active user font, and a
 * prefixed id loads its registration.
 */
package ru.selvelin.librum.reader

import ru.selvelin.librum.data.model.ReaderFont
import ru.selvelin.librum.fonts.FontRepository

internal class ReaderViewModelUserFontCollector(private val viewModel: ReaderViewModel) {
    suspend operator fun invoke(value: String) {
        if (!value.startsWith(FontRepository.USER_PREFIX)) {
            viewModel._activeUserFont.value = null
        } else {
            val loaded = viewModel.fontRepository.loadRegistration(value)
            // Null is published too, so a missing font is cleared before the setting falls back.
            viewModel._activeUserFont.value = loaded
            // Пользовательский шрифт не найден — возвращаемся к шрифту по умолчанию.
            if (loaded == null) viewModel.settingsRepository.setReaderFont(ReaderFont.NOTO_SERIF.id)
        }
    }
}
