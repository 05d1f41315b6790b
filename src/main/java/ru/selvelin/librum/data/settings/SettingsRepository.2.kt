package ru.selvelin.librum.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import ru.selvelin.librum.data.model.ReaderFont

/**
 * The top-level delegate keeps one DataStore per process for this file name; renaming the file
 * leaves existing saved settings unread.
 */
private val Context.librumDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "librum_settings",
)

// Maps legacy font names to current ids; unknown ids that are not user fonts fall back to Noto Serif.
internal fun readerFontIdOrDefault(value: String?): String = when (value) {
    "SYSTEM", "BOOK", "SERIF", "NOTO_SERIF" -> ReaderFont.NOTO_SERIF.id
    "SANS", "NOTO_SANS" -> ReaderFont.NOTO_SANS.id
    else -> value?.takeIf { ReaderFont.fromId(it) != null || it.matches(Regex("user:[0-9a-f]{64}")) }
        ?: ReaderFont.NOTO_SERIF.id
}
