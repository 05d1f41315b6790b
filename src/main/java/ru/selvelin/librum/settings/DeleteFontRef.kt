/*
 * Function object handing a list of user fonts to SettingsViewModel.deleteFont.
 */
package ru.selvelin.librum.settings

import ru.selvelin.librum.data.model.UserFont

class DeleteFontRef(private val vm: SettingsViewModel) : (List<UserFont>) -> Unit {
    override fun invoke(fonts: List<UserFont>) { vm.deleteFont(fonts) }
}
