/*
 * Immutable snapshot of the update screen: check and download flags, the release found, download
 * percent, and one message or error.
 */
package ru.selvelin.librum.updates

data class UpdateUiState(
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val latestVersion: String? = null,
    val available: UpdateRelease? = null,
    val progress: Int = 0,
    val readyToInstall: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
