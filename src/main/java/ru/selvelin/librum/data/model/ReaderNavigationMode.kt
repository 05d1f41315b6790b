/*
 * Lists the three navigation modes; displayName gets each label through LibrumText.get with a
 * string resource and fallback text.
 */
package ru.selvelin.librum.data.model

import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

enum class ReaderNavigationMode {
    PAGE_TURN,
    PAGED,
    SCROLL;

    val displayName: String
        get() = when (this) {
            PAGE_TURN -> LibrumText.get(R.string.librum_text_007, "Страницы")
            PAGED -> LibrumText.get(R.string.librum_text_008, "Свайп")
            SCROLL -> LibrumText.get(R.string.librum_text_009, "Прокрутка")
        }
}
