/*
 * Gathers the reader's state flags; auto-advance is allowed only when every flag permits it.
 */
package ru.selvelin.librum.reader

internal data class AutoAdvanceConditions(
    val enabled: Boolean,
    val foreground: Boolean,
    val readerReady: Boolean,
    val overlayOpen: Boolean,
    val closing: Boolean,
    val ended: Boolean
) {
    val allowed: Boolean
        get() = enabled && foreground && readerReady && !overlayOpen && !closing && !ended
}
