/*
 * Function object forwarding the selected ReaderNavigationMode to
 * SettingsViewModel.setReaderNavigationMode, with no checks or conversion.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.data.model.ReaderNavigationMode

class SetReaderNavigationModeRef(private val viewModel: SettingsViewModel) : (ReaderNavigationMode) -> Unit {
    override fun invoke(mode: ReaderNavigationMode) { viewModel.setReaderNavigationMode(mode) }
}
