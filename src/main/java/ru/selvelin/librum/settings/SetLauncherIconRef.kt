/*
 * Function object forwarding the selected LauncherIcon to SettingsViewModel.setLauncherIcon.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.data.model.LauncherIcon

class SetLauncherIconRef(private val vm: SettingsViewModel) : (LauncherIcon) -> Unit {
    override fun invoke(icon: LauncherIcon) { vm.setLauncherIcon(icon) }
}
