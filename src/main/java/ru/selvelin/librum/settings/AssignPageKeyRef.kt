/*
 * Function object passing a direction flag and key code to assignPageKey.
 */
package ru.selvelin.librum.settings

class AssignPageKeyRef(private val viewModel: SettingsViewModel) : (Boolean, Int) -> Unit {
    override fun invoke(forward: Boolean, code: Int) { viewModel.assignPageKey(forward, code) }
}
