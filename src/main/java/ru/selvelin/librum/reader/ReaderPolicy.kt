package ru.selvelin.librum.reader

// Smallest width 600 counts as a tablet and 599 does not, whatever the orientation.
internal fun isTablet(smallestWidthDp: Int) = smallestWidthDp >= 600

/** Планшет — наименьшая ширина от 600 dp; второй флаг включается только на планшете в альбомной ориентации без прокрутки. */
internal fun readerLayoutPolicy(
    smallestWidthDp: Int,
    widthDp: Int,
    heightDp: Int,
    scroll: Boolean
): ReaderLayoutPolicy {
    val tablet = isTablet(smallestWidthDp)
    // Example: sw 600 at 1024x768 without scroll gives (true, true), and with scroll gives (true,
    // false).
    return ReaderLayoutPolicy(
        tablet,
        tablet && widthDp > heightDp && !scroll
    )
}
