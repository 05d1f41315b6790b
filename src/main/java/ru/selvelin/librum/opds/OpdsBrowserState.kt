package ru.selvelin.librum.opds

import ru.selvelin.librum.opds.model.OpdsFeed

/**
 * The defaults describe the initial screen: not loading, no feed, no error, no current URL, no
 * back step and no download.
 */
data class OpdsBrowserState(
    val loading: Boolean = false,
    val feed: OpdsFeed? = null,
    val error: String? = null,
    val currentUrl: String? = null,
    val canGoBack: Boolean = false,
    /** URL acquisition-ссылки, которую сейчас качаем. */
    val downloadingUrl: String? = null,
    /** Прогресс 0f..1f, null — общий размер неизвестен или нет загрузки. */
    val downloadProgress: Float? = null,
    /** URL последней успешно скачанной acquisition-ссылки. */
    val downloadedUrl: String? = null,
    /** Текст ошибки последней неудавшейся загрузки. */
    val downloadError: String? = null,
)
