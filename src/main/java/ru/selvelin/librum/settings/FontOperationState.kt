/*
 * Holds a font operation's busy flag and optional message and error texts.
 */
package ru.selvelin.librum.settings

internal data class FontOperationState(
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
