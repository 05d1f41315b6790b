/*
 * Boolean function object forwarding the toggle state to setShowProgress.
 */
package ru.selvelin.librum.settings

class SetShowProgressRef(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setShowProgress(enabled) }
}
