/*
 * Function object forwarding the chosen AppAccent to SettingsViewModel.setAppAccent unchanged.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.data.model.AppAccent

class SetAppAccentRef(private val viewModel: SettingsViewModel) : (AppAccent) -> Unit {
    override fun invoke(accent: AppAccent) { viewModel.setAppAccent(accent) }
}
