package ru.selvelin.librum.reader

import org.readium.r2.shared.publication.Link

/** Flattened table of contents entry with a hierarchy depth. */
internal data class TocEntry(
    val link: Link,
    val title: String,
    val depth: Int,
)
