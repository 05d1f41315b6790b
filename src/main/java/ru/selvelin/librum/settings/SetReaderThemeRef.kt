/*
 * Function object forwarding the selected ReaderTheme to SettingsViewModel.setReaderTheme without
 * conversion.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.data.model.ReaderTheme

class SetReaderThemeRef(private val viewModel: SettingsViewModel) : (ReaderTheme) -> Unit {
    override fun invoke(theme: ReaderTheme) { viewModel.setReaderTheme(theme) }
}
