/*
 * Function object forwarding the chosen AppTheme to SettingsViewModel.setAppTheme unchanged.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.data.model.AppTheme

class SetAppThemeRef(private val viewModel: SettingsViewModel) : (AppTheme) -> Unit {
    override fun invoke(theme: AppTheme) { viewModel.setAppTheme(theme) }
}
